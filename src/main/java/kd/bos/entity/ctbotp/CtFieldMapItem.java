/*
 * Stores one target-field mapping as plain properties read and written through accessors. Two
 * getters are worked out on each call rather than stored: the convert type's name and the validity
 * check. Both are marked serialize = false, so fastjson leaves them out of the JSON it writes. The
 * other properties are written out as stored.
 */
package kd.bos.entity.ctbotp;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;

/**
 * One target field and where its value comes from: a source field, a formula, values by
 * condition or a constant, summed by the sum type when rows merge.
 */
public class CtFieldMapItem {
    private String targetFieldKey;
    /**
     * A single string holding the keys of the entities that contain the target field; isValid
     * needs it to be non-blank as well as the field key.
     */
    private String targetEntityKeys;
    private String targetFieldType;
    private String targetFieldBaseDataNumber;
    /**
     * Defaults to SourceField. getConvertType calls name() on this field, so it needs a non-null
     * value here.
     */
    private CtFieldConvertType ctFieldConvertType = CtFieldConvertType.SourceField;
    private String sourceFieldKey;
    /**
     * The formula and the constant share the CRFormula type. Which one is meant depends on
     * ctFieldConvertType, not on the type of the object.
     */
    private CRFormula formula;
    private CtCRValByConditions valByConditions;
    private CRFormula constant;
    /**
     * Defaults to First (value 0), so merged rows keep the first row's value unless Sum is set.
     */
    private CtFieldSumType ctFieldSumType = CtFieldSumType.First;

    /** The name of the convert type, e.g. "SourceField". */
    @JSONField(serialize = false)
    public String getConvertType() { return ctFieldConvertType.name(); }

    /** An item is usable once it names its target field and the entity keys holding it. */
    @JSONField(serialize = false)
    public boolean isValid() {
        // Both strings must pass isNotBlank; an item with a field key but a null targetEntityKeys
        // is not valid. This is checked anew on each call, so setting either key changes the
        // result at once.
        return StringUtils.isNotBlank(targetFieldKey) && StringUtils.isNotBlank(targetEntityKeys);
    }

    public String getTargetFieldKey() { return targetFieldKey; }
    public void setTargetFieldKey(String targetFieldKey) { this.targetFieldKey = targetFieldKey; }
    public String getTargetEntityKeys() { return targetEntityKeys; }
    public void setTargetEntityKeys(String targetEntityKeys) { this.targetEntityKeys = targetEntityKeys; }
    public String getTargetFieldType() { return targetFieldType; }
    public void setTargetFieldType(String targetFieldType) { this.targetFieldType = targetFieldType; }
    public String getTargetFieldBaseDataNumber() { return targetFieldBaseDataNumber; }
    public void setTargetFieldBaseDataNumber(String n) { this.targetFieldBaseDataNumber = n; }
    public CtFieldConvertType getCtFieldConvertType() { return ctFieldConvertType; }
    public void setCtFieldConvertType(CtFieldConvertType t) { this.ctFieldConvertType = t; }
    public String getSourceFieldKey() { return sourceFieldKey; }
    public void setSourceFieldKey(String sourceFieldKey) { this.sourceFieldKey = sourceFieldKey; }
    public CRFormula getFormula() { return formula; }
    public void setFormula(CRFormula formula) { this.formula = formula; }
    public CtCRValByConditions getValByConditions() { return valByConditions; }
    public void setValByConditions(CtCRValByConditions valByConditions) { this.valByConditions = valByConditions; }
    public CRFormula getConstant() { return constant; }
    public void setConstant(CRFormula constant) { this.constant = constant; }
    public CtFieldSumType getCtFieldSumType() { return ctFieldSumType; }
    public void setCtFieldSumType(CtFieldSumType t) { this.ctFieldSumType = t; }
}
