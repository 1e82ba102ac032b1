package kd.bos.entity.ctbotp;

import kd.bos.entity.botp.CRFormula;

/** One case: when the condition holds, the value is the formula (a constant when ifconstant is 1). */
public class CtCRValByCondition {
    private String id;
    private int ifconstant;
    private CRFormula formula;
    private CtCRCondition ctCRCondition;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getIfconstant() { return ifconstant; }
    public void setIfconstant(int ifconstant) { this.ifconstant = ifconstant; }
    public CRFormula getFormula() { return formula; }
    public void setFormula(CRFormula formula) { this.formula = formula; }
    public CtCRCondition getCtCRCondition() { return ctCRCondition; }
    public void setCtCRCondition(CtCRCondition ctCRCondition) { this.ctCRCondition = ctCRCondition; }
}
