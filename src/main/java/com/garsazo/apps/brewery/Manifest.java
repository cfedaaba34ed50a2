/*
 * Holds two custom permission name strings, C2D_MESSAGE and MAPS_RECEIVE, as constants in a nested
 * class.
 */
package com.garsazo.apps.brewery;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE = "com.garsazo.apps.brewery.permission.C2D_MESSAGE"; 
        public static final String MAPS_RECEIVE = "com.garsazo.apps.brewery.permission.MAPS_RECEIVE"; 
    } 
}
