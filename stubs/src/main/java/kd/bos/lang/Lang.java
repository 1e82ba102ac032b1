// Stand-in for the host platform: the supported languages.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
