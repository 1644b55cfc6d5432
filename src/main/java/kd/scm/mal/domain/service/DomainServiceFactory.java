/*
 * Hands out domain services in two ways. serviceOf(Class) keeps one cached instance per requested
 * class in a concurrent map, and builds it from the registered implementation or from the class
 * itself. serviceOf(Class, String) looks up "interface name#strategy" and builds a fresh instance
 * on every call. Both go through newService, which uses reflection.
 */
package kd.scm.mal.domain.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.scm.mal.common.service.impl.SelectByNewStrategy;
import kd.scm.mal.common.service.impl.SelectBySalesStrategy;
import kd.scm.mal.domain.service.impl.MalCompareServiceImpl;
import kd.scm.mal.domain.service.impl.MalDealPriceTrendServiceImpl;
import kd.scm.mal.domain.service.impl.MalQuotePriceTrendServiceImpl;

/**
 * 商城领域服务工厂：服务接口按登记的实现创建，按策略取的服务按策略键登记
 */
public class DomainServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();
    /**
     * Both registries are written only in the static block and are only read afterwards.
     */
    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new HashMap<>();
    private static final Map<String, Class<?>> STRATEGIES = new HashMap<>();

    static {
        IMPLEMENTATIONS.put(IMalCompareService.class, MalCompareServiceImpl.class);
        STRATEGIES.put(MalGoodsSelectService.class.getName() + "#new", SelectByNewStrategy.class);
        STRATEGIES.put(MalGoodsSelectService.class.getName() + "#sales", SelectBySalesStrategy.class);
        STRATEGIES.put(IGetMalTrendPriceService.class.getName() + "#malQuotePriceTrend", MalQuotePriceTrendServiceImpl.class);
        STRATEGIES.put(IGetMalTrendPriceService.class.getName() + "#malDealPriceTrend", MalDealPriceTrendServiceImpl.class);
    }

    private DomainServiceFactory() {
    }

    public static <T> T serviceOf(Class<T> serviceClass) {
        // With no registered implementation, the requested class itself is instantiated. If
        // creation throws, computeIfAbsent caches nothing, so the next call tries again.
        return serviceClass.cast(SERVICES.computeIfAbsent(serviceClass,
                type -> newService(IMPLEMENTATIONS.getOrDefault(type, type))));
    }

    /**
     * 按策略键取服务，没有登记该策略时为 null
     */
    public static <T> T serviceOf(Class<T> serviceClass, String strategy) {
        // An example key is IGetMalTrendPriceService's full name plus "#malQuotePriceTrend". The
        // result is not cached.
        Class<?> implementation = STRATEGIES.get(serviceClass.getName() + "#" + strategy);
        return implementation == null ? null : serviceClass.cast(newService(implementation));
    }

    private static Object newService(Class<?> serviceClass) {
        try {
            // Needs a no-argument constructor. Any reflective failure is rethrown as
            // IllegalStateException naming the class.
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + serviceClass.getName(), e);
        }
    }
}
