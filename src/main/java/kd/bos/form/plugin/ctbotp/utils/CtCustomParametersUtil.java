/*
 * Reads a single boolean custom parameter from the parameter cache, falling back to a default
 * supplied by the caller.
 */
package kd.bos.form.plugin.ctbotp.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.param.CustomParam;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/**
 * co参数
 *
 */
public class CtCustomParametersUtil {

    /**
     * The default is returned when the cache gives no map or no value for the key. Otherwise
     * Boolean.parseBoolean decides, so "TRUE" yields true while "1" or "yes" yields false even
     * when the default is true.
     */
    public static boolean getCustomParameterValue(boolean defaultValue, String customParameterKey) {
        boolean customParameterValue = defaultValue;
        ParameterReaderServiceImpl service = new ParameterReaderServiceImpl();
        Set<String> set = new HashSet<>(1);
        set.add(customParameterKey);
        // The request names just this one key, so the returned map holds at most its value.
        CustomParam customParam = new CustomParam(set);
        Map<String, String> map = service.loadCustomParameterFromCache(customParam);
        if (map != null) {
            if (map.get(customParameterKey) != null) {
                customParameterValue = Boolean.parseBoolean(map.get(customParameterKey));
            }
        }

        return customParameterValue;
    }
}
