// Stand-in for the host platform: an operation plug-in of an entity; operateMeta holds the operation's definition (key, type).
package kd.bos.entity.plugin;

import java.util.Map;

public abstract class AbstractOperationServicePlugIn {
    protected Map<String, Object> operateMeta;

    public void setOperateMeta(Map<String, Object> operateMeta) {
        this.operateMeta = operateMeta;
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
