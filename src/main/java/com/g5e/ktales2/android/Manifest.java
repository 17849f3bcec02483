/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.g5e.ktales2.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.g5e.ktales2.android.permission.C2D_MESSAGE";
    }
}
