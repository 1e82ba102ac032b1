/*
 * Carries what another tenant reports about one of its bill types: number, display name, app, the
 * bill types it offers keyed by id, and the keys of its head and entries. Both collections start
 * empty rather than null, so readers can iterate them at once unless a setter puts null in.
 */
package kd.bos.entity.ctbotp.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** GETMAINENTITYINFO reply: a remote entity's name, app and bill types by id. */
public class MainEntityTypeDto {
    private String number;
    private String displayName;
    private String bizAppNumber;
    /**
     * A LinkedHashMap, so bill types come back in the order they were put in.
     */
    private Map<String, CtBillTypeDto> billTypes = new LinkedHashMap<>();
    /** The "|"-joined keys of the head and every entry ("billhead", "billhead|entry", ...). */
    private List<String> entityKeys = new ArrayList<>();

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getBizAppNumber() { return bizAppNumber; }
    public void setBizAppNumber(String bizAppNumber) { this.bizAppNumber = bizAppNumber; }
    public Map<String, CtBillTypeDto> getBillTypes() { return billTypes; }
    public void setBillTypes(Map<String, CtBillTypeDto> billTypes) { this.billTypes = billTypes; }
    public List<String> getEntityKeys() { return entityKeys; }
    public void setEntityKeys(List<String> entityKeys) { this.entityKeys = entityKeys; }
}
