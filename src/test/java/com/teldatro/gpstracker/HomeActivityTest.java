/*
 * Robolectric tests of the home screen against the server that TestSupport starts. They check that
 * the eight choices show with their labels, that the welcome image name the server sends is
 * stored, and that MT and Contact Us open their screens. Each test builds a fresh HomeActivity
 * through setup, which brings it to the resumed state. AppLauncher also uses the text walker.
 */
package com.teldatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Started before the activity, so the activity's server request has something to reach.
        TestSupport.startServer();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Walks depth-first, so texts come in view-tree order. A Button is a TextView, so its label
     * counts. A hidden TextView is skipped, but a hidden ViewGroup is still walked.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void showsEightChoicesEachWithItsWord() {
        int[] ids = {R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4,
                R.id.layout5, R.id.layout6, R.id.layout7, R.id.layout8};
        for (int id : ids) {
            // isShown needs the view and all its ancestors to be visible.
            assertTrue(home.findViewById(id).isShown());
        }
        List<String> texts = new ArrayList<>();
        collectTexts(home.getWindow().getDecorView(), texts);
        // containsAll ignores order and extra texts. The message lists what was found if the check
        // fails.
        assertTrue(texts.toString(), texts.containsAll(List.of("Ambulance", "Public Bus", "School", "Personal",
                "Kids", "Government", "MT", "Contact Us")));
    }

    @Test
    public void storesTheServersWelcomeImageName() throws Exception {
        // The server's reply comes later, so the test waits for the preference instead of checking
        // at once.
        TestSupport.idleUntil(() -> home.preferences.contains("imageUrl"));
        assertEquals("welcome.png", home.preferences.getString("imageUrl", ""));
    }

    @Test
    public void mtOpensTheServersPageAndContactShowsTheDetails() {
        // performClick runs the listener at once, so the started intent is recorded by the next
        // line.
        home.findViewById(R.id.layout7).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        MTActivity mt = Robolectric.buildActivity(MTActivity.class, intent).setup().get();
        WebView webView = mt.findViewById(R.id.webView);
        // The expected page is the tracker.server property followed by "mt".
        assertEquals(System.getProperty("tracker.server") + "mt", shadowOf(webView).getLastLoadedUrl());

        home.findViewById(R.id.layout8).performClick();
        // getNextStartedActivity removes what it returns, so this call yields the Contact Us
        // intent, not the MT one.
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        List<String> texts = new ArrayList<>();
        collectTexts(contact.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains(contact.getString(R.string.contact_phone)));
    }
}
