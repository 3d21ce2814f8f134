/*
 * Plain data holder for one device's reported state, with every value kept as a String and filled
 * column by column from the device table; Serializable lets it pass through Java serialization.
 */
package com.teldatro.gpstracker;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    public String id;
    public String address;
    public String altitude;
    public String course;
    public String device_id;
    public String latitude;
    public String longitude;
    public String other;
    public String power;
    public String protocol;
    public String serverTime;
    public String speed;
    public String name;
    public String time;
    public String timeout;
    public String valid;
    public String description;
    public String plateNumber;
    public String timeMillisecond;
}
