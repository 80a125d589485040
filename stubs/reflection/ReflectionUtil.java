// Stand-in for AndroidX WebKit BoundaryInterfaceReflectionUtil (castToSuppLibClass).
package reflection;

public class ReflectionUtil {
    public static Object castTo(Class type, Object object) { return null; }
}
