/*
 * Four strings for a picked bill and its app. It implements Serializable so it can go wherever
 * Java serialization is used.
 */
package kd.bos.entity.ctbotp.dto;

import java.io.Serializable;

/** A bill picked in the new-path dialog, with its app. */
public class CtBotpEntityDto implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it stops copies serialized earlier from
     * being read back.
     */
    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    private String bizAppId;
    private String bizAppIdName;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
    public String getBizAppIdName() { return bizAppIdName; }
    public void setBizAppIdName(String bizAppIdName) { this.bizAppIdName = bizAppIdName; }
}
