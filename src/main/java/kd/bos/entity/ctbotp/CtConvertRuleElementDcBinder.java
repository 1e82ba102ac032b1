package kd.bos.entity.ctbotp;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.ctbotp.CtConvertRuleMetadata;

/** Binds the documents of convert rules: a whole rule metadata or its rule element. */
public class CtConvertRuleElementDcBinder extends DcBinder {
    public CtConvertRuleElementDcBinder() {
        super(CtConvertRuleMetadata.class, CtConvertRuleElement.class);
    }
}
