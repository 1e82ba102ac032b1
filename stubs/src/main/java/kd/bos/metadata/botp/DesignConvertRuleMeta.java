// Stand-in for the host platform: design-time metadata row of a BOTP convert rule.
package kd.bos.metadata.botp;

import kd.bos.metadata.DesignMeta;

public class DesignConvertRuleMeta extends DesignMeta {
}
