package unnamed;

import java.lang.reflect.Method;

/**
 * Resolves addSuppressed and getSuppressed reflectively once at class init. Each field stays null
 * if no matching public method exists.
 */
public abstract class SuppressedAccess {
    public static final Method addSuppressedMethod;
    public static final Method getSuppressedMethod;

    static {
        var methods = Throwable.class.getMethods();
        Method addSuppressed = null;
        for (Method candidate : methods) {
            var name = candidate.getName();
            if (ObjectUtil.equalsSafe(name, "addSuppressed")) {
                var paramTypes = candidate.getParameterTypes();
                var singleParam = paramTypes.length == 1 ? paramTypes[0] : null;
                // Requires exactly one parameter of type Throwable; the first match wins.
                if (ObjectUtil.equalsSafe(singleParam, Throwable.class)) {
                    addSuppressed = candidate;
                    break;
                }
            }
        }
        addSuppressedMethod = addSuppressed;
        Method getSuppressed = null;
        for (Method candidate : methods) {
            // Matched by name alone; the first method found is used.
            if (ObjectUtil.equalsSafe(candidate.getName(), "getSuppressed")) {
                getSuppressed = candidate;
                break;
            }
        }
        getSuppressedMethod = getSuppressed;
    }
}
