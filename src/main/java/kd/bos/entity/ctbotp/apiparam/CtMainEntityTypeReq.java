package kd.bos.entity.ctbotp.apiparam;

import java.util.ArrayList;
import java.util.List;

/**
 * GETMAINENTITYINFO request: an entity of the called tenant, which side of the rule it is on,
 * whether the rule mirror-syncs, the language of the texts and the source field keys in use.
 */
public class CtMainEntityTypeReq {
    private String entityNumber;
    private boolean targetBill;
    private boolean mirrorSync;
    private String localeId;
    private List<String> sourceFieldKeys = new ArrayList<>();

    public CtMainEntityTypeReq() {
    }

    public CtMainEntityTypeReq(String entityNumber, Boolean targetBill, boolean mirrorSync, String localeId) {
        this.entityNumber = entityNumber;
        this.targetBill = targetBill;
        this.mirrorSync = mirrorSync;
        this.localeId = localeId;
    }

    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public boolean isTargetBill() { return targetBill; }
    public void setTargetBill(boolean targetBill) { this.targetBill = targetBill; }
    public boolean isMirrorSync() { return mirrorSync; }
    public void setMirrorSync(boolean mirrorSync) { this.mirrorSync = mirrorSync; }
    public String getLocaleId() { return localeId; }
    public void setLocaleId(String localeId) { this.localeId = localeId; }
    public List<String> getSourceFieldKeys() { return sourceFieldKeys; }
    public void setSourceFieldKeys(List<String> sourceFieldKeys) { this.sourceFieldKeys = sourceFieldKeys; }
}
