/*
 * Reads feature flags by reflection from a class that may not exist, falling back to null or false
 * so the app still runs without it. The class is looked up once when this class loads, and the
 * static block then reads the oversea flag from it.
 */
package com.norlenia.ubackup.util;

import com.norlenia.utillib.LogUtil;

/**
 * 功能描述 ：反射Api
 */
public class ReflectionApi {

    private static final String TAG = "ReflectionApi";
    /**
     * This initializer must stay above the static block, because static initializers run in source
     * order and findFeature would otherwise see null.
     */
    private static Class<?> sZsFeatureClass = findClass("com.zeusis.android.feature.ZSFeature");
    public static boolean ZEUSIS_FEATURE_OVERSEA;

    static {
        Object value = findFeature("ZEUSIS_FEATURE_OVERSEA");
        if(value instanceof Boolean){
            ZEUSIS_FEATURE_OVERSEA = ((Boolean)value).booleanValue();
        } else {
            ZEUSIS_FEATURE_OVERSEA = false;
        }
        LogUtil.d(TAG, "ZEUSIS_FEATURE_OVERSEA : " + ZEUSIS_FEATURE_OVERSEA);
    }

    public static Class<?> findClass(String className){
        Class<?> clz = null;
        try {
            clz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return clz;
    }

    public static Object findFeature(String feature){
        Object value;
        if(sZsFeatureClass == null){
            LogUtil.d(TAG, feature + " not found.");
            value = null;
        } else {
            value = getFieldValue(sZsFeatureClass, feature);
        }
        return value;
    }

    public static Object getFieldValue(Class targetClass, String filedName) {
        try {
            // Passing the class as the receiver works for static fields, since get ignores the
            // receiver for them.
            return targetClass.getDeclaredField(filedName).get(targetClass);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
