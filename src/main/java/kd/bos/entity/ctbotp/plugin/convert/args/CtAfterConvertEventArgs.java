/*
 * Wraps the converted bill set given to ctAfterConvert. The set is fixed at construction and the
 * getter returns that same object, so plug-ins change it in place.
 */
package kd.bos.entity.ctbotp.plugin.convert.args;

import kd.bos.entity.ctbotp.CtExtendedDataEntitySet;

public class CtAfterConvertEventArgs {
    private final CtExtendedDataEntitySet ctExtendedDataEntitySet;

    public CtAfterConvertEventArgs(CtExtendedDataEntitySet ctExtendedDataEntitySet) {
        this.ctExtendedDataEntitySet = ctExtendedDataEntitySet;
    }

    public CtExtendedDataEntitySet getCtExtendedDataEntitySet() {
        return ctExtendedDataEntitySet;
    }
}
