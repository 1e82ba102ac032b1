// Stand-in for the host platform: language row (name) of a balance update rule.
package kd.bos.metadata.balance;

public class DesignBalanceRuleMetaL {
    private String id;
    private String name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
