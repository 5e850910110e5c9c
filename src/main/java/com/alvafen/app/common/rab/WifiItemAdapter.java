package com.alvafen.app.common.rab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Lists the Wi-Fi network names (SSIDs) that the bridge found, one WifiItemView per name.
 */
@EBean
public class WifiItemAdapter extends BaseAdapter {

    @RootContext
    protected Context context;

    private List<String> items = new ArrayList<>();

    /**
     * The list is kept, not copied, so later changes to it show after notifyDataSetChanged.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiItemView wifiItemView;
        if (convertView instanceof WifiItemView) {
            wifiItemView = (WifiItemView) convertView;
        } else {
            wifiItemView = WifiItemView_.build(context);
        }
        wifiItemView.bind(getItem(position));
        return wifiItemView;
    }
}
