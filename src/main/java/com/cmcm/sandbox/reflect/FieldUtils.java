package com.cmcm.sandbox.reflect;

import java.lang.reflect.Field;

/**
 * Reads and writes a field by name through reflection, whatever its visibility, looking through the
 * target's class and its superclasses. A Class target means a static field of that class.
 */
public class FieldUtils {

    public static Object readField(Object target, String fieldName) throws IllegalAccessException {
        return getField(target, fieldName).get(target);
    }

    /**
     * Also writes final instance fields.
     */
    public static void writeField(Object target, String fieldName, Object value) throws IllegalAccessException {
        getField(target, fieldName).set(target, value);
    }

    private static Field getField(Object target, String fieldName) {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Cannot find field " + fieldName + " in " + cls.getName());
    }
}
