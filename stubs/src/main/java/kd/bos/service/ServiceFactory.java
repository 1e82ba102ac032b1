// Stand-in for the host platform: hands out one instance per service; an interface X is served by the
// class X + "Impl" of the same package.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(Class<?> service) {
        return SERVICES.computeIfAbsent(service, c -> {
            try {
                return (c.isInterface() ? Class.forName(c.getName() + "Impl") : c).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + c.getName(), e);
            }
        });
    }
}
