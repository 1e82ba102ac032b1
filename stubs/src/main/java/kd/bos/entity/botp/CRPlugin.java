// Stand-in for the host platform: a plug-in registered on a convert rule.
package kd.bos.entity.botp;

public class CRPlugin {
    private String className;
    private String description;
    private boolean enabled = true;
    private int seq;

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
}
