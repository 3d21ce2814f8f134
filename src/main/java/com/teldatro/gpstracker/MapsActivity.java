/*
 * Shows a set of tracked devices on a Google map and polls a server every 20 seconds for their
 * latest positions. It animates moving markers toward each new fix and sounds an alert when a
 * device comes near a geofence the user saved. The device list comes from the launching Intent.
 * onMapReady builds one marker per device, then starts polling through processLogin and
 * intervalFetchDataFromServer. Each successful poll replaces updatedList, checks it against the
 * geofences stored through DatabaseHelper, and two seconds later moves, shows or hides markers
 * matched by title. Methods that touch the map rely on mMap and markerArrayList, which are set
 * only in onMapReady.
 */
package com.teldatro.gpstracker;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as the info-window click listener in onMapReady. A tapped window opens either a
 * geofence delete confirmation or a device detail dialog, depending on the marker's tag.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback,GoogleMap.OnInfoWindowClickListener {

    /**
     * Stays null until onMapReady runs, so any handler that calls into it assumes the map is
     * already loaded.
     */
    private GoogleMap mMap;
    CameraUpdate cameraUpdate;
    String deviceName="";
    TextView menu,addGeofenced,deleteGeoFence,showList;
    LinearLayout menuLayout,deviceListLayout;
    RadioButton hybrid,normal;
    EditText searchView;
    /**
     * Holds one marker per entry of list, in the same order, so a marker's index and its Integer
     * tag both point at list.get(index). Marker titles equal device names and are the key for
     * every lookup by name.
     */
    ArrayList<Marker> markerArrayList;
    ListView listView;
    SearchableAdapter adapter;
    Button saveGeofence;
    /**
     * The launching screen picks this drawable. It sets the marker icon and also selects the
     * credential set and salt in processLogin.
     */
    int markerImage;
    ImageView welcomeImage;
    SharedPreferences preferences;
    AQuery aQuery;
    /**
     * Pending geofences for the save button. It is created fresh each time the add-geofence menu
     * item is tapped.
     */
    ArrayList<GeofenceInfo> geofenceInfos;
    DatabaseHelper databaseHelper;
    /**
     * The handler and runnable pair drives the polling loop; onDestroy removes the runnable to
     * stop it.
     */
    Handler rHandler;
    Runnable rTicker;
    int i =0;
    /**
     * list is the fixed device list from the Intent, and listviewList backs the list view adapter.
     * updatedList holds the last parsed server response and stays null until the first successful
     * poll.
     */
    ArrayList<DeviceInfo>list,listviewList,updatedList;
    /**
     * Filled by getCheckedDeviceList with the labels of checked checkboxes; it is reset before
     * each collection.
     */
    ArrayList<String> deviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Falls back to the default marker icon when the caller passes no "marker" extra.
        markerImage = getIntent().getIntExtra("marker",R.mipmap.ic_marker);
        preferences = getSharedPreferences("Settings",MODE_PRIVATE);
        aQuery = new AQuery(this);
        databaseHelper = new DatabaseHelper(this);
        adapter = new SearchableAdapter(this, listviewList);
            welcomeImage = findViewById(R.id.welcomeImage);
            Log.i("imageUrl","imageUrl"+DataHolder.imagePre+preferences.getString("imageUrl",""));
            // The image URL is DataHolder.imagePre plus the saved path. The two true flags are
            // AQuery's memory and file cache switches.
            aQuery.id(welcomeImage).image(DataHolder.imagePre+preferences.getString("imageUrl",""), true, true);

            // The splash image is hidden after 3 seconds whether or not the download has finished.
            welcomeImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    welcomeImage.setVisibility(View.GONE);
                }
            },3000);

        // deviceName is read only when launched with a non-zero "notification" extra, which Notify
        // sets to 10. Otherwise it stays "", no marker title matches, and onMapReady focuses the
        // first marker.
        if (getIntent().getIntExtra("notification",0)!=0){
            deviceName = getIntent().getStringExtra("deviceName");
        }
        // The caller must supply the "list" extra, because addAll below dereferences it.
        list  = (ArrayList<DeviceInfo>) getIntent().getSerializableExtra("list");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The map loads asynchronously, so mMap and markerArrayList stay null until onMapReady is
        // called.
        mapFragment.getMapAsync(this);

        listviewList = new ArrayList<>();
        listviewList.addAll(list);

        menuLayout = findViewById(R.id.menu_layout);
        menu = findViewById(R.id.menu);
        // Toggles the menu; closing it also hides the device list.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuLayout.getVisibility() == View.GONE) {
                    menuLayout.setVisibility(View.VISIBLE);
                } else {
                    menuLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                }
            }
        });
        menuLayout.setVisibility(View.GONE);

        searchView = findViewById(R.id.etsearch);
        search();

        hybrid = findViewById(R.id.hybrid);
        normal = findViewById(R.id.normal);

        showList = findViewById(R.id.showList);
        listView = findViewById(R.id.listview);

        // Rebuilds the list before showing it, so only devices that currently have a marker
        // appear.
        showList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listView.getVisibility()==View.GONE) {
                    refreshDeviceList();
                    listView.setVisibility(View.VISIBLE);
                    showList.setText("Hide List");
                }else {
                    listView.setVisibility(View.GONE);
                    showList.setText("Show List");
                }
            }
        });

        addGeofenced = findViewById(R.id.addGeoFence);
        // Enters add-geofence mode. It draws every stored geofence, then replaces the map click
        // listener so each later map tap opens the naming dialog. That listener stays until the
        // dialog's OK button or the save button installs the default one again.
        addGeofenced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);

                geofenceInfos = new ArrayList<>();
                Toast.makeText(MapsActivity.this,"Point your Geofence location",Toast.LENGTH_LONG).show();

                ArrayList<GeofenceInfo>geoList = databaseHelper.getGeofenceList();
                for (int i=0;i<geoList.size();i++){
                    Log.i("points","marker");
                    // Coordinates are stored as strings and parsed back here, so a malformed value
                    // throws NumberFormatException.
                    LatLng marker = new LatLng(Double.parseDouble(geoList.get(i).latitude),Double.parseDouble(geoList.get(i).longitude));
                    Marker m =mMap.addMarker(new MarkerOptions()
                            .title(geoList.get(i).name)
                            .position(marker)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.geofence_icon)));
                    // The tag format is "<id>,delete". onInfoWindowClick uses the "delete"
                    // substring to tell these markers from device markers, and
                    // showConfirmationDialog splits on the comma to get the id.
                    m.setTag(geoList.get(i).id+","+"delete");
                    // Google Maps shows one info window at a time, so only the last geofence's
                    // window stays open.
                    m.showInfoWindow();

                    // Radius is in metres. The fill colour is ARGB with alpha 0x33, which draws a
                    // translucent dark blue disc.
                    mMap.addCircle(new CircleOptions()
                            .radius(100)
                            .center(marker)
                            .strokeWidth(2)
                            .strokeColor(Color.BLUE)
                            .fillColor(Color.parseColor("#33000088")));

                }

                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        showAddNameDialog(latLng);
                    }
                });
            }
        });

        deleteGeoFence = findViewById(R.id.removeGeoFence);
        // Delete mode draws the same geofence markers with a "Delete: " title prefix. Tapping a
        // window then leads to showConfirmationDialog through the shared "delete" tag.
        deleteGeoFence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                ArrayList<GeofenceInfo>geoList = databaseHelper.getGeofenceList();
                for (int i=0;i<geoList.size();i++){
                    Log.i("points","marker");
                    LatLng marker = new LatLng(Double.parseDouble(geoList.get(i).latitude),Double.parseDouble(geoList.get(i).longitude));
                    Marker m =mMap.addMarker(new MarkerOptions()
                            .title("Delete: "+geoList.get(i).name)
                            .position(marker)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.geofence_icon)));
                    m.setTag(geoList.get(i).id+","+"delete");
                    m.showInfoWindow();

                    mMap.addCircle(new CircleOptions()
                            .radius(100)
                            .center(marker)
                            .strokeWidth(2)
                            .strokeColor(Color.BLUE)
                            .fillColor(Color.parseColor("#33000088")));
                }
            }
        });

        saveGeofence = findViewById(R.id.saveGeofence);
        // Puts back the default map click behaviour, hides the button, and writes each pending
        // geofence. geofenceInfos is created only by the add-geofence handler, so that handler
        // must have run first.
        saveGeofence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        menuLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        showList.setText("Show List");
                    }
                });
                    saveGeofence.setVisibility(View.GONE);
                    for (int i=0;i<geofenceInfos.size();i++){
                        ContentValues cv= new ContentValues();
                        cv.put("latitude",geofenceInfos.get(i).latitude);
                        cv.put("longitude",geofenceInfos.get(i).longitude);
                        cv.put("name",geofenceInfos.get(i).name);
                        databaseHelper.insertGeoFence(cv);
                    }
                Toast.makeText(MapsActivity.this,"Geofence saved",Toast.LENGTH_LONG).show();
            }
        });

        // Both radio buttons switch the map type directly and need mMap to be ready.
        hybrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        });

        normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });

    }

    /**
     * Tapping the search field opens the device list, and each keystroke filters it.
     */
    private void search() {
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshDeviceList();
                listView.setVisibility(View.VISIBLE);
                showList.setText("Hide List");

            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("Text [" + s + "]");
                // Reads the adapter field on every change. After refreshDeviceList replaces the
                // adapter, typing filters the new one.
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Keeps each device from list whose name matches a marker title, checking every device against
     * every marker. With list [A, B] and markers titled A and B, both are listed. A device is
     * added once per matching marker. This needs markerArrayList, so it only works after
     * onMapReady.
     */
    public void refreshDeviceList(){
        listviewList = new ArrayList<>();
        for (int i=0;i<list.size();i++){
            for (int j=0;j<markerArrayList.size();j++) {
                if (markerArrayList.get(j).getTitle().equals(list.get(i).name)) {
                    listviewList.add(list.get(i));
                }
            }
        }
        // A new adapter is built on each refresh instead of notifying the old one.
        adapter = new SearchableAdapter(this, listviewList);
        listView.setAdapter(adapter);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Created here rather than in onCreate, because markers can only be added once the map
        // exists.
        markerArrayList = new ArrayList<Marker>();

        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Asks for fine location with request code 101 only when neither fine nor coarse is
        // granted. The my-location layer is then turned on from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION
            }, 101);
        }else {
            mMap.setMyLocationEnabled(true);
        }

        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        // The server's course string becomes the marker rotation in degrees. Tag i links the
        // marker back to list.get(i) for onInfoWindowClick.
        for (int i=0;i<list.size();i++){
            DeviceInfo info = list.get(i);
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(info. latitude),Double.parseDouble(info.longitude)))
                    .title(info.name)
                    .icon(BitmapDescriptorFactory.fromResource(markerImage))
                    .rotation(Float.parseFloat(info.course)));
            marker.setTag(i);
            markerArrayList.add(marker);
        }

        if (deviceName==null && !deviceName.equals("")){}

        // getMarkerPosition returns 0 when no title matches, so the camera centres on the first
        // device at zoom 14. An empty list makes get(0) throw, so at least one device is required.
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(markerArrayList.get(getMarkerPosition(deviceName)).getPosition(), 14);
        markerArrayList.get(getMarkerPosition(deviceName)).showInfoWindow();
        mMap.animateCamera(cameraUpdate);

        mMap.setOnInfoWindowClickListener(this);

        // Default tap behaviour: closes the menu and the list. The geofence flows replace this
        // listener for a while and then install it again.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                menuLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                showList.setText("Show List");
            }
        });

        processLogin();
        intervalFetchDataFromServer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] grantedPermissions, @NonNull int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, grantedPermissions, grantResult);
        // Checks only the first result, which matches the single permission requested in
        // onMapReady.
        if (grantResult.length > 0 && grantResult[0]==PackageManager.PERMISSION_GRANTED){
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Markers without a tag, such as those added by showAddNameDialog, ignore taps.
        if (marker.getTag()!=null) {

            if (marker.getTag().toString().contains("delete")) {
                showConfirmationDialog(marker);
            }else {

                final Dialog dialog = new Dialog(this);
                View view = LayoutInflater.from(this).inflate(R.layout.marker_dialog_layout, null);
                TextView deviceName = view.findViewById(R.id.deviceId);
                TextView speed = view.findViewById(R.id.speed);
                TextView gpsTime = view.findViewById(R.id.gpstime);
                TextView description = view.findViewById(R.id.latitude);
                TextView location = view.findViewById(R.id.location);
                TextView distance = view.findViewById(R.id.distance);

                // Non-delete tags are the Integer indexes set in onMapReady, so this cast and
                // list.get(id) line up.
                int id = (Integer) marker.getTag();

                DeviceInfo info = list.get(id);
                // Prefers speed and time from the latest poll and falls back to the values the
                // activity was launched with.
                DeviceInfo updated = GeneralUtil.findDevice(updatedList, info.name);
                String speedVal;
                if (updated!=null && updated.speed!=null) {
                    speedVal = updated.speed;
                }else {
                    speedVal = info.speed;
                }
                deviceName.setText(info.name);
                speed.setText(speedVal);
                gpsTime.setText(updated != null ? updated.time : info.time);
                Log.i("desc", "descriptionval:" + info.description);
                description.setText(info.description);
                // getMyLocation returns null when the my-location layer is off or has no fix. The
                // resulting exception is caught and shown as an "Enable Location" toast, and the
                // distance field stays empty.
                try {
                    LatLng start = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
                    LatLng end = new LatLng(Double.parseDouble(info.latitude), Double.parseDouble(info.longitude));
                    // Keeps at most two fraction digits, so 3.14159 is shown as "3.14km away".
                    DecimalFormat df= new DecimalFormat();
                    df.setMaximumFractionDigits(2);
                    distance.setText(df.format(CalculationByDistance( start ,end ) )+"km away");
                }catch (Exception e){
                    Toast.makeText(this,"Enable Location",Toast.LENGTH_LONG).show();
                }
                location.setText(GeneralUtil.getLoctionName(this,Double.parseDouble(info. latitude),Double.parseDouble(info.longitude)));
                dialog.setTitle("Information");
                dialog.setContentView(view);
                dialog.setCancelable(true);
                dialog.show();
            }
        }
    }

    /**
     * Interpolates between two coordinates for the marker animation.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Takes the short way across the antimeridian. From 170 to -170 the raw delta of
                // -340 becomes +20, so at fraction 0.5 the longitude is 180. Google Maps' LatLng
                // wraps longitudes outside -180..180 back into range.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Slides a marker linearly from its current spot to the destination over 20 seconds, about one
     * polling interval. It also turns the marker from its current rotation to the destination's
     * bearing. A null marker is ignored.
     */
    public static void animateMarker(Location destination, Marker marker) {
        if (marker != null) {
        final LatLng startPosition = marker.getPosition();
        final LatLng endPosition = new LatLng(destination.getLatitude(), destination.getLongitude());
        final float startRotation = marker.getRotation();
        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

        ValueAnimator valueAnimator =
                 ValueAnimator.ofFloat(0,1);
        valueAnimator.setDuration(20000);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float v = animation.getAnimatedFraction();
                    LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                    marker.setPosition(newPosition);
                    // Any exception thrown during a frame is swallowed, so a failed frame is
                    // skipped without stopping the animation.
                    marker.setRotation(computeRotation(v, startRotation, destination.getBearing()));
                }catch (Exception ignore){}
            }
        });

        valueAnimator.start();
        }
    }

    /**
     * Turns by the shorter arc. With start 350 and end 10, (10 - 350 + 360) % 360 = 20, so the
     * marker turns +20; at fraction 0.5 the result is 360 % 360 = 0. With start 10 and end 350 the
     * arc is 340, which is over 180, so it turns -20 instead.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start;
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1;
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        // Adding 360 before the modulo keeps negative interim angles in 0..360 for inputs in that
        // range.
        return (result + 360) % 360;
    }

    /**
     * Starts a self-rescheduling poll. Each tick fetches at once and re-posts itself 20 seconds
     * after the tick began, by uptime.
     */
    public void intervalFetchDataFromServer() {
        rHandler = new Handler();
        rTicker = new Runnable() {
            public void run() {
                // The next run time is taken before processLogin runs, so the request does not
                // shift the schedule.
                long next = SystemClock.uptimeMillis() + 20000;
                i = i + 1;
                if (i>=10){
                    i = 0;
                }
                processLogin();
                rHandler.postAtTime(rTicker, next);
            }
        };
        // The first tick runs synchronously here instead of waiting 20 seconds.
        rTicker.run();
    }

    @Override
    protected void onDestroy() {
        if (rHandler != null) {
            // Removes the pending tick so no poll runs after the activity is destroyed.
            rHandler.removeCallbacks(rTicker);
        }
        super.onDestroy();
    }

    /**
     * Builds login parameters from the marker category and posts them to the saved base URL. A
     * successful reply refreshes updatedList, runs the geofence check and, after a delay, updates
     * the markers.
     */
    public void processLogin() {
        Map<String, Object> params = new HashMap<String, Object>();
        String salt ;
            // Public bus uses salt117 and every other category uses salt202. The ambulance branch
            // always uses salt117 with a fixed username.
            if (markerImage == R.mipmap.publicbus){
                salt = DataHolder.salt117;
            }else {
                salt = DataHolder.salt202;
            }
        if (markerImage == R.mipmap.ambulance1){
            params.put("username", "ambulance");
            params.put("password", GeneralUtil.md5(DataHolder.salt117+"YOUR_AMBULANCE_PASSWORD"));
        } else if (markerImage == R.mipmap.school){
            // Each category reads its own username and password keys from the "Settings"
            // preferences and sends an MD5 of salt plus password. An icon that matches no branch
            // sends empty params.
            params.put("username", preferences.getString("schoolusername",""));
            params.put("password", GeneralUtil.generatemd5(salt + preferences.getString("schoolpassword","")));
        } else if (markerImage == R.mipmap.privatevehicle){
            params.put("username", preferences.getString("personalusername",""));
            params.put("password", GeneralUtil.generatemd5(salt + preferences.getString("personalpassword","")));
        } else if (markerImage == R.mipmap.family){
            params.put("username", preferences.getString("kidsusername",""));
            params.put("password", GeneralUtil.generatemd5(salt + preferences.getString("kidspassword","")));
        }else if (markerImage == R.mipmap.publicbus){
            params.put("username", preferences.getString("username",""));
            params.put("password", GeneralUtil.generatemd5(salt + preferences.getString("password","")));
        }
        Log.i("url","responeUrl"+preferences.getString("baseUrl",""));
        // Skips the request and shows a toast when there is no network, so markers keep their last
        // state.
        if (GeneralUtil.isNetworkAvailable(MapsActivity.this)) {
            aQuery.ajax(preferences.getString("baseUrl", ""), params, JSONArray.class, new AjaxCallback<JSONArray>() {
                @Override
                public void callback(String url, JSONArray object, AjaxStatus status) {
                    super.callback(url, object, status);
                    Log.i("respone", "response:" + object);
                    // A null reply, or one whose text contains "Login failure" anywhere, is
                    // ignored and the previous updatedList is kept.
                    if (object != null && !object.toString().contains("Login failure")) {
                        Log.i("respone", "response:" + object);
                        try {
                            updatedList = ParseUtility.parseDeviceList(object);
                            // Geofence alerts use the new positions immediately, before the
                            // markers move.
                            checkGeofenceVehicle();
                            // Marker updates run two seconds after parsing, on a new main-thread
                            // Handler.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < markerArrayList.size(); i++) {
                                        // Devices are matched to markers by title. Markers with no
                                        // matching device in the reply are left unchanged.
                                        DeviceInfo updated = GeneralUtil.findDevice(updatedList, markerArrayList.get(i).getTitle());
                                        if (updated == null) {
                                            continue;
                                        }
                                        Location destinationLocation = new Location("dummyProvider");
                                        destinationLocation.setLatitude(Double.parseDouble(updated.latitude));
                                        destinationLocation.setLongitude(Double.parseDouble(updated.longitude));
                                        destinationLocation.setBearing(Float.parseFloat(updated.course));
                                        Log.i("loc", "size:" + list.size() + "  " + markerArrayList.size());
                                        // Both values are treated as seconds and scaled to
                                        // milliseconds. With a timeout of 600, a fix less than 10
                                        // minutes old keeps the marker visible, and an older one
                                        // hides it.
                                        long updateTime = Long.parseLong(updated.timeMillisecond) * 1000;
                                        long timeout = Long.parseLong(updated.timeout) * 1000;
                                        if (System.currentTimeMillis() - updateTime < timeout) {
                                            markerArrayList.get(i).setVisible(true);
                                            // Only devices whose speed string is not exactly "0"
                                            // are animated. Stopped devices stay visible at their
                                            // old spot.
                                            if (!updated.speed.equals("0")) {
                                                Log.i("Name:", "markerlistName:" + markerArrayList.get(i).getTitle() + "::" + updated.name);
                                                animateMarker(destinationLocation, markerArrayList.get(i));
                                            }
                                        } else {
                                            markerArrayList.get(i).setVisible(false);
                                        }
                                    }
                                }
                            }, 2000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else {
            Toast.makeText(MapsActivity.this,"No internet connection",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Focuses the named device at zoom 14 and shows it even if a search or timeout had hidden it.
     * An unknown name falls back to the first marker.
     */
    public void showMarkerInfoWindow(String markerName){
              menuLayout.setVisibility(View.GONE);
              listView.setVisibility(View.GONE);
              Marker marker=markerArrayList.get(getMarkerPosition(markerName));
               marker.setVisible(true);
                marker.showInfoWindow();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 14);
                mMap.animateCamera(cameraUpdate);
            }

    @Override
    public void onBackPressed() {
        // Back closes the device list first and leaves the activity only when the list is already
        // hidden.
        if (listView.getVisibility()==View.VISIBLE){
            listView.setVisibility(View.GONE);
            showList.setText("Show list");
        }else {
            super.onBackPressed();
        }
    }

    // Haversine great-circle distance in kilometres
    public double CalculationByDistance(LatLng StartP,LatLng EndP) {

        // Mean Earth radius in kilometres, so the result is in kilometres.
        int Radius = 6371;
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians. For points one degree of latitude apart, a is about
        // 7.615e-5, c is about 0.017453, and the result is about 111.19 km.
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = Radius * c;
        // The "####" pattern rounds to a whole number. These rounded values only go to the log;
        // the method returns the unrounded distance.
        DecimalFormat newFormat = new DecimalFormat("####");
        int kmInDec =  Integer.valueOf(newFormat.format(valueResult));
        double meter = valueResult % 1000;
        int meterInDec= Integer.valueOf(newFormat.format(meter));
        Log.i("Radius Value",""+valueResult+"   KM  "+kmInDec+" Meter   "+meterInDec);

        return Radius * c;
    }

    /**
     * Replaces the list contents with devices the database matches for query and notifies the
     * current adapter. It then hides every marker whose title is not among the results.
     */
    public void searchResult(String query){
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        listviewList.clear();
        ArrayList<DeviceInfo>searchList = databaseHelper.getSearchDeviceList(query);
        listviewList.addAll(searchList);
        adapter.notifyDataSetChanged();

        for (int j=0;j<markerArrayList.size();j++){
            markerArrayList.get(j).setVisible(true);
            boolean isMarkerAvailable = false;
            for (int i=0;i<searchList.size();i++) {
                DeviceInfo info = searchList.get(i);
                if (markerArrayList.get(j).getTitle().equals(info.name)){
                    isMarkerAvailable = true;
                }
            }
            markerArrayList.get(j).setVisible(isMarkerAvailable);
        }
    }

    /**
     * Opens a dialog with a name field and one checkbox per device. OK stores the tapped point as
     * a geofence together with the checked device names, draws it, and ends add mode.
     */
    public void showAddNameDialog(final LatLng latLng){
        final Dialog dialog = new Dialog(this,android.R.style.Theme_DeviceDefault_Dialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.get_name_dialog_layout,null);
        final EditText geofenceName = dialogView.findViewById(R.id.name);
        final CheckBox selectAll = dialogView.findViewById(R.id.selectAll);
        deviceListLayout = dialogView.findViewById(R.id.deviceListLayout);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks or unchecks every checkbox under the layout, including nested ones.
                setcheckboxSelectDiselect(deviceListLayout,selectAll.isChecked());
            }
        });
        dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    GeofenceInfo info = new GeofenceInfo();
                    info.latitude = ""+latLng.latitude;
                    info.longitude = ""+latLng.longitude;
                    info.name = geofenceName.getText().toString();

                    // Reset before collecting, so names checked in an earlier dialog do not carry
                    // over.
                    deviceList = new ArrayList<>();
                    getCheckedDeviceList(deviceListLayout);
                    String deviceListCollection = "";
                    for (int i=0;i<deviceList.size();i++){
                        Log.i("device","test:SelectedDevice:"+deviceList.get(i).toString());
                        // Joins names with a newline after each one. Checking A and B gives
                        // "A\nB\n", which checkGeofenceVehicle splits back into [A, B] because
                        // split drops trailing empty strings.
                        deviceListCollection = deviceListCollection + deviceList.get(i).toString() + "\n";
                    }
                    info.deviceName = deviceListCollection;
                    Log.i("devicelistsize","devicelistsize:"+deviceList.size()+info.deviceName);

                    ContentValues cv= new ContentValues();
                    cv.put("latitude",info.latitude);
                    cv.put("longitude",info.longitude);
                    cv.put("name",info.name);
                    cv.put("deviceName",info.deviceName);
                    databaseHelper.insertGeoFence(cv);

                // The second title call replaces "Geofence" with the user's name. The marker gets
                // no tag, so tapping its info window does nothing.
                mMap.addMarker(new MarkerOptions().title("Geofence")
                        .position(latLng)
                        .title(info.name));
                mMap.addCircle(new CircleOptions()
                        .radius(100)
                        .center(latLng)
                        .strokeWidth(2)
                        .strokeColor(Color.BLUE)
                        .fillColor(Color.parseColor("#33000088")));
                // Puts back the default map click listener, so further taps no longer create
                // geofences.
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        menuLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        showList.setText("Show List");
                    }
                });
                saveGeofence.setVisibility(View.GONE);
                Toast.makeText(MapsActivity.this,"Geofence saved",Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });

        // Rebuilt each time the dialog opens. Each checkbox label is a device name and is stored
        // verbatim as the match key.
        deviceListLayout.removeAllViews();
        for (int i=0;i<list.size();i++){
            View child = LayoutInflater.from(this).inflate(R.layout.list_check_item_layout,null);
            CheckBox checkBox = child.findViewById(R.id.value);
            checkBox.setText(list.get(i).name);
            deviceListLayout.addView(child);
        }

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * On OK, deletes the database row whose id is the part of the marker tag before the comma,
     * then removes the marker from the map.
     */
    public void showConfirmationDialog(final Marker marker){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Delete Mark!!");
        dialog.setMessage("Are you sure?");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                databaseHelper.deleteGeoFence(marker.getTag().toString().split(",")[0]);
                marker.remove();
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.show();
    }

    /**
     * Returning null from both methods makes Google Maps fall back to its default info window.
     */
    public void setCustomInfoWindow(){
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    /**
     * Returns the distance in metres from Location.distanceTo, which is the unit the 200 threshold
     * in checkGeofenceVehicle assumes.
     */
    public float findDistance(LatLng source,LatLng destination){
        Location loc1 = new Location("");
        loc1.setLatitude(source.latitude);
        loc1.setLongitude(source.longitude);

        Location loc2 = new Location("");
        loc2.setLatitude(destination.latitude);
        loc2.setLongitude(destination.longitude);
        return loc1.distanceTo(loc2);
    }

    /**
     * Compares every device in the latest poll against every stored geofence. A device within 200
     * m of a geofence that lists its name triggers a sound and a notification, unless it is the
     * device this screen was opened for. The check runs on each successful poll, so a device that
     * stays inside alerts on every poll.
     */
    public void checkGeofenceVehicle(){
        ArrayList<GeofenceInfo>geoList = databaseHelper.getGeofenceList();

        for (int i=0;i<updatedList.size();i++) {
            DeviceInfo info = updatedList.get(i);
            for (int j=0;j<geoList.size();j++) {
                GeofenceInfo infoDest = geoList.get(j);
                LatLng source = new LatLng(Double.parseDouble(info.latitude), Double.parseDouble(info.longitude));
                LatLng destination = new LatLng(Double.parseDouble(infoDest.latitude), Double.parseDouble(infoDest.longitude));

                if (findDistance(source,destination)<200) {
                    // Geofence device names are newline-joined by showAddNameDialog, so splitting
                    // on "\n" recovers the exact names to compare.
                    if (Arrays.asList(infoDest.deviceName.split("\n")).contains(info.name) && !info.name.equals(deviceName)) {
                        playVoiceFromRaw();
                        Notify(this,"GPS Nepal",info.name+" reached your " +infoDest.name, info.name,
                                infoDest.latitude,infoDest.longitude);

                    }
                }
            }
        }
    }

    public void playVoiceFromRaw(){
        // Creates a new player per alert and frees it in the completion callback once playback
        // ends.
        MediaPlayer mp= MediaPlayer.create(this, R.raw.alert);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        mp.start();
    }

    /**
     * Posts a notification that reopens the app at the login screen. It carries the same extra
     * keys that onCreate reads, with "notification" set to 10 so the tapped device is focused.
     */
    private void Notify(Context context, String title, String content,String deviceName,
                        String latitude, String longitude) {
        NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.i("latlang","latlang:"+latitude+"::"+longitude);
        Intent notificationIntent = new Intent(context, LoginActivity.class);
        notificationIntent.putExtra("marker",markerImage);
        notificationIntent.putExtra("list",list);
        notificationIntent.putExtra("deviceName",deviceName);
        notificationIntent.putExtra("notification",10);
        // CLEAR_TASK together with NEW_TASK replaces the whole existing task when the notification
        // is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras always
        // reflect the latest alert.
        PendingIntent pendingIntent =PendingIntent.getActivity(context,0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder  builder=new NotificationCompat.Builder(context);
        Notification notification=builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("ticker")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .build();
        // The fixed id 1 means each alert replaces the previous notification instead of stacking.
        notificationManager.notify(1,notification);
    }

    /**
     * Walks the view tree depth-first. Nested groups are descended into and every CheckBox found
     * is set to check.
     */
    public void setcheckboxSelectDiselect(ViewGroup viewGroup,boolean check){
        int count = viewGroup.getChildCount();
        for (int i=0;i<count;i++){
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup){
                setcheckboxSelectDiselect((ViewGroup) view,check);
            }else if (view instanceof CheckBox){
                CheckBox cb = (CheckBox)view;
                cb.setChecked(check);
            }
        }
    }

    /**
     * Walks the same tree in the same order and appends each checked label to deviceList. The
     * caller must reset deviceList first.
     */
    public void getCheckedDeviceList(ViewGroup viewGroup){
        int count = viewGroup.getChildCount();
        for (int i=0;i<count;i++){
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup){
                getCheckedDeviceList((ViewGroup) view);
            }else if (view instanceof CheckBox){
                CheckBox cb = (CheckBox)view;
                if (cb.isChecked()) {
                    Log.i("deviceName", "devicename:" + cb.getText().toString());
                    deviceList.add(cb.getText().toString());
                }
            }
        }
    }

    /**
     * Returns the index of the first marker whose title equals deviceName, or 0 when none does. An
     * unknown name therefore cannot be told apart from the first marker.
     */
    public int getMarkerPosition(String deviceName){
        int markerPosition = 0;
        for (int i=0;i<markerArrayList.size();i++){
            if (markerArrayList.get(i).getTitle().equals(deviceName)){
                markerPosition = i;
                break;
            }
        }
        return markerPosition;
    }
}
