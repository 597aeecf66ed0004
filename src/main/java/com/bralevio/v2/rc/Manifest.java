/*
 * Exposes the app's declared custom permission names as compile-time string constants.
 */
package com.bralevio.v2.rc;

public final class Manifest {

   public static final class permission {
       /**
        * Permission Declarations
        */
       public static final String C2D_MESSAGE="com.bralevio.wls_6509829855.rc.permission.C2D_MESSAGE";

   }

}
