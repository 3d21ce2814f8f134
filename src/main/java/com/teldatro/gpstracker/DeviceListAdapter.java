package com.teldatro.gpstracker;

import android.content.Context;

import java.util.ArrayList;

// MapsActivity1's device list: the same rows, handed back to MapsActivity1
public class DeviceListAdapter extends SearchableAdapter {

    public DeviceListAdapter(Context context, ArrayList<DeviceInfo> list) {
        super(context, list);
    }

    @Override
    void onRowClick(int position) {
        ((MapsActivity1) context).showMarkerInfoWindow(position);
    }

    @Override
    void onSearch(String text) {
        ((MapsActivity1) context).searchResult(text);
    }
}
