/*
 * Carries a tenant path field by field, pairing the source tenant code and account id with the
 * target's. The names are all lower-case and pass through the accessors unchanged. No value is
 * checked or derived here.
 */
package kd.bos.entity.ctbotp.dto;

import java.util.Date;

/** A tenant path as SYNCTENANTPATH sends it to the other tenants. */
public class CtTenantPathDto {
    /**
     * fid is a boxed Long and may be null, while masterid below is a primitive long that reads 0
     * when unset.
     */
    private Long fid;
    private String number;
    private String name;
    /**
     * status and enable are kept as strings, not booleans or enums, so this class does not check
     * their values.
     */
    private String status;
    private String enable;
    private long masterid;
    /**
     * The Date fields are held by reference: the getters return and the setters store the same
     * Date objects, so changing one afterwards also changes this DTO.
     */
    private Date createtime;
    private Date modifytime;
    /**
     * Source tenant code and account id, matched below by the target's pair in the same order.
     */
    private String sourcetenantcode;
    private String sourceaccountid;
    private String targettenantcode;
    private String targetaccountid;

    public Long getFid() { return fid; }
    public void setFid(Long fid) { this.fid = fid; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getEnable() { return enable; }
    public void setEnable(String enable) { this.enable = enable; }
    public long getMasterid() { return masterid; }
    public void setMasterid(long masterid) { this.masterid = masterid; }
    public Date getCreatetime() { return createtime; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
    public Date getModifytime() { return modifytime; }
    public void setModifytime(Date modifytime) { this.modifytime = modifytime; }
    public String getSourcetenantcode() { return sourcetenantcode; }
    public void setSourcetenantcode(String sourcetenantcode) { this.sourcetenantcode = sourcetenantcode; }
    public String getSourceaccountid() { return sourceaccountid; }
    public void setSourceaccountid(String sourceaccountid) { this.sourceaccountid = sourceaccountid; }
    public String getTargettenantcode() { return targettenantcode; }
    public void setTargettenantcode(String targettenantcode) { this.targettenantcode = targettenantcode; }
    public String getTargetaccountid() { return targetaccountid; }
    public void setTargetaccountid(String targetaccountid) { this.targetaccountid = targetaccountid; }
}
