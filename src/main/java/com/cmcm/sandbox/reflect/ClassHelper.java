package com.cmcm.sandbox.reflect;

import java.util.ArrayList;
import java.util.List;

public class ClassHelper {

    /**
     * Every interface the class and its superclasses implement, including inherited ones, each
     * once, in the order they are met.
     */
    public static List<Class<?>> getAllInterfaces(Class<?> cls) {
        List<Class<?>> interfaces = new ArrayList<Class<?>>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            addInterfaces(c, interfaces);
        }
        return interfaces;
    }

    private static void addInterfaces(Class<?> cls, List<Class<?>> interfaces) {
        for (Class<?> i : cls.getInterfaces()) {
            if (!interfaces.contains(i)) {
                interfaces.add(i);
                addInterfaces(i, interfaces);
            }
        }
    }
}
