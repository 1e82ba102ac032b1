// Stand-in for the host platform: the map from a form's field keys to the keys of the controls bound to them.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public class BinderMap {
    private final Map<String, List<String>> map;

    public BinderMap(Map<String, List<String>> map) {
        this.map = map;
    }

    public Map<String, List<String>> getMap() {
        return map;
    }
}
