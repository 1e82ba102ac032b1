// Stand-in for the host platform: makes sharding hints; the stand-in database is not sharded, so there is none.
package kd.bos.orm.dataentity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.xdb.hint.ShardingHintContext;

public class ShardingHinter {
    public static ShardingHintContext tryHint(IDataEntityType type, Object[] pks) {
        return null;
    }
}
