package kd.bos.entity.ctbotp.plugin.save;

import kd.bos.entity.ctbotp.plugin.save.args.BeforeFieldMappingEventArgs;

/** A plug-in run where the target bills are saved; it overrides the events it needs. */
public interface ICtSavePlugIn {
    /** Before the received values are mapped onto the new target bills. */
    default void beforeFieldMapping(BeforeFieldMappingEventArgs e) {
    }
}
