package kd.scm.mal.business.factory;

import kd.scm.mal.domain.service.DomainServiceFactory;

/**
 * 商城业务服务工厂（与领域服务共用一处实例）
 */
public class MalBusinessFactory {

    private MalBusinessFactory() {
    }

    public static <T> T serviceOf(Class<T> serviceClass) {
        return DomainServiceFactory.serviceOf(serviceClass);
    }
}
