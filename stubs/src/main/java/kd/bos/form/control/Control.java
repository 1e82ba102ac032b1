// Stand-in for the host platform: a control of a form; click() is what the user's click does.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected IFormView view;
    private String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A user's action on the control starts a new request of its page. */
    protected void request() {
        ((FormView) view).newRequest();
    }

    /** The listeners belong to the plug-in instances of the last request. */
    public void clearListeners() {
        clickListeners.clear();
    }

    public void click() {
        request();
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
    }
}
