/*
 * Holds, as string constants, the names of two custom permissions, each prefixed with the app's
 * package.
 */
package com.rennora.rennora;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "com.rennora.rennora.permission.C2D_MESSAGE";

    public static final String UA_DATA = "com.rennora.rennora.permission.UA_DATA";

  }

}
