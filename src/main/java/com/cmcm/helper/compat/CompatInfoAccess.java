/*
 * Reads the hidden static CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO field by reflection through
 * FieldUtils.
 */
package com.cmcm.helper.compat;

import com.cmcm.sandbox.reflect.FieldUtils;

public class CompatInfoAccess {

    public static Object getDefaultCompatInfo() throws Exception {
        return FieldUtils.readField(Class.forName("android.content.res.CompatibilityInfo"), "DEFAULT_COMPATIBILITY_INFO");
    }
}
