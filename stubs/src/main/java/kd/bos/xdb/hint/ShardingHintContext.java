// Stand-in for the host platform: a sharding hint; the stand-in database has no shards, so it holds nothing.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    public void set() {
        // no shards: nothing to route
    }

    @Override
    public void close() {
        // no shards: nothing to release
    }
}
