// Stand-in for the app protector's reflection wrapper: hands each call on to Method.invoke.
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HookInvoker {
    public static Object invokeHook(Method method, Object target, Object[] arguments) throws InvocationTargetException, IllegalAccessException {
        return method.invoke(target, arguments);
    }
}
