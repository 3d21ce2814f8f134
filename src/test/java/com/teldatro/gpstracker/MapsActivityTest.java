package com.teldatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

// The map screen's jobs, from the ambulance sign-in (the fixed account) against the tracking server stand-in
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    MapsActivity maps;
    GoogleMap map;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // the app reads its clock from Robolectric's, which starts near 0: set it to the server's (real) time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    void openMap() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.layout1).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        openMap(shadowOf(login).getNextStartedActivity());
    }

    void openMap(Intent intent) throws Exception {
        maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> maps.updatedList != null);
        map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void mapShowsTheDevicesAndEachRefreshMovesThemAndHidesStaleOnes() throws Exception {
        openMap();
        assertEquals(R.mipmap.ambulance1, maps.markerImage);
        assertEquals(3, map.getMarkers().size());
        assertEquals(27.7172, marker("Ambulance 1").getPosition().latitude, 1e-9);
        assertEquals(View.VISIBLE, maps.welcomeImage.getVisibility());
        idleFor(3);
        assertEquals(View.GONE, maps.welcomeImage.getVisibility());
        idleFor(2);
        assertTrue(marker("Ambulance 1").isVisible());
        assertFalse("its fix is older than its timeout", marker("Ambulance 3").isVisible());

        TestSupport.report("101", 27.7200, 85.3300, 30);
        idleFor(15);
        TestSupport.idleUntil(() -> maps.updatedList.get(0).latitude.equals("27.72"));
        idleFor(25);
        assertEquals(27.72, marker("Ambulance 1").getPosition().latitude, 1e-9);
        assertEquals(85.33, marker("Ambulance 1").getPosition().longitude, 1e-9);
    }

    @Test
    public void deviceListCentresTheTappedDeviceAndBackHidesIt() throws Exception {
        openMap();
        maps.findViewById(R.id.menu).performClick();
        maps.showList.performClick();
        assertEquals(View.VISIBLE, maps.listView.getVisibility());
        shadowOf(maps.listView).populateItems();
        assertEquals(3, maps.listView.getCount());
        assertEquals("Ambulance 2", ((TextView) maps.listView.getChildAt(1).findViewById(R.id.deviceName)).getText());

        maps.listView.getChildAt(1).performClick();
        assertEquals(View.GONE, maps.listView.getVisibility());
        assertTrue(marker("Ambulance 2").isInfoWindowShown());
        assertEquals(marker("Ambulance 2").getPosition(), map.getCameraTarget());

        maps.searchView.performClick();
        assertEquals(View.VISIBLE, maps.listView.getVisibility());
        maps.onBackPressed();
        assertEquals(View.GONE, maps.listView.getVisibility());
        assertFalse(maps.isFinishing());
    }

    @Test
    public void searchListsMatchesFromTheDatabaseAndHidesOtherMarkers() throws Exception {
        openMap();
        maps.searchView.performClick();
        maps.searchView.setText("patan");
        TestSupport.idleUntil(() -> maps.listView.getCount() == 1);
        assertEquals("Ambulance 2", ((DeviceInfo) maps.listView.getAdapter().getItem(0)).name);
        assertTrue(marker("Ambulance 2").isVisible());
        assertFalse(marker("Ambulance 1").isVisible());
    }

    @Test
    public void mapTypeIsHybridOrNormal() throws Exception {
        openMap();
        maps.hybrid.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        maps.normal.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void addGeofenceStoresItWithItsDevicesAndDrawsIt() throws Exception {
        openMap();
        maps.addGeofenced.performClick();
        LatLng point = new LatLng(27.7055, 85.3185);
        map.clickMap(point);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Patan Hospital");
        dialog.findViewById(R.id.selectAll).performClick();
        dialog.findViewById(R.id.ok).performClick();

        GeofenceInfo geofence = new DatabaseHelper(maps).getGeofenceList().get(0);
        assertEquals("Patan Hospital", geofence.name);
        assertEquals("Ambulance 1Ambulance 2Ambulance 3", geofence.deviceName);
        assertEquals(point.latitude, Double.parseDouble(geofence.latitude), 1e-9);
        assertEquals(point, marker("Patan Hospital").getPosition());
        Circle circle = map.getCircles().get(0);
        assertEquals(point, circle.getCenter());
        assertEquals(100, circle.getRadius(), 0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void removeGeofenceDeletesItFromTheDatabaseAndTheMap() throws Exception {
        openMap();
        DatabaseHelper databaseHelper = new DatabaseHelper(maps);
        ContentValues cv = new ContentValues();
        cv.put("latitude", "27.7055");
        cv.put("longitude", "85.3185");
        cv.put("name", "Patan Hospital");
        cv.put("deviceName", "Ambulance 2");
        databaseHelper.insertGeoFence(cv);

        maps.deleteGeoFence.performClick();
        map.clickInfoWindow(marker("Delete: Patan Hospital"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(databaseHelper.getGeofenceList().isEmpty());
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    public void deviceInfoShowsItsDetailsAndDistance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(27.7172);
        here.setLongitude(85.3340);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        openMap();

        map.clickInfoWindow(marker("Ambulance 1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ambulance 1", ((TextView) dialog.findViewById(R.id.deviceId)).getText());
        assertEquals("40", ((TextView) dialog.findViewById(R.id.speed)).getText());
        assertEquals(maps.updatedList.get(0).time, ((TextView) dialog.findViewById(R.id.gpstime)).getText());
        assertEquals("Bir Hospital unit", ((TextView) dialog.findViewById(R.id.latitude)).getText());
        assertEquals("", ((TextView) dialog.findViewById(R.id.location)).getText().toString());
        assertEquals("0.98km away", ((TextView) dialog.findViewById(R.id.distance)).getText());
    }

    @Test
    public void aChosenDeviceNearAGeofenceAlertsAndTheAlertReopensTheMapOnIt() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.alert),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        openMap();
        ContentValues cv = new ContentValues();
        cv.put("latitude", "27.7055");
        cv.put("longitude", "85.3185");
        cv.put("name", "Patan Hospital");
        cv.put("deviceName", "Ambulance 2");
        new DatabaseHelper(maps).insertGeoFence(cv);

        idleFor(20);
        NotificationManager manager = (NotificationManager) maps.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ambulance 2 reached your Patan Hospital",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        openMap(shadowOf(login).getNextStartedActivity());
        assertEquals(marker("Ambulance 2").getPosition(), map.getCameraTarget());
        assertTrue(marker("Ambulance 2").isInfoWindowShown());
    }
}
