/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package com.renrefen.seventyeight;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.renrefen.seventyeight.permission.C2D_MESSAGE";
    }
}
