/*
 * One geofence row as package-private strings, filled by DatabaseHelper.getGeofenceList.
 */
package com.teldatro.gpstracker;

public class GeofenceInfo {
    String id;
    String latitude;
    String longitude;
    String deviceName;
    String name;
}
