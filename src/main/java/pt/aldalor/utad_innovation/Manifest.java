/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package pt.aldalor.utad_innovation;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "pt.aldalor.utad_innovation.permission.C2D_MESSAGE";
  }
}
