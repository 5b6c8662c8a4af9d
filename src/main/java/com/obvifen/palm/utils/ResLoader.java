/*
 * Resolves Android resource IDs by name at run time through reflection on a package's generated R
 * inner classes for colors, drawables, layouts, ids, animations, styles, strings and arrays.
 * getInstance creates one shared instance whose constructor loads each R class once; the package
 * comes from setPackageName when that is called first, otherwise from the context. Each typed
 * getter hands its class to getID, which reads the named static int field.
 */
package com.obvifen.palm.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public class ResLoader {
    private static final String TAG = ResLoader.class.getName();
    private static ResLoader sInstance = null;
    /**
     * Read only when the instance is first created, so setting it later does not reload any R
     * class.
     */
    private static String sPackageName = null;

    /**
     * Each stays null when its R class cannot be loaded, and getID then throws for lookups of that
     * kind.
     */
    private static Class idClass = null;
    private static Class drawableClass = null;
    private static Class layouClass = null;
    private static Class animClass = null;
    private static Class styleClass = null;
    private static Class stringClass = null;
    private static Class arrayClass = null;
    private static Class colorClass = null;

    /**
     * Every class is loaded in its own try block so one missing kind, such as a package with no
     * arrays, does not stop the others from loading.
     */
    private ResLoader(final String packagename) {
        try {
            colorClass = Class.forName(packagename + ".R$color");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }

        try {
            drawableClass = Class.forName(packagename + ".R$drawable");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }

        try {
            layouClass = Class.forName(packagename + ".R$layout");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }

        try {
            idClass = Class.forName(packagename + ".R$id");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }

        try {
            animClass = Class.forName(packagename + ".R$anim");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }

        try {
            styleClass = Class.forName(packagename + ".R$style");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }

        try {
            stringClass = Class.forName(packagename + ".R$string");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }

        try {
            arrayClass = Class.forName(packagename + ".R$array");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    public static synchronized ResLoader getInstance(Context context) {
        if (sInstance == null) {
            // A name given to setPackageName beforehand wins; otherwise the calling context's
            // package is used and kept for later error messages.
            sPackageName = (sPackageName != null ? sPackageName : context.getPackageName());
            sInstance = new ResLoader(sPackageName);
        }
        return sInstance;
    }

    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    public int getColorID(String colorID) {
        return getID(colorClass, colorID);
    }

    public int getAnimID(String animID) {
        return getID(animClass, animID);
    }

    public int getIDID(String idID) {
        return getID(idClass, idID);
    }

    public int getDrawableID(String drawableID) {
        return getID(drawableClass, drawableID);
    }

    public int getLayoutID(String layoutID) {
        return getID(layouClass, layoutID);
    }

    public int getStyleID(String styleID) {
        return getID(styleClass, styleID);
    }

    public int getStringID(String stringID) {
        return getID(stringClass, stringID);
    }

    public int getArrayID(String arrayID) {
        return getID(arrayClass, arrayID);
    }

    /**
     * Throws IllegalArgumentException when the R class was not loaded, and returns -1 when the
     * field is missing or cannot be read; getDrawableID("logo") reads the static field logo of
     * R$drawable.
     */
    private int getID(Class<?> classObj, String idName) {
        if (classObj == null) {
            Log.d(TAG, "getRes(null," + idName + ")");
            throw new IllegalArgumentException(
                    "ResClass is not initialized. Please make sure you have "
                            + "added neccessary resources. Also make sure you have "
                            + sPackageName + ".R$* configured in obfuscation. field="
                            + idName);
        }
        int resId = -1;
        try {
            Field field = classObj.getField(idName);
            // The R fields are static, so the object argument is ignored and the string passed has
            // no effect.
            resId = field.getInt(idName);
        } catch (Exception e) {
            Log.d(TAG, "getRes(" + classObj.getName() + ", " + idName + ")");
            Log.d(TAG, "Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
            Log.d(TAG, e.getMessage());
        }

        return resId;
    }
}
