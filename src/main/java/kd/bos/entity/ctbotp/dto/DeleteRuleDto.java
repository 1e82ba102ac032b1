package kd.bos.entity.ctbotp.dto;

import java.util.ArrayList;
import java.util.List;

/** DELETERULES request: the ids of the rules to delete. */
public class DeleteRuleDto {
    private List<String> delRuleIds = new ArrayList<>();

    public List<String> getDelRuleIds() { return delRuleIds; }
    public void setDelRuleIds(List<String> delRuleIds) { this.delRuleIds = delRuleIds; }
}
