/*
 * Renders one navigation drawer row, an icon and a label, styled by whether the item is enabled
 * and whether the row is checked. The enabled flag is fixed at construction. setItem sets the text
 * and icon, and setChecked later restyles the row by reading the label back from the TextView, so
 * setItem should run first. Rows labelled Home, About Us or Feedback are never greyed and never
 * get an icon color filter from this code, so their icons keep their own colors.
 */
package com.dalronex.android.lineskip.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.model.NavigationDrawerItem;

public class NavigationDrawerItemView extends RelativeLayout implements Checkable {

    private Boolean checked  = false;

    private ImageView imageView;

    private TextView textView;

    private View rootView;

    private boolean ItemEnabled;

    public NavigationDrawerItemView(Context context, boolean enabled) {
        super(context);

        // With attachToRoot true, inflate returns this view itself, so a background set on
        // rootView colors the whole row.
        rootView = LayoutInflater.from(context).inflate(R.layout.list_item_navigation_drawer, this, true);

        textView = rootView.findViewById(R.id.navigation_drawer_item);
        imageView = rootView.findViewById(R.id.navigation_drawer_image);

        // Fixed for the view's lifetime; setItem and the unchecked branch of setChecked both read
        // it to decide whether to grey the row.
        ItemEnabled = enabled;
    }

    public void setItem(NavigationDrawerItem navigationDrawerItem) {
        textView.setText(navigationDrawerItem.ItemName, TextView.BufferType.NORMAL);

        // Disabled styling applies only when the view was built with enabled false and the label
        // is none of the three exempt names; it swaps in the item's disabled icon as well as
        // greying it.
        if (!ItemEnabled &&  !navigationDrawerItem.ItemName.equals("Home") && !navigationDrawerItem.ItemName.equals("About Us") && !navigationDrawerItem.ItemName.equals("Feedback")) {
            imageView.setImageResource(navigationDrawerItem.DisabledImageResource);
            if (!navigationDrawerItem.ItemName.equals("Home")) {
                textView.setTextColor(Color.GRAY);
            }
            imageView.setColorFilter(Color.GRAY);
        }
        else {
            imageView.setImageResource(navigationDrawerItem.ImageResource);
            textView.setTextColor(Color.parseColor("#0e3939"));
            if (!navigationDrawerItem.ItemName.equals("Home") && !navigationDrawerItem.ItemName.equals("About Us") && !navigationDrawerItem.ItemName.equals("Feedback")) {
                imageView.setColorFilter(Color.parseColor("#0e3939"));
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // A checked row gets a dark background and white text, and its icon is tinted white unless
        // the label is exempt.
        if (isChecked()) {
            rootView.setBackgroundColor(Color.parseColor("#0e3939"));
            textView.setTextColor(Color.WHITE);
            if (!textView.getText().toString().equals("Home") && !textView.getText().toString().equals("About Us") && !textView.getText().toString().equals("Feedback")) {
                imageView.setColorFilter(Color.WHITE);
            }
        } else {
            rootView.setBackgroundColor(Color.parseColor("#e0e0e0"));
            // A disabled, unchecked row greys its text and icon, as setItem does; Home, About Us
            // and Feedback keep their normal colors.
            if (textView.getText().toString().equals("Home") || textView.getText().toString().equals("About Us") || textView.getText().toString().equals("Feedback")) {
                textView.setTextColor(Color.parseColor("#0e3939"));
            } else if (ItemEnabled) {
                textView.setTextColor(Color.parseColor("#0e3939"));
                imageView.setColorFilter(Color.parseColor("#0e3939"));
            } else {
                textView.setTextColor(Color.GRAY);
                imageView.setColorFilter(Color.GRAY);
            }
        }
    }

    @Override
    public void toggle() {
        // Flips only the flag; colors change only when setChecked is called.
        checked = !checked;
    }
}
