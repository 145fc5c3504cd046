/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.ne.obbelor.googleplay_hoshikare_glb.permission.C2D_MESSAGE";
    }
}
