/*
 * Shows one food item's name, description and image from the intent extras "name", "description"
 * and "image". The image URL is loaded with Glide, and an empty URL collapses the image view to
 * zero size.
 */
package com.dalronex.android.lineskip;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dalronex.android.lineskip.util.ImageLoader;

public class FoodDetailActivity extends AppCompatActivity implements ImageLoader.ImageResponseCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_detail);
        TextView food_name = findViewById(R.id.food_detail_name);
        TextView des = findViewById(R.id.food_detail_description);
        ImageView food_image = findViewById(R.id.food_detail_image);
        Bundle bundle = getIntent().getExtras();
        String name = bundle.getString("name");
        String description = bundle.getString("description");
        String image = bundle.getString("image");

        food_name.setText(name);
        des.setText(description);
        // The "image" extra must be present; only an empty string takes the collapse branch.
        if(image.length() > 0) {
            Glide.with(this).load(image).into(food_image);
        }
        else {
            // RelativeLayout params are used, so the image's parent is expected to be a
            // RelativeLayout.
            food_image.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void doWithImage(Bitmap image, int width, int height) {
    }
}
