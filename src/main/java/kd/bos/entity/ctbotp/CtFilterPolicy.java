package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

/** The conditions a source bill must meet to be pushed, and the data range mode. */
public class CtFilterPolicy {
    private List<CtCRCondition> conditionList = new ArrayList<>();
    private String dataRangeMode;

    public List<CtCRCondition> getConditionList() { return conditionList; }
    public void setConditionList(List<CtCRCondition> conditionList) { this.conditionList = conditionList; }
    public String getDataRangeMode() { return dataRangeMode; }
    public void setDataRangeMode(String dataRangeMode) { this.dataRangeMode = dataRangeMode; }
}
