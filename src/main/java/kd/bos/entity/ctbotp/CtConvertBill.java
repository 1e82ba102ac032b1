/*
 * Groups one target bill's entity number and display name with the runtime rules that push to it.
 * The rule list starts empty, so callers can add rules without a null check unless setRules was
 * given null.
 */
package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.runtime.CtConvertOpRule;

/** A target bill and the rules that push to it. */
public class CtConvertBill {
    private String entityNumber;
    private String entityName;
    private List<CtConvertOpRule> rules = new ArrayList<>();

    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public List<CtConvertOpRule> getRules() { return rules; }
    public void setRules(List<CtConvertOpRule> rules) { this.rules = rules; }
}
