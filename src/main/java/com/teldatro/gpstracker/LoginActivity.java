/*
 * Signs a user of one fleet in against the tracking server and hands the device list to the map
 * screen. The fleet arrives as the "mode" extra. The ambulance fleet signs in at once with a fixed
 * account; the other fleets sign in from the two fields, and their credentials are stored for
 * later refreshes. The server's JSON array is parsed into DeviceInfo rows, which replace the
 * cached devices before MapsActivity starts with the list and a marker chosen by fleet. A launch
 * with a nonzero "notification" extra skips all of this and forwards its extras to the map.
 */
package com.teldatro.gpstracker;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
    /**
     * The fleet chosen on the home screen. onCreate needs it set unless the intent carries a
     * notification.
     */
    String mode;
    SharedPreferences preferences;
    EditText username, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From a geofence alert: the map opens on that device without a new sign-in
        if (getIntent().getIntExtra("notification", 0) != 0) {
            Intent intent = new Intent(this, MapsActivity.class);
            // Copies every extra, such as marker, list and deviceName, so the map gets what the
            // alert carried.
            intent.putExtras(getIntent());
            startActivity(intent);
            // Finishing keeps this screen, which never got a layout, out of the back stack.
            finish();
            // Returns before setContentView, so the view fields stay null on this path.
            return;
        }
        setContentView(R.layout.activity_login);
        // The shared "Settings" file. baseUrl is read from it and the credentials are written back
        // to it.
        preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        mode = getIntent().getStringExtra("mode");
        ((TextView) findViewById(R.id.fleet)).setText(mode);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        findViewById(R.id.signIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        // The ambulance account needs no typing, so the fields are hidden and the sign-in runs
        // straight from onCreate.
        if (mode.equals("ambulance")) {
            username.setVisibility(View.GONE);
            password.setVisibility(View.GONE);
            signIn();
        }
    }

    // Sends what MapsActivity.processLogin sends on each refresh
    public void signIn() {
        if (mode.equals("ambulance")) {
            // Uses salt117, the same salt as the public fleet. Nothing is stored because the
            // account is fixed.
            login("ambulance", GeneralUtil.md5(DataHolder.salt117 + "YOUR_AMBULANCE_PASSWORD"));
            return;
        }
        String user = username.getText().toString();
        String pass = password.getText().toString();
        // Stops here before any request or stored value, so a half-filled form leaves the saved
        // credentials unchanged.
        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Enter username and password", Toast.LENGTH_SHORT).show();
            return;
        }
        // processLogin reads these keys; government refreshes as personal
        String prefix = mode.equals("public") ? "" : mode.equals("government") ? "personal" : mode;
        // The key is the prefix plus "username" or "password": school writes "schoolusername", and
        // public writes plain "username". commit writes at once rather than in the background.
        preferences.edit().putString(prefix + "username", user).putString(prefix + "password", pass).commit();
        // Only the public fleet uses salt117; every other typed-in fleet hashes with salt202.
        String salt = mode.equals("public") ? DataHolder.salt117 : DataHolder.salt202;
        login(user, GeneralUtil.generatemd5(salt + pass));
    }

    public void login(String user, String passwordHash) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", user);
        params.put("password", passwordHash);
        // The call returns at once, and the reply arrives later in callback.
        new AQuery(this).ajax(preferences.getString("baseUrl", ""), params, JSONArray.class, new AjaxCallback<JSONArray>() {
            @Override
            public void callback(String url, JSONArray object, AjaxStatus status) {
                super.callback(url, object, status);
                // Null means no array could be read from the reply, which is reported as no
                // connection.
                if (object == null) {
                    Toast.makeText(LoginActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                } else if (object.toString().contains("Login failure")) {
                    Toast.makeText(LoginActivity.this, "Login failed", Toast.LENGTH_SHORT).show();
                } else if (object.length() == 0) {
                    Toast.makeText(LoginActivity.this, "No device found", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // A malformed element is only logged, which leaves the user on this screen
                        // without a message.
                        openMap(ParseUtility.parseDeviceList(object));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Each column is filled from the field of the same name; id is not stored.
     */
    public void openMap(ArrayList<DeviceInfo> list) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        // Clearing first keeps an earlier account's devices out of later database searches.
        databaseHelper.deleteDevices();
        for (DeviceInfo info : list) {
            ContentValues cv = new ContentValues();
            cv.put("device_id", info.device_id);
            cv.put("address", info.address);
            cv.put("altitude", info.altitude);
            cv.put("course", info.course);
            cv.put("latitude", info.latitude);
            cv.put("longitude", info.longitude);
            cv.put("other", info.other);
            cv.put("power", info.power);
            cv.put("protocol", info.protocol);
            cv.put("serverTime", info.serverTime);
            cv.put("speed", info.speed);
            cv.put("time", info.time);
            cv.put("timeMillisecond", info.timeMillisecond);
            cv.put("valid", info.valid);
            cv.put("name", info.name);
            cv.put("timeout", info.timeout);
            cv.put("description", info.description);
            cv.put("plateNumber", info.plateNumber);
            databaseHelper.insertDevice(cv);
        }
        databaseHelper.close();
        // The marker that processLogin compares for this fleet
        int marker = R.mipmap.privatevehicle;
        // Any fleet not named below, such as personal or government, keeps the private-vehicle
        // marker.
        if (mode.equals("ambulance")) {
            marker = R.mipmap.ambulance1;
        } else if (mode.equals("public")) {
            marker = R.mipmap.publicbus;
        } else if (mode.equals("school")) {
            marker = R.mipmap.school;
        } else if (mode.equals("kids")) {
            marker = R.mipmap.family;
        }
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra("marker", marker);
        // The list goes as a Serializable extra, so its elements must serialize.
        intent.putExtra("list", list);
        startActivity(intent);
    }
}
