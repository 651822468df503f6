/*
 * Holds the custom permission name used for JPush messages in this package.
 */
package com.dalrarel.dasi.student;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.dalrarel.dasi.student.permission.JPUSH_MESSAGE";
    }
}
