/*
 * Holds one drawer entry: its label, image resources for the enabled and disabled states, and a
 * Type where 0 marks a clickable item.
 */
package com.dalronex.android.lineskip.model;

public class NavigationDrawerItem {
    public String ItemName;
    public int ImageResource;
    public int DisabledImageResource;
    public int Type;

    public NavigationDrawerItem(String itemName, int imageResource, int disabledImageResource, int type) {
        this.ItemName = itemName;
        this.ImageResource = imageResource;
        this.DisabledImageResource = disabledImageResource;
        this.Type = type;
    }

}
