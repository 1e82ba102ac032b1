// Stand-in for the host platform: the editor control of a field, bound to its property.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private IDataEntityProperty property;

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public void setEnable(String lockKey, boolean enabled, int row) {
        view.setEnable(enabled, getKey());
    }
}
