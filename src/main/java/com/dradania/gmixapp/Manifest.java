/*
 * Declares the custom WATCH permission name as a constant that code can reference.
 */
package com.dradania.gmixapp;

public final class Manifest {
    public static final class permission {
        public static final String WATCH = "com.dradania.gshockplus.permission.WATCH";
    }
}
