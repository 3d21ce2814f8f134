/*
 * Links a source id to a destination id with an alarm flag that starts false.
 */
package com.teldatro.gpstracker;

public class GeofenceAlarmInfo {
    public String sourceId;
    public String destinationId;
    public boolean state = false;
}
