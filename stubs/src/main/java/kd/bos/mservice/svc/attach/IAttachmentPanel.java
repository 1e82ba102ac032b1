// Stand-in for the host platform: an attachment panel control.
package kd.bos.mservice.svc.attach;

import kd.bos.form.control.events.UploadListener;

public interface IAttachmentPanel {
    void addUploadListener(UploadListener listener);
}
