package kd.scm.mal.domain.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 商城领域服务工厂
 */
public class DomainServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private DomainServiceFactory() {
    }

    public static <T> T serviceOf(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.computeIfAbsent(serviceClass, DomainServiceFactory::newService));
    }

    private static Object newService(Class<?> serviceClass) {
        try {
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + serviceClass.getName(), e);
        }
    }
}
