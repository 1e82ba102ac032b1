// Stand-in for the host platform: a design-time metadata row (id and owning app).
package kd.bos.metadata;

public class DesignMeta {
    private String id;
    private String bizappId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
}
