/*
 * Feeds a ListView with one row per device, showing its name and description. Row taps and filter
 * text go back to the screen that created the adapter. Both callbacks cast the context to that
 * screen, and subclasses override the two callbacks to reach another screen. The filter matches
 * nothing itself: it only relays the typed text.
 */
package com.teldatro.gpstracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

// MapsActivity's device list: a row per device; a row tap and the search go back to the map screen
public class SearchableAdapter extends BaseAdapter implements Filterable {
    /**
     * Every callback casts this context, so it must be the matching map screen or the first tap
     * throws ClassCastException.
     */
    Context context;
    /**
     * Held by reference, not copied; getCount and getView read it live.
     */
    ArrayList<DeviceInfo> list;

    // The search runs where the Filter publishes, on the main thread
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Returns empty results, so nothing is filtered on the background side.
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            onSearch(constraint.toString());
        }
    };

    public SearchableAdapter(Context context, ArrayList<DeviceInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled row is given. The texts and listener below are set on
            // every call, so a reused row shows its new device.
            convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
        }
        DeviceInfo info = list.get(position);
        ((TextView) convertView.findViewById(R.id.deviceName)).setText(info.name);
        ((TextView) convertView.findViewById(R.id.deviceDescription)).setText(info.description);
        // Each bind sets a new listener that captures this position and replaces the one from the
        // row's earlier use.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRowClick(position);
            }
        });
        return convertView;
    }

    void onRowClick(int position) {
        ((MapsActivity) context).showMarkerInfoWindow(list.get(position).name);
    }

    void onSearch(String text) {
        ((MapsActivity) context).searchResult(text);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
