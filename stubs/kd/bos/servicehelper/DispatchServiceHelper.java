// Host platform stand-in: calls another app's service by name. The service is the stand-in class
// kd.bos.runner.service.<cloud>.<app>.<service>, made with its no-arg constructor; its public
// method of that name taking that many arguments is called.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        String className = "kd.bos.runner.service." + cloudId + "." + appId + "." + serviceName;
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no stand-in service " + className, e);
        }
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                if (method != null) {
                    throw new IllegalStateException("more than one method " + methodName + " with " + args.length
                            + " arguments in " + className);
                }
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalStateException("no method " + methodName + " with " + args.length + " arguments in "
                    + className);
        }
        try {
            Object service = cls.getDeclaredConstructor().newInstance();
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + className + "." + methodName, e);
        }
    }
}
