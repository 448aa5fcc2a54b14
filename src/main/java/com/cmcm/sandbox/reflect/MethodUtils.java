package com.cmcm.sandbox.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a method by name through reflection, whatever its visibility, looking through the target's
 * class and its superclasses. A Class target means a static method of that class.
 */
public class MethodUtils {

    /**
     * The argument types are taken from the arguments; a null argument matches any non-primitive
     * parameter, and boxed arguments match primitive parameters.
     */
    public static Object invokeMethod(Object target, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (args == null) {
            args = new Object[0];
        }
        Class<?>[] parameterTypes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            parameterTypes[i] = args[i] != null ? args[i].getClass() : null;
        }
        return invokeMethod(target, methodName, args, parameterTypes);
    }

    /**
     * A method matches when each given type can be passed to its parameter.
     */
    public static Object invokeMethod(Object target, String methodName, Object[] args, Class<?>[] parameterTypes)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && matches(method.getParameterTypes(), parameterTypes)) {
                    method.setAccessible(true);
                    return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + methodName);
    }

    private static boolean matches(Class<?>[] parameters, Class<?>[] types) {
        if (parameters.length != types.length) {
            return false;
        }
        for (int i = 0; i < parameters.length; i++) {
            if (types[i] == null) {
                if (parameters[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(parameters[i]).isAssignableFrom(box(types[i]))) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        return Void.class;
    }
}
