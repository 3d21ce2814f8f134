/*
 * Start screen that routes each of eight tiles to the next screen and, meanwhile, fetches an image
 * address into preferences. onCreate opens the "Settings" preferences before anything else, starts
 * the asynchronous fetch, then binds one shared click listener to all eight views. For login
 * tiles, the listener stores which login address to use under "baseUrl" and passes a mode extra to
 * LoginActivity. The two other tiles open different screens instead.
 */
package com.teldatro.gpstracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeActivity extends AppCompatActivity {
    LinearLayout layout1,layout5,layout6,layout7;
    FloatingActionButton layout2,layout3,layout4,layout8;
    SharedPreferences preferences;
    /**
     * The view id picks both the stored address and the mode: tapping layout3 stores url1 and
     * sends mode "school", while layout1 and layout2 both use url2 with different modes.
     */
    public View.OnClickListener itemClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This is built first as the default target; the layout7 and layout8 cases replace it
            // with a different activity.
            Intent intent = new Intent(HomeActivity.this, LoginActivity.class);

            switch (view.getId()) {
                case R.id.layout1:
                    // commit writes synchronously, so the new baseUrl is saved before the login
                    // screen starts.
                    preferences.edit().putString("baseUrl", DataHolder.url2).commit();
                    intent.putExtra("mode", "ambulance");
                    break;
                case R.id.layout4:
                    preferences.edit().putString("baseUrl", DataHolder.url1).commit();
                    intent.putExtra("mode", "personal");
                    break;
                case R.id.layout2:
                    preferences.edit().putString("baseUrl", DataHolder.url2).commit();
                    intent.putExtra("mode", "public");
                    break;
                case R.id.layout3:
                    preferences.edit().putString("baseUrl", DataHolder.url1).commit();
                    intent.putExtra("mode", "school");
                    break;
                case R.id.layout5:
                    preferences.edit().putString("baseUrl", DataHolder.url1).commit();
                    intent.putExtra("mode", "kids");
                    break;
                case R.id.layout6:
                    preferences.edit().putString("baseUrl", DataHolder.url1).commit();
                    intent.putExtra("mode", "government");
                    break;
                case R.id.layout7:
                    // No baseUrl is written here, so any earlier value stays in preferences.
                    intent = new Intent(HomeActivity.this, MTActivity.class);
                    intent.putExtra("url", DataHolder.url4);
                    break;
                case R.id.layout8:
                    intent = new Intent(HomeActivity.this, ContactUsActivity.class);
                    break;
            }
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // This must be set before fetchImage and before any click, since both the fetch callback
        // and the listener write through this field.
        preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        fetchImage();
        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);
        layout3 = findViewById(R.id.layout3);
        layout4 = findViewById(R.id.layout4);
        layout5 = findViewById(R.id.layout5);
        layout6 = findViewById(R.id.layout6);
        layout7 = findViewById(R.id.layout7);
        // layout2, 3, 4 and 8 are floating action buttons and the rest are LinearLayouts; all of
        // them share the one listener.
        layout8 = findViewById(R.id.layout8);

        layout1.setOnClickListener(itemClicklistener);
        layout2.setOnClickListener(itemClicklistener);
        layout3.setOnClickListener(itemClicklistener);
        layout4.setOnClickListener(itemClicklistener);
        layout5.setOnClickListener(itemClicklistener);
        layout6.setOnClickListener(itemClicklistener);
        layout7.setOnClickListener(itemClicklistener);
        layout8.setOnClickListener(itemClicklistener);
    }

    public void fetchImage() {
        String url = DataHolder.GetImageUrl;
        AQuery aq = new AQuery(this);
        // AQuery parses the response body as a JSONArray and passes null to the callback when the
        // request or parsing fails.
        aq.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
            @Override
            public void callback(String url, JSONArray object, AjaxStatus status) {
                super.callback(url, object, status);
                // No result when the request failed
                if (object == null) {
                    return;
                }
                Log.i("url", "imageURl" + object.toString());
                try {
                    // Only the first array element is kept as imageUrl; an empty array makes
                    // getString(0) throw, which is caught, so nothing is stored. apply writes in
                    // the background, unlike the commit calls in the listener.
                    preferences.edit().putString("imageUrl", object.getString(0)).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
