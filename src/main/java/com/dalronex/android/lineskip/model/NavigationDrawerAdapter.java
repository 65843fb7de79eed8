/*
 * Renders a navigation drawer list from NavigationDrawerItem objects. Entries with Type 0 get a
 * custom item view, and any other Type inflates a header layout. The public enabled flag is handed
 * to each item view only when that view is created, so a change appears only in rows built
 * afterwards. isEnabled applies the same Type test, which makes headers unclickable.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.view.NavigationDrawerItemView;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {
    ArrayList<NavigationDrawerItem> drawerItemList;
    Context context;
    int layoutResourceId;

    public boolean enabled;

    public NavigationDrawerAdapter(Context c, int layoutRedourceId, ArrayList<NavigationDrawerItem>drawerItems)
    {
        super(c, layoutRedourceId, drawerItems);
        this.context = c;
        this.drawerItemList = drawerItems;
        this.layoutResourceId = layoutRedourceId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Each call builds a new view and never reuses the one passed in.
        NavigationDrawerItem dItem = this.drawerItemList.get(position);

        View vv;
        // Type 0 is a regular menu item, anything else is a section header.
        if (dItem.Type == 0) {
            vv = new NavigationDrawerItemView(getContext(), this.enabled);
            ((NavigationDrawerItemView) vv).setItem(dItem);
        }
        else {
            LayoutInflater mInflater = LayoutInflater.from(context);
            vv = mInflater.inflate(R.layout.list_item_navigation_header, null);
        }

        return vv;
    }

    @Override
    public boolean isEnabled(int position) {

        if (drawerItemList.get(position).Type == 0) {
            return true;
        } else {
            return false;
        }
    }

}
