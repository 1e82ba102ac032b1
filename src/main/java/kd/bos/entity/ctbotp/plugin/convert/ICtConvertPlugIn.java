package kd.bos.entity.ctbotp.plugin.convert;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.ctbotp.plugin.convert.args.CtAfterConvertEventArgs;

/** A convert plug-in of a cross-tenant rule; it overrides the events it needs. */
public interface ICtConvertPlugIn {
    /** The source and target bill types of the rule, given before any event. */
    default void setContext(BillEntityType srcMainType, BillEntityType tgtMainType) {
    }

    /** After the target bills are made from the source bills, before they are sent. */
    default void ctAfterConvert(CtAfterConvertEventArgs e) {
    }
}
