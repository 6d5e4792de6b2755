package com.evnovio.fpatient;

public final class Manifest { 
    public static final class permission { 
        /**
         * Full permission name, built from the package name com.evnovio.fpatient.
         */
        public static final String JPUSH_MESSAGE="com.evnovio.fpatient.permission.JPUSH_MESSAGE";
    } 
}
