/*
 * Exercises the map screen end to end. Each test signs in through the real home and login screens,
 * opens MapsActivity on the intent they produce, and waits until updatedList is set. Robolectric's
 * main looper is paused, so time moves only when a test idles it. idleFor steps the clock so that
 * the periodic refresh, the welcome-image hiding and the geofence alerts run. Helpers write
 * geofences straight to the database, capture the alert's media players and find markers by title.
 * The last test repeats the refresh, alert and list checks on MapsActivity1.
 */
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
import android.content.pm.PackageManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The map screen's jobs, from the ambulance sign-in (the fixed account; the older map's from the school's) against the
// tracking server stand-in
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Kept so a test can drive the lifecycle, for example to destroy the screen and check that the
     * refresh stops.
     */
    ActivityController<MapsActivity> controller;
    MapsActivity maps;
    /**
     * Read after openMap; the tests query markers, circles, camera and map type through it.
     */
    GoogleMap map;

    @Before
    public void setUp() throws Exception {
        // Every test needs the server, because the sign-in and each refresh talk to it.
        TestSupport.startServer();
        // the app reads its clock from Robolectric's, which starts near 0: set it to the server's (real) time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    // The map's intent from a sign-in at the home screen's choice (the ambulance signs in by itself)
    static Intent signIn(int choice, String username, String password) throws Exception {
        LoginActivity login = LoginActivityTest.openLogin(choice);
        // A null username skips typing, for the ambulance choice that signs in from onCreate.
        if (username != null) {
            LoginActivityTest.signIn(login, username, password);
        }
        TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    void openMap() throws Exception {
        // layout1 is the ambulance choice, so this opens the fixed account's map.
        openMap(signIn(R.id.layout1, null, null));
    }

    void openMap(Intent intent) throws Exception {
        // setup brings the screen to the resumed state.
        controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        maps = controller.get();
        // A set updatedList is what the tests take as the first refresh having arrived.
        TestSupport.idleUntil(() -> maps.updatedList != null);
        map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static void insertGeofence(String name, String latitude, String longitude, String deviceName) {
        ContentValues cv = new ContentValues();
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("name", name);
        cv.put("deviceName", deviceName);
        // Bypasses the add dialog. A single device name is enough here; the dialog stores several,
        // each followed by a newline.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertGeoFence(cv);
    }

    // The alert sound's players, each as it is created
    static List<ShadowMediaPlayer> alertPlayers() {
        // Registers the alert sound's resource URI as 500 ms of media with no preparation delay.
        // Without it the shadow player cannot prepare the sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.alert),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is static on ShadowMediaPlayer, so it catches the players any code in this
        // test creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    static void assertPlayedAndReleased(List<ShadowMediaPlayer> players) {
        // One second is longer than the 500 ms sound, so a finished play has reached release by
        // then.
        idleFor(1);
        // An empty list means no sound was made, so the check fails instead of passing with
        // nothing to check.
        assertFalse(players.isEmpty());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    static void idleFor(int seconds) {
        // Runs every main-looper task due within the span and moves the clock along with them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            // Titles are taken as unique, and the first match is returned.
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        // The failure names the missing title instead of leaving a null for a later line to trip
        // on.
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void mapShowsTheDevicesAndEachRefreshMovesThemAndHidesStaleOnes() throws Exception {
        openMap();
        assertEquals(R.mipmap.ambulance1, maps.markerImage);
        // One marker per device of the account, with no geofences yet.
        assertEquals(3, map.getMarkers().size());
        assertEquals(27.7172, marker("Ambulance 1").getPosition().latitude, 1e-9);
        assertEquals(View.VISIBLE, maps.welcomeImage.getVisibility());
        // The welcome image hides within the first 3 seconds; 2 more seconds let a refresh settle
        // each marker's visibility.
        idleFor(3);
        assertEquals(View.GONE, maps.welcomeImage.getVisibility());
        idleFor(2);
        assertTrue(marker("Ambulance 1").isVisible());
        assertFalse("its fix is older than its timeout", marker("Ambulance 3").isVisible());

        // Moves device 101 on the server. The map sees the move only on a later refresh.
        TestSupport.report("101", 27.7200, 85.3300, 30);
        // a running animation moves Robolectric's clock on by itself: step it until a refresh brings the report
        TestSupport.idleUntil(() -> {
            idleFor(1);
            return maps.updatedList.get(0).latitude.equals("27.72");
        });
        // Another 25 seconds let the marker finish moving to the new point before its position is
        // read.
        idleFor(25);
        // 27.72 is the reported 27.7200, read back from the marker.
        assertEquals(27.72, marker("Ambulance 1").getPosition().latitude, 1e-9);
        assertEquals(85.33, marker("Ambulance 1").getPosition().longitude, 1e-9);
    }

    @Test
    public void eachMarkerFollowsItsOwnDeviceWhateverTheOrderAndClosingStopsTheRefresh() throws Exception {
        Intent intent = signIn(R.id.layout1, null, null);
        ArrayList<DeviceInfo> list = (ArrayList<DeviceInfo>) intent.getSerializableExtra("list");
        // Reversed, the list no longer matches the server's order, so a marker tied to a list
        // index would show another device.
        Collections.reverse(list);
        openMap(intent.putExtra("list", list));
        idleFor(5);
        assertTrue(marker("Ambulance 1").isVisible());
        assertFalse(marker("Ambulance 3").isVisible());

        int refreshes = maps.i;
        controller.pause().stop().destroy();
        idleFor(60);
        // After a minute of idle time on a destroyed screen, maps.i must still hold the value
        // taken before.
        assertEquals(refreshes, maps.i);
    }

    @Test
    public void deviceListCentresTheTappedDeviceAndBackHidesIt() throws Exception {
        openMap();
        maps.findViewById(R.id.menu).performClick();
        maps.showList.performClick();
        assertEquals(View.VISIBLE, maps.listView.getVisibility());
        // populateItems makes the shadow ListView create its rows, so getChildAt works without a
        // layout pass.
        shadowOf(maps.listView).populateItems();
        assertEquals(3, maps.listView.getCount());
        assertEquals("Ambulance 2", ((TextView) maps.listView.getChildAt(1).findViewById(R.id.deviceName)).getText());

        maps.listView.getChildAt(1).performClick();
        assertEquals(View.GONE, maps.listView.getVisibility());
        assertTrue(marker("Ambulance 2").isInfoWindowShown());
        assertEquals(marker("Ambulance 2").getPosition(), map.getCameraTarget());

        // Clicking the search field opens the list again, which gives Back something to close.
        maps.searchView.performClick();
        assertEquals(View.VISIBLE, maps.listView.getVisibility());
        // Back closes the list first instead of leaving the screen.
        maps.onBackPressed();
        assertEquals(View.GONE, maps.listView.getVisibility());
        assertFalse(maps.isFinishing());
    }

    @Test
    public void searchListsMatchesFromTheDatabaseAndHidesOtherMarkers() throws Exception {
        openMap();
        maps.searchView.performClick();
        maps.searchView.setText("patan");
        // Typing is enough; the wait lasts until the list holds the single match.
        TestSupport.idleUntil(() -> maps.listView.getCount() == 1);
        // Reads the adapter's item instead of a row view, so populateItems is not needed.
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
        // Once armed, the next map click places the geofence and opens the naming dialog.
        maps.addGeofenced.performClick();
        LatLng point = new LatLng(27.7055, 85.3185);
        // The same point, 27.7055, 85.3185, that the remove test stores directly.
        map.clickMap(point);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Patan Hospital");
        // selectAll ticks every device, and the stored deviceName lists them one per line, each
        // followed by a newline.
        dialog.findViewById(R.id.selectAll).performClick();
        dialog.findViewById(R.id.ok).performClick();

        GeofenceInfo geofence = new DatabaseHelper(maps).getGeofenceList().get(0);
        assertEquals("Patan Hospital", geofence.name);
        assertEquals("Ambulance 1\nAmbulance 2\nAmbulance 3\n", geofence.deviceName);
        // The latitude is stored as text, so it is parsed back before the compare.
        assertEquals(point.latitude, Double.parseDouble(geofence.latitude), 1e-9);
        assertEquals(point, marker("Patan Hospital").getPosition());
        Circle circle = map.getCircles().get(0);
        assertEquals(point, circle.getCenter());
        // Compared exactly: the circle is 100 metres.
        assertEquals(100, circle.getRadius(), 0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void removeGeofenceDeletesItFromTheDatabaseAndTheMap() throws Exception {
        openMap();
        // In delete mode each stored geofence shows as a marker titled "Delete: " plus its name.
        insertGeofence("Patan Hospital", "27.7055", "85.3185", "Ambulance 2");
        DatabaseHelper databaseHelper = new DatabaseHelper(maps);

        maps.deleteGeoFence.performClick();
        map.clickInfoWindow(marker("Delete: Patan Hospital"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted to the main looper before the database is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(databaseHelper.getGeofenceList().isEmpty());
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    public void deviceInfoShowsItsDetailsAndDistance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Same latitude as Ambulance 1, so the distance shown comes from the longitude gap alone.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(27.7172);
        here.setLongitude(85.3340);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        openMap();
        // Opening the map asks for location permission with request code 101.
        assertEquals(101, shadowOf(maps).getLastRequestedPermission().requestCode);
        // An empty result, as when the request is cancelled, must pass without a crash before the
        // granted one arrives.
        maps.onRequestPermissionsResult(101, new String[0], new int[0]);
        // The grant goes in first, so the screen's own permission check passes on the result
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        maps.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        map.clickInfoWindow(marker("Ambulance 1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ambulance 1", ((TextView) dialog.findViewById(R.id.deviceId)).getText());
        assertEquals("40", ((TextView) dialog.findViewById(R.id.speed)).getText());
        assertEquals(maps.updatedList.get(0).time, ((TextView) dialog.findViewById(R.id.gpstime)).getText());
        assertEquals("Bir Hospital unit", ((TextView) dialog.findViewById(R.id.latitude)).getText());
        // The place name is empty because the Geocoder returns no address under Robolectric unless
        // one is set.
        assertEquals("", ((TextView) dialog.findViewById(R.id.location)).getText().toString());
        // Kilometres to two decimals followed by "km away", measured from the fix set at the
        // start.
        assertEquals("0.98km away", ((TextView) dialog.findViewById(R.id.distance)).getText());
    }

    @Test
    public void aChosenDeviceNearAGeofenceAlertsAndTheAlertReopensTheMapOnIt() throws Exception {
        // Capture starts before the screen exists, so the alert's player is seen.
        List<ShadowMediaPlayer> players = alertPlayers();
        openMap();
        // Ambulance 1 alerts first; "Ambulance 30" is no device of this account
        insertGeofence("Bir Hospital", maps.list.get(0).latitude, maps.list.get(0).longitude, "Ambulance 1");
        insertGeofence("Patan Hospital", "27.7055", "85.3185", "Ambulance 2");
        insertGeofence("Workshop", maps.list.get(2).latitude, maps.list.get(2).longitude, "Ambulance 30");

        // Twenty seconds give the refresh time to run the geofence checks.
        idleFor(20);
        NotificationManager manager = (NotificationManager) maps.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ambulance 2 reached your Patan Hospital",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound must have played to its end and been released.
        assertPlayedAndReleased(players);

        // Unwraps the notification's PendingIntent to the intent it would start, which carries the
        // alert extras to LoginActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        // The login forwards at once, so its started intent opens the map on the alerted device.
        openMap(shadowOf(login).getNextStartedActivity());
        assertEquals(marker("Ambulance 2").getPosition(), map.getCameraTarget());
        assertTrue(marker("Ambulance 2").isInfoWindowShown());
    }

    // MapsActivity1, the older map screen, through the same refresh and alert
    @Test
    public void olderMapFollowsEachDeviceAlertsOnItsChosenOnesAndStopsWhenClosed() throws Exception {
        List<ShadowMediaPlayer> players = alertPlayers();
        // layout3 with typed credentials is the school account with two devices.
        Intent intent = signIn(R.id.layout3, "school", "school-pass");
        ArrayList<DeviceInfo> list = (ArrayList<DeviceInfo>) intent.getSerializableExtra("list");
        insertGeofence("Gate", list.get(0).latitude, list.get(0).longitude, "School Van 1");
        insertGeofence("Depot", list.get(1).latitude, list.get(1).longitude, "School Van 2");
        // School Van 22 is no device of this account, placed at the same point as a real one.
        insertGeofence("Yard", list.get(1).latitude, list.get(1).longitude, "School Van 22");
        // Reversed after the geofences took their points, so list.get(0) is now School Van 2.
        Collections.reverse(list);
        ActivityController<MapsActivity1> controller1 = Robolectric.buildActivity(MapsActivity1.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MapsActivity1.class).putExtra("list", list)).setup();
        MapsActivity1 maps1 = controller1.get();
        TestSupport.idleUntil(() -> maps1.updatedList != null);
        map = ((SupportMapFragment) maps1.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        idleFor(25);
        // School Van 2's marker sits on its own point even though it now comes first.
        assertEquals(Double.parseDouble(list.get(0).latitude), marker("School Van 2").getPosition().latitude, 1e-9);

        NotificationManager manager = (NotificationManager) maps1.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("School Van 2 reached your Depot",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The alert carries the device name that LoginActivity forwards to the map.
        assertEquals("School Van 2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("deviceName"));
        assertPlayedAndReleased(players);

        // a row of a search's list centres its own device, not the marker at the row's place
        maps1.showList.performClick();
        // "Morning" matches only School Van 1, which becomes row 0 of the search's list.
        maps1.searchView.setText("Morning");
        TestSupport.idleUntil(() -> maps1.listView.getCount() == 1);
        shadowOf(maps1.listView).populateItems();
        maps1.listView.getChildAt(0).performClick();
        assertEquals(marker("School Van 1").getPosition(), map.getCameraTarget());

        int refreshes = maps1.i;
        controller1.pause().stop().destroy();
        idleFor(60);
        // After a minute on a destroyed screen, maps1.i must still hold its earlier value, as with
        // MapsActivity.
        assertEquals(refreshes, maps1.i);
    }
}
