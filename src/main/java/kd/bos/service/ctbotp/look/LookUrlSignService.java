/*
 * Stores one-time view signs in memory, per account of the current request, each with an expiry
 * time. A sign stored under one account is not found under another.
 */
package kd.bos.service.ctbotp.look;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 查看链接的一次性安全码，按当前账套保存在内存中，过期后失效。
 */
public class LookUrlSignService {
    /**
     * Account id mapped to sign, mapped to the pair {value, expiry in epoch milliseconds}.
     */
    private static final Map<String, Map<String, Object[]>> SIGNS = new ConcurrentHashMap<>();

    public static void put(String sign, String value, long ttlSeconds) {
        // The expiry is the current time plus ttl times 1000; for example, a ttl of 300 expires
        // 300000 ms later.
        signs().put(sign, new Object[]{value, System.currentTimeMillis() + ttlSeconds * 1000});
    }

    public static String getCacheVal(String sign) {
        Object[] val = signs().get(sign);
        // An expired sign reads as null but stays in the map until removeCache is called.
        if (val == null || (long) val[1] < System.currentTimeMillis()) {
            return null;
        }
        return (String) val[0];
    }

    public static void removeCache(String sign) {
        signs().remove(sign);
    }

    private static Map<String, Object[]> signs() {
        return SIGNS.computeIfAbsent(RequestContext.get().getAccountId(), k -> new ConcurrentHashMap<>());
    }
}
