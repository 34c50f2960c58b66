/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package com.norterel.android.kingof147;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.norterel.android.kingof147.permission.C2D_MESSAGE";

    }
}
