// Stand-in for the host platform: an attachment panel; upload is the user's upload of files.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mservice.svc.attach.IAttachmentPanel;

public class AttachmentPanel extends Control implements IAttachmentPanel {
    private final List<UploadListener> listeners = new ArrayList<>();

    @Override
    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    public void upload(String... urls) {
        UploadEvent evt = event(urls);
        for (UploadListener listener : listeners) {
            listener.upload(evt);
            listener.afterUpload(evt);
        }
    }

    /** The user's removal of uploaded files. */
    public void remove(String... urls) {
        UploadEvent evt = event(urls);
        for (UploadListener listener : listeners) {
            listener.remove(evt);
            listener.afterRemove(evt);
        }
    }

    private UploadEvent event(String... urls) {
        request();
        Object[] files = new Object[urls.length];
        for (int i = 0; i < urls.length; i++) {
            files[i] = Collections.singletonMap("url", urls[i]);
        }
        return new UploadEvent(this, files);
    }
}
