/*
 * Drives the login screen the way a user does. A home-screen choice is clicked, the intent it
 * starts builds a LoginActivity, then the fields are filled and the button clicked. The tests
 * cover a good sign-in, both kinds of rejection, and the forwarding of an alert's extras.
 * MapsActivityTest reuses openLogin and signIn to reach the map.
 */
package com.teldatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Going through the home screen gives the intent whatever that screen puts on it, the fleet
     * included.
     */
    static LoginActivity openLogin(int choice) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(choice).performClick();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static void signIn(LoginActivity login, String username, String password) {
        login.username.setText(username);
        login.password.setText(password);
        // Clicking the button instead of calling signIn also checks that the listener is wired.
        login.findViewById(R.id.signIn).performClick();
    }

    @Test
    public void goodSignInCachesTheDevicesAndOpensTheMapWithTheFleetsMarker() throws Exception {
        // layout3 is the School choice, so the marker and preference keys below belong to school.
        login = openLogin(R.id.layout3);
        signIn(login, "school", "school-pass");
        // The reply comes back later. peek leaves the intent in place for the get below.
        TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.mipmap.school, intent.getIntExtra("marker", 0));
        ArrayList<DeviceInfo> list = (ArrayList<DeviceInfo>) intent.getSerializableExtra("list");
        // The server's school account has two devices.
        assertEquals(2, list.size());
        assertEquals("School Van 1", list.get(0).name);
        // Reading back from the database shows that openMap stored whole rows, device_id included.
        ArrayList<DeviceInfo> cached = new DatabaseHelper(login).getSearchDeviceList("Afternoon");
        assertEquals("School Van 2", cached.get(0).name);
        assertEquals("302", cached.get(0).device_id);
        SharedPreferences preferences = login.getSharedPreferences("Settings", 0);
        // The keys carry the "school" prefix that signIn adds.
        assertEquals("school", preferences.getString("schoolusername", ""));
        assertEquals("school-pass", preferences.getString("schoolpassword", ""));
    }

    @Test
    public void wrongPasswordOrEmptyFieldSaysSoAndStays() throws Exception {
        // layout6 is Government. Its empty password is caught before any request, so the toast is
        // there at once.
        login = openLogin(R.id.layout6);
        signIn(login, "government", "");
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast());

        signIn(login, "government", "wrong");
        TestSupport.idleUntil(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
        // A failed sign-in starts nothing and leaves the screen open.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void anAlertsExtrasAreHandedOnToTheMap() {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        list.add(new DeviceInfo());
        // The notification value only has to be nonzero to take the forwarding branch.
        Intent alert = new Intent().putExtra("notification", 10).putExtra("marker", R.mipmap.family)
                .putExtra("list", list).putExtra("deviceName", "Anna");
        // create alone is enough, since onCreate forwards and finishes before any layout is set.
        login = Robolectric.buildActivity(LoginActivity.class, alert).create().get();

        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.mipmap.family, intent.getIntExtra("marker", 0));
        assertEquals("Anna", intent.getStringExtra("deviceName"));
        // The list survives the hand-off as a serialized extra.
        assertEquals(1, ((ArrayList<?>) intent.getSerializableExtra("list")).size());
        assertTrue(login.isFinishing());
    }
}
