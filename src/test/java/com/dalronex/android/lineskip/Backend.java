package com.dalronex.android.lineskip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;

import com.dalronex.android.lineskip.stub.StubServer;
import com.dalronex.android.lineskip.util.OrderHelper;
import com.dalronex.android.lineskip.util.Parameters;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Test rule: fresh app state and the backend stand-in on a free port, with the "server" setting
 * pointing at it.
 */
public class Backend extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        Field instance = Parameters.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = StubServer.start(0);
        settings("server", "http://127.0.0.1:" + server.port());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Writes one setting and reloads the settings into Parameters. */
    public void settings(String key, Object value) {
        Context context = RuntimeEnvironment.getApplication();
        if (value instanceof Integer)
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt(key, (Integer) value).commit();
        else
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, value.toString()).commit();
        Parameters.getInstance().loadSettings(context);
    }

    /**
     * Cart items as the app prices them: pairs of food id and quantity, each food from
     * Parameters.menu with its default choices.
     */
    public static JSONArray cartItems(int... foods) throws JSONException {
        JSONArray items = new JSONArray();
        for (int k = 0; k < foods.length; k += 2) {
            JSONObject food = new CartActivity().findFoodInMenu(foods[k]);
            JSONArray options = food.getJSONArray("options");
            JSONObject checked = OrderHelper.getSelected(options);
            float price = (Float.parseFloat(food.getString("food_price")) + OrderHelper.getUpcharge(options, checked)) * foods[k + 1];
            items.put(new JSONObject().put("id", foods[k]).put("name", food.getString("food_name")).put("quantity", "" + foods[k + 1])
                    .put("base_price", food.getString("food_price")).put("total_price", String.format(Locale.US, "%.2f", price))
                    .put("checked", checked).put("notes", "").put("entrees", new JSONObject()).put("combos", new JSONObject())
                    .put("taxes", OrderHelper.getTaxesOfItem(foods[k])).put("in_earn", food.getInt("in_earn"))
                    .put("in_redeem", food.getInt("in_redeem")).put("image", ""));
        }
        return items;
    }

    /** Runs the main looper until the condition holds: replies arrive from background threads. */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", done.getAsBoolean());
    }

    /**
     * Waits until Home has its lists and its slide has ended, before a test leaves it: Robolectric
     * runs a view animation on after its fragment has gone, and the slide's end needs the activity.
     */
    public static void homeSettled(MainActivity main) {
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        View home = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        View slid = home.findViewById(R.id.home_center_view);
        idleUntil(() -> home.findViewById(R.id.fav_places_loading).getVisibility() == View.GONE
                && shadowOf(slid).getAnimations().stream().reduce((first, last) -> last).map(Animation::hasEnded).orElse(true));
    }
}
