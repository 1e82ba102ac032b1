// Stand-in for the host platform: reads system and custom parameters from the settings kd.bos.sysparam.<KEY>.
package kd.bos.param.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;

public class ParameterReaderServiceImpl {
    public Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (String key : param.getKeys()) {
            String v = System.getProperty("kd.bos.sysparam." + key);
            if (v != null) {
                values.put(key, v);
            }
        }
        return values;
    }
}
