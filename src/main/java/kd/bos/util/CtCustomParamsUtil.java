/*
 * Reads a boolean custom parameter by key alone, delegating to CtCustomParametersUtil with its
 * first argument fixed to false.
 */
package kd.bos.util;

import kd.bos.form.plugin.ctbotp.utils.CtCustomParametersUtil;

/**
 * 自定义参数：读取系统参数，默认false
 */
public class CtCustomParamsUtil {

    public static boolean getCustomParamsByKey(String key) {
        return CtCustomParametersUtil.getCustomParameterValue(false, key);
    }
}
