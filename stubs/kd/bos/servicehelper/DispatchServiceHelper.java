package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Platform stand-in (Kingdee Cosmic): calls a micro-service of another app by its service name.
 * The other apps' services are stand-ins of their own (see each one's class), registered here.
 */
public class DispatchServiceHelper {

    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("IPmmGoodsSameRuleService", "kd.scm.pmm.servicehelper.PmmGoodsSameRuleService");
        SERVICES.put("IPmmMatMappingService", "kd.scm.pmm.servicehelper.PmmMatMappingService");
        SERVICES.put("IPurOrderService", "kd.scm.pur.servicehelper.PurOrderService");
    }

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        // In this stub, cloudId is ignored and appId shows only in the error. The service comes
        // from this fixed table as a new instance on each call; the platform instead routes the
        // call by cloud and app.
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("no service " + appId + "." + serviceName);
        }
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service, args);
                }
            }
            throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + serviceName + "." + methodName, e);
        }
    }
}
