/*
 * Keeps a local SQLite copy of device positions and of geofences in two tables. The constructor
 * runs both CREATE TABLE IF NOT EXISTS statements on every construction, so the tables exist
 * whether the database file is new or old, and onCreate stays empty. Each write or query opens the
 * database through getWritableDatabase. Each list method walks a cursor over a whole or filtered
 * table, copying columns by name into a new DeviceInfo or GeofenceInfo per row.
 */
package com.teldatro.gpstracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    static String name = "gpsTrackerDb";
    static int version = 1;

    /**
     * There is no primary key or unique constraint, so inserting the same device_id twice leaves
     * two rows; deleteDevices is the way shown to clear them.
     */
    String createTableDeviceSql = "CREATE TABLE if not exists  `device`  (\n" +
            "\t`device_id`\tINTEGER,\n" +
            "\t`address`\tTEXT,\n" +
            "\t`altitude`\tTEXT,\n" +
            "\t`course`\tTEXT,\n" +
            "\t`latitude`\tTEXT,\n" +
            "\t`longitude`\tTEXT,\n" +
            "\t`other`\tTEXT,\n" +
            "\t`power`\tTEXT,\n" +
            "\t`protocol`\tTEXT,\n" +
            "\t`serverTime`\tTEXT,\n" +
            "\t`speed`\tTEXT,\n" +
            "\t`time`\tTEXT,\n" +
            "\t`timeMillisecond`\tTEXT,\n" +
            "\t`valid`\tTEXT,\n" +
            "\t`name`\tTEXT,\n" +
            "\t`timeout`\tTEXT,\n" +
            "\t`description`\tTEXT,\n" +
            "\t`plateNumber`\tTEXT\n" +
            ")";

    /**
     * SQLite assigns id on insert, and it is the key deleteGeoFence matches on.
     */
    String createTableGeofenceSql = "CREATE TABLE if not exists `geofence` (\n" +
            "\t`id`\tINTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "\t`latitude`\tTEXT,\n" +
            "\t`longitude`\tTEXT,\n" +
            "\t`deviceName`\tTEXT,\n" +
            "\t`name`\tTEXT\n" +
            ");";

    public DatabaseHelper(Context context) {
        super(context, name, null, version);
        // IF NOT EXISTS makes these calls no-ops after the first run, so a changed column list
        // here will not alter a table already on the device.
        getWritableDatabase().execSQL(createTableDeviceSql);
        getWritableDatabase().execSQL(createTableGeofenceSql);
    }

    /**
     * Left empty because the constructor creates the tables right after the helper opens the file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


    }

    public void insertDevice(ContentValues cv) {

        Log.i("insert", "device" + cv.getAsString("device_id"));
        // The row id returned by insert is discarded, so a failed insert is not reported to the
        // caller.
        getWritableDatabase().insert("device", "", cv);

    }

    public void insertGeoFence(ContentValues cv) {

        getWritableDatabase().insert("geofence", "", cv);
        Log.i("insert", "Geofence" + cv.getAsString("longitude") + ":" + cv.getAsString("latitude"));
    }

    public void deleteGeoFence(String id) {

        // A null id becomes the text "null" through String.valueOf, which matches no autoincrement
        // id, so nothing is deleted.
        getWritableDatabase().delete("geofence", "id=?", new String[]{String.valueOf(id)});
    }


    public ArrayList<GeofenceInfo> getGeofenceList() {
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them; an empty
        // table yields an empty list.
        String sql = "Select * from geofence";
        GeofenceInfo info;
        ArrayList<GeofenceInfo> list = new ArrayList<>();

        Cursor c = getWritableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            info = new GeofenceInfo();
            // getString on the INTEGER id column returns its decimal text, so 7 becomes "7".
            info.id = c.getString(c.getColumnIndex("id"));
            info.longitude = c.getString(c.getColumnIndex("longitude"));
            info.latitude = c.getString(c.getColumnIndex("latitude"));
            info.name = c.getString(c.getColumnIndex("name"));
            info.deviceName = c.getString(c.getColumnIndex("deviceName"));

            list.add(info);
        }
        c.close();

        return list;
    }

    public ArrayList<DeviceInfo> getDeviceList() {
        // This uses the same row mapping as getSearchDeviceList, without a filter; the id and
        // timeMillisecond fields of each DeviceInfo are not filled.
        String sql = "Select * from device";
        DeviceInfo info;
        ArrayList<DeviceInfo> list = new ArrayList<>();

        Cursor c = getWritableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            info = new DeviceInfo();
            info.device_id = c.getString(c.getColumnIndex("device_id"));
            info.name = c.getString(c.getColumnIndex("name"));
            info.time = c.getString(c.getColumnIndex("time"));
            info.speed = c.getString(c.getColumnIndex("speed"));
            info.address = c.getString(c.getColumnIndex("address"));
            info.altitude = c.getString(c.getColumnIndex("altitude"));
            info.course = c.getString(c.getColumnIndex("course"));
            info.description = c.getString(c.getColumnIndex("description"));
            info.latitude = c.getString(c.getColumnIndex("latitude"));
            info.longitude = c.getString(c.getColumnIndex("longitude"));
            info.other = c.getString(c.getColumnIndex("other"));
            info.plateNumber = c.getString(c.getColumnIndex("plateNumber"));
            info.serverTime = c.getString(c.getColumnIndex("serverTime"));
            info.timeout = c.getString(c.getColumnIndex("timeout"));
            info.valid = c.getString(c.getColumnIndex("valid"));
            info.power = c.getString(c.getColumnIndex("power"));
            info.protocol = c.getString(c.getColumnIndex("protocol"));

            list.add(info);
        }
        c.close();

        return list;
    }

    public ArrayList<DeviceInfo> getSearchDeviceList(String key) {
        // Matches the key anywhere in the device name or description
        String sql = "select * from device where name like ? or description like ?";
        // Wrapping the key in % gives a substring match: key "bus" matches name "School Bus 3"
        // because SQLite LIKE ignores ASCII case. An empty key matches every row whose name or
        // description is non-null, and % or _ inside the key act as wildcards.
        String pattern = "%" + key + "%";
        DeviceInfo info;
        ArrayList<DeviceInfo> list = new ArrayList<>();

        // The pattern is passed as a bound argument twice, once per placeholder, so quotes in the
        // key are not parsed as SQL.
        Cursor c = getWritableDatabase().rawQuery(sql, new String[]{pattern, pattern});
        while (c.moveToNext()) {
            info = new DeviceInfo();
            info.device_id = c.getString(c.getColumnIndex("device_id"));
            info.name = c.getString(c.getColumnIndex("name"));
            info.time = c.getString(c.getColumnIndex("time"));
            info.speed = c.getString(c.getColumnIndex("speed"));
            info.address = c.getString(c.getColumnIndex("address"));
            info.altitude = c.getString(c.getColumnIndex("altitude"));
            info.course = c.getString(c.getColumnIndex("course"));
            info.description = c.getString(c.getColumnIndex("description"));
            info.latitude = c.getString(c.getColumnIndex("latitude"));
            info.longitude = c.getString(c.getColumnIndex("longitude"));
            info.other = c.getString(c.getColumnIndex("other"));
            info.plateNumber = c.getString(c.getColumnIndex("plateNumber"));
            info.serverTime = c.getString(c.getColumnIndex("serverTime"));
            info.timeout = c.getString(c.getColumnIndex("timeout"));
            info.valid = c.getString(c.getColumnIndex("valid"));
            info.power = c.getString(c.getColumnIndex("power"));
            info.protocol = c.getString(c.getColumnIndex("protocol"));

            list.add(info);
        }
        c.close();

        return list;
    }

    public void deleteDevices() {
        // Clears every device row and leaves the geofence table untouched.
        String sql = "delete from device";
        getWritableDatabase().execSQL(sql);
    }

    /**
     * The method is empty and version stays at 1, so there is no migration step; schema changes
     * only reach a newly created database file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
