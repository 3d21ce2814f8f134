/*
 * Turns the tracking server's JSON device array into DeviceInfo objects and keeps every value as a
 * string. Elements are read in array order, and no field is checked or converted.
 */
package com.teldatro.gpstracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class ParseUtility {

    // One DeviceInfo per object, each field from the key of the same name
    public static ArrayList<DeviceInfo> parseDeviceList(JSONArray array) throws JSONException {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which abandons
            // the whole list.
            JSONObject object = array.getJSONObject(i);
            DeviceInfo info = new DeviceInfo();
            // optString gives an empty string for a missing key rather than null, and it turns
            // numbers into text: a latitude of 27.7172 arrives as "27.7172", and callers parse it
            // themselves.
            info.id = object.optString("id");
            info.address = object.optString("address");
            info.altitude = object.optString("altitude");
            info.course = object.optString("course");
            info.device_id = object.optString("device_id");
            info.latitude = object.optString("latitude");
            info.longitude = object.optString("longitude");
            info.other = object.optString("other");
            info.power = object.optString("power");
            info.protocol = object.optString("protocol");
            info.serverTime = object.optString("serverTime");
            info.speed = object.optString("speed");
            info.name = object.optString("name");
            info.time = object.optString("time");
            info.timeout = object.optString("timeout");
            info.valid = object.optString("valid");
            info.description = object.optString("description");
            info.plateNumber = object.optString("plateNumber");
            info.timeMillisecond = object.optString("timeMillisecond");
            // Order follows the array, so list index i is element i of the reply.
            list.add(info);
        }
        return list;
    }
}
