/*
 * Checks two app helpers under Robolectric. GeneralUtil's MD5 text must be 32 lowercase hex
 * digits, and generatemd5 must agree with md5. ParseUtility must turn a JSON array of device
 * objects into DeviceInfo entries whose fields match the JSON keys one for one.
 */
package com.teldatro.gpstracker;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void md5IsThirtyTwoLowercaseHexDigitsLeadingZerosKept() {
        assertEquals("9e107d9d372bb6826bd81d3542a419d6",
                GeneralUtil.md5("The quick brown fox jumps over the lazy dog"));
        assertEquals(GeneralUtil.md5("168"), GeneralUtil.generatemd5("168"));
        // This digest begins with two zeros, so a conversion that drops leading zeros would give
        // 30 characters and fail here.
        assertEquals("006f52e9102a8d3be2fe5614f42ba989", GeneralUtil.md5("168"));
    }

    @Test
    public void parsesEachDeviceFromTheKeysOfItsFieldNames() throws Exception {
        // The second object carries only device_id and name, so the parse must not stop on the
        // missing keys.
        JSONArray array = new JSONArray("[{\"device_id\":\"7\",\"name\":\"Van\",\"latitude\":\"27.7\","
                + "\"longitude\":\"85.3\",\"course\":\"90\",\"speed\":\"12\",\"timeMillisecond\":\"1700000000\","
                + "\"timeout\":\"600\",\"description\":\"Route A\",\"plateNumber\":\"BA 1\"},"
                + "{\"device_id\":\"8\",\"name\":\"Bus\"}]");
        ArrayList<DeviceInfo> list = ParseUtility.parseDeviceList(array);
        assertEquals(2, list.size());
        DeviceInfo van = list.get(0);
        assertEquals("7", van.device_id);
        assertEquals("Van", van.name);
        assertEquals("27.7", van.latitude);
        assertEquals("85.3", van.longitude);
        assertEquals("90", van.course);
        assertEquals("12", van.speed);
        assertEquals("1700000000", van.timeMillisecond);
        assertEquals("600", van.timeout);
        assertEquals("Route A", van.description);
        assertEquals("BA 1", van.plateNumber);
        assertEquals("Bus", list.get(1).name);
    }
}
