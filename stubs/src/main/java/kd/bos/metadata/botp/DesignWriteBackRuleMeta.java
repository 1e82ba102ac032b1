// Stand-in for the host platform: design-time metadata row of a BOTP write-back rule.
package kd.bos.metadata.botp;

import kd.bos.metadata.DesignMeta;

public class DesignWriteBackRuleMeta extends DesignMeta {
}
