// Stand-in for the host platform: a tree-list node refresh.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
