// Stand-in for the host platform: the data mutex, an in-process lock table. A request names dataObjId, groupId,
// entityKey and operationKey; a lock is held until released and records the user id of its holder.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Object dataObjId, Object groupId, Object entityKey) {
        return RequestContext.get().getAccountId() + "|" + groupId + "|" + entityKey + "|" + dataObjId;
    }

    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> r : requests) {
            Map<String, String> info = new HashMap<>();
            info.put("userid", RequestContext.get().getUserId());
            info.put("operationKey", String.valueOf(r.get("operationKey")));
            result.put(String.valueOf(r.get("dataObjId")),
                    LOCKS.putIfAbsent(key(r.get("dataObjId"), r.get("groupId"), r.get("entityKey")), info) == null);
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> r : requests) {
            result.put(String.valueOf(r.get("dataObjId")),
                    LOCKS.remove(key(r.get("dataObjId"), r.get("groupId"), r.get("entityKey"))) != null);
        }
        return result;
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return LOCKS.get(key(dataObjId, groupId, entityKey));
    }

    @Override
    public void close() throws IOException {
        // the lock table outlives the handle: nothing to release
    }
}
