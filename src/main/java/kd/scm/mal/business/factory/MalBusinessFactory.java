/*
 * Hands out mall business services. Interfaces registered in IMPLEMENTATIONS are created once by
 * reflection and cached in SERVICES, while every other interface is delegated to
 * DomainServiceFactory. The keyed variant picks a search service by platform code and passes other
 * keys on to the domain factory.
 */
package kd.scm.mal.business.factory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.business.search.service.impl.MalEcSearchServiceImpl;
import kd.scm.mal.business.search.service.impl.MalSearchServiceImpl;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.service.impl.MalShopCartServiceImpl;
import kd.scm.mal.domain.service.DomainServiceFactory;

/**
 * 商城业务服务工厂：业务服务接口按登记的实现创建，其他服务与领域服务共用一处实例
 */
public class MalBusinessFactory {

    /**
     * Cache of created services, one per interface. ConcurrentHashMap lets concurrent callers
     * share it.
     */
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();
    /**
     * Filled only in the static block and only read afterwards.
     */
    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new HashMap<>();

    static {
        IMPLEMENTATIONS.put(MalSearchService.class, MalSearchServiceImpl.class);
        IMPLEMENTATIONS.put(MalShopCartService.class, MalShopCartServiceImpl.class);
    }

    private MalBusinessFactory() {
    }

    public static <T> T serviceOf(Class<T> serviceClass) {
        Class<?> implementation = IMPLEMENTATIONS.get(serviceClass);
        if (implementation == null) {
            return DomainServiceFactory.serviceOf(serviceClass);
        }
        // computeIfAbsent makes every caller of a registered interface share a single instance.
        return serviceClass.cast(SERVICES.computeIfAbsent(serviceClass, type -> newService(implementation)));
    }

    /**
     * 按键取服务：搜索服务按电商平台编码取（自营为默认的商城搜索，其他平台为该平台的商品搜索，不认识的平台为 null），
     * 其他服务按领域服务的策略键取（没有登记时为 null）
     */
    public static <T> T serviceOf(Class<T> serviceClass, String key) {
        if (MalSearchService.class.equals(serviceClass)) {
            // Surrounding spaces in the key are ignored before the platform code is compared.
            String platform = key == null ? null : key.trim();
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                return serviceOf(serviceClass);
            }
            // Each call for another platform builds a new MalEcSearchServiceImpl; these instances
            // are not cached.
            return EcPlatformEnum.fromVal(platform) == null ? null : serviceClass.cast(new MalEcSearchServiceImpl(platform));
        }
        return DomainServiceFactory.serviceOf(serviceClass, key);
    }

    private static Object newService(Class<?> serviceClass) {
        try {
            // Needs a no-argument constructor that can be called. Any reflective failure is
            // wrapped in an IllegalStateException naming the class.
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + serviceClass.getName(), e);
        }
    }
}
