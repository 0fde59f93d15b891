/*
 * Holds the app's custom message permission name as a constant.
 */
package biz.obretix.SevenDiscotheque;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "biz.obretix.SevenDiscotheque.permission.C2D_MESSAGE";
    }
}
