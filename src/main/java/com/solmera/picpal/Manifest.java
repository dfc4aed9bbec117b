/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package com.solmera.picpal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solmera.picpal.gcm.permission.C2D_MESSAGE";
    }
}
