// Stand-in for the host platform: design-time metadata row of a balance update rule.
package kd.bos.metadata.balance;

import kd.bos.metadata.DesignMeta;

public class DesignBalanceRuleMeta extends DesignMeta {
}
