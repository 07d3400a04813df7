/*
 * Holds the app's custom permission name strings as constants in a nested permission class.
 */
package de.velmerix.piPOIAlert;

public final class Manifest
{
    public static final class permission
    {
        public static final String MAPS_RECEIVE="de.velmerix.piPOIAlert.permission.MAPS_RECEIVE";
        public static final String CONTROL="de.velmerix.piPOIAlert.permission.CONTROL";
    }
}
