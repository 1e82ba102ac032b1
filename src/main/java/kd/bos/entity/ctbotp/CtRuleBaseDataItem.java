package kd.bos.entity.ctbotp;

/** A base data reference met while importing a rule file; the import checks keep them by key. */
public class CtRuleBaseDataItem {
}
