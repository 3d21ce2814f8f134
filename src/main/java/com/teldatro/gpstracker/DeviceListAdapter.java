package com.teldatro.gpstracker;

import android.content.Context;

import java.util.ArrayList;

// MapsActivity1's device list: the same rows, handed back to MapsActivity1
public class DeviceListAdapter extends SearchableAdapter {

    public DeviceListAdapter(Context context, ArrayList<DeviceInfo> list) {
        super(context, list);
    }

    // MapsActivity1 takes the marker's place, which a search's rows don't keep: find the row's device among the markers
    @Override
    void onRowClick(int position) {
        MapsActivity1 maps = (MapsActivity1) context;
        for (int i = 0; i < maps.markerArrayList.size(); i++) {
            if (maps.markerArrayList.get(i).getTitle().equals(list.get(position).name)) {
                maps.showMarkerInfoWindow(i);
            }
        }
    }

    @Override
    void onSearch(String text) {
        ((MapsActivity1) context).searchResult(text);
    }
}
