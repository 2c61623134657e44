/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package com.dalvovik.android;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.dalvovik.android.permission.C2D_MESSAGE";
    } 
}
