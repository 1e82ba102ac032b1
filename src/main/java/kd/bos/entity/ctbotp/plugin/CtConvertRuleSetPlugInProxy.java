/*
 * Turns a rule's plug-in entries into live instances once, in the constructor, skipping disabled
 * entries. setContext then hands the rule's source and target bill types to each instance.
 */
package kd.bos.entity.ctbotp.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.ctbotp.plugin.convert.ICtConvertPlugIn;
import kd.bos.exception.KDBizException;

/** Creates the enabled convert plug-ins of a rule set, in order, and hands them their context. */
public class CtConvertRuleSetPlugInProxy {
    private final List<ICtConvertPlugIn> plugIns = new ArrayList<>();

    public CtConvertRuleSetPlugInProxy(List<CRPlugin> plugins) {
        for (CRPlugin p : plugins) {
            if (!p.isEnabled()) {
                continue;
            }
            try {
                Object plugIn = Class.forName(p.getClassName()).newInstance();
                // A class that loads but does not implement ICtConvertPlugIn is dropped silently,
                // while one that cannot be found or created stops the whole construction with
                // KDBizException.
                if (plugIn instanceof ICtConvertPlugIn) {
                    plugIns.add((ICtConvertPlugIn) plugIn);
                }
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Cannot create convert plug-in " + p.getClassName() + ": " + e);
            }
        }
    }

    /**
     * Calls the instances in the order their entries appeared in the list.
     */
    public void setContext(BillEntityType srcMainType, BillEntityType tgtMainType) {
        for (ICtConvertPlugIn p : plugIns) {
            p.setContext(srcMainType, tgtMainType);
        }
    }
}
