/*
 * Holds the custom permission names as string constants, grouped in a nested class so the code can
 * refer to them by name.
 */
package com.df.cloud;

/**
 * Permission names declared by the application.
 */
public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE =
                "com.df.cloud.permission.JPUSH_MESSAGE";

        public static final String GRANT_RUNTIME_PERMISSIONS
                = "com.df.cloud.GRANT_RUNTIME_PERMISSIONS";

        public static final String REVOKE_RUNTIME_PERMISSIONS
                = "com.df.cloud.REVOKE_RUNTIME_PERMISSIONS";
    }
}
