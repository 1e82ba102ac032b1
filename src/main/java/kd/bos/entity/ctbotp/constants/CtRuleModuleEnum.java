package kd.bos.entity.ctbotp.constants;

/** Parts of a rule file that the import checks visit. */
public enum CtRuleModuleEnum {
    RUNCONDITION, FILTERPOLICY, BIZRULEPOLICY, FIELDMAPPOLICY
}
