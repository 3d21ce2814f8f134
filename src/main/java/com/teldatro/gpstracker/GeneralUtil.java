/*
 * Static helpers that the screens share, none keeping state between calls. A password is hashed
 * into fixed-width hex before it goes to the server. A device is looked up by name in a parsed
 * list. The active network is checked. Coordinates become a readable place name through the
 * platform Geocoder.
 */
package com.teldatro.gpstracker;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class GeneralUtil {

    // MD5 of the text as 32 lowercase hex digits
    public static String md5(String text) {
        try {
            // The text is encoded as UTF-8, so the same password gives the same hash on every
            // device. Every Java platform must support both MD5 and UTF-8, so neither checked
            // exception is expected and each is rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 reads the 16 digest bytes as a non-negative number. %032x pads the result
            // back to 32 digits, so a digest starting with byte 0x0a keeps its leading '0'.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the same result as md5; LoginActivity calls both names.
     */
    public static String generatemd5(String text) {
        return md5(text);
    }

    // The named device of the list, null where there is no list or the device is not in it
    public static DeviceInfo findDevice(ArrayList<DeviceInfo> list, String name) {
        if (list != null) {
            for (DeviceInfo info : list) {
                // The first match wins when two devices share a name.
                if (info.name.equals(name)) {
                    return info;
                }
            }
        }
        return null;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Null means there is no default network. A network can also exist without being
        // connected, so both checks are needed.
        return info != null && info.isConnected();
    }

    // Place name of the point from the Geocoder, empty where it finds none
    public static String getLoctionName(Context context, double latitude, double longitude) {
        String name = "";
        try {
            // Asks for at most one address. An IOException, or an IllegalArgumentException for a
            // latitude outside -90..90 or a longitude outside -180..180, leaves the name empty.
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    // Joins every address line with ", ", so lines A and B give "A, B".
                    // getMaxAddressLineIndex is -1 when there are no lines, which skips the loop.
                    name = name + (i > 0 ? ", " : "") + address.getAddressLine(i);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return name;
    }
}
