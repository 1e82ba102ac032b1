// Stand-in for the host platform: a text with one value per language id (zh_CN, en_US...).
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String localeId, Object value) {
        put(localeId, value == null ? null : value.toString());
    }

    @Override
    public String getLocaleValue() {
        String v = get(Lang.get().toString());
        return v == null && !isEmpty() ? values().iterator().next() : v;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public String getItem(String localeId) {
        return get(localeId);
    }

    public void setItem(String localeId, String value) {
        put(localeId, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
