/*
 * Holds the C2D_MESSAGE permission name, scoped under the application id.
 */
package com.cybetec;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.cybetec.hidabrut2.permission.C2D_MESSAGE";
  }
}
