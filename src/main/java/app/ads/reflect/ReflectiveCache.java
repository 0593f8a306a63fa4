/*
 * Caches instances built reflectively by class name, keyed by an instance id and held through weak
 * references. getOrCreate returns the cached object while it is still reachable; otherwise it
 * calls the no-argument constructor of clsName, checked as a subclass of cls, and stores the new
 * instance under the id.
 */
package app.ads.reflect;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ReflectiveCache<T> {

    private ConcurrentHashMap<String, WeakReference<T>> instanceCache = new ConcurrentHashMap<>();

    protected T newInstance(String clsName, Class<T> cls) throws Exception {
        Class<? extends T> clazz = Class.forName(clsName).asSubclass(cls);
        Constructor<? extends T> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    protected T getOrCreate(String instanceId, String clsName, Class<T> cls) throws Exception {
        WeakReference<T> wf = instanceCache.get(instanceId);
        T result = wf == null ? null : wf.get();
        if (result == null) {
            result = newInstance(clsName, cls);
            instanceCache.put(instanceId, new WeakReference<>(result));
        }
        return result;
    }
}
