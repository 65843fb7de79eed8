// Stand-in for the device's part in running the app (Robolectric plays Android here): it keeps the
// activity stack, launches the activities the app starts, hands a finished activity's result back to
// the one that asked for it, and lets a user tap, type, go back and see the screen.
package com.dalronex.android.lineskip.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class Device {

    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    private final List<Screen> stack = new ArrayList<>();

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    public void start(Intent intent) {
        launch(intent, -1);
        settle();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty())
                stack.get(stack.size() - 1).controller.pause();
            screen.controller = Robolectric.buildActivity(type, intent).setup();
            if (!stack.isEmpty())
                stack.get(stack.size() - 1).controller.stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(screen);
    }

    /**
     * Runs the app until it rests: replies arrive, started activities are launched, and a finished
     * activity is closed with its result handed back.
     */
    public void settle() {
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            quiet++;
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(top()).getNextStartedActivity();
                if (started.intent.getComponent() == null) {
                    System.out.println("[device] opens outside the app: " + started.intent);
                } else {
                    launch(started.intent, started.requestCode);
                }
                quiet = 0;
            } else if (top().isFinishing() && stack.size() > 1) {
                close();
                quiet = 0;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void close() {
        Screen done = stack.remove(stack.size() - 1);
        ShadowActivity finished = shadowOf(done.controller.get());
        done.controller.pause();
        ActivityController<? extends Activity> caller = stack.get(stack.size() - 1).controller;
        if (done.requestCode >= 0)
            shadowOf(caller.get()).receiveResult(done.intent, finished.getResultCode(), finished.getResultIntent());
        caller.restart().resume();
        done.controller.stop().destroy();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            roots.add(0, dialog.getWindow().getDecorView());
        return roots;
    }

    private static void collect(View view, List<View> into) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), into);
    }

    /** A view's label: its text, else its description, else its resource name for a tappable view. */
    private static CharSequence label(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText();
        if (v.getContentDescription() != null)
            return v.getContentDescription();
        return v.isClickable() && v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
    }

    private View find(String label) {
        View partial = null;
        for (View root : roots()) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View v : views) {
                CharSequence text = label(v);
                if (text == null)
                    continue;
                if (text.toString().trim().equalsIgnoreCase(label))
                    return v;
                if (partial == null && text.toString().toLowerCase().contains(label.toLowerCase()))
                    partial = v;
            }
            if (partial != null)
                return partial;
        }
        return null;
    }

    /** Taps the view showing the label: a list row through its list, else the view or its clickable parent. */
    public boolean tap(String label) {
        View v = find(label);
        if (v == null)
            return false;
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            ViewParent parent = child.getParent();
            if (child.isClickable() || child.hasOnClickListeners()) {
                child.performClick();
                settle();
                return true;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                settle();
                return true;
            }
        }
        return false;
    }

    /** Types into the field whose hint or resource name is the label. */
    public boolean type(String label, String text) {
        for (View root : roots()) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View v : views) {
                if (!(v instanceof EditText))
                    continue;
                CharSequence hint = ((EditText) v).getHint();
                String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
                if (label.equalsIgnoreCase(name) || (hint != null && hint.toString().equalsIgnoreCase(label))) {
                    ((EditText) v).setText(text);
                    return true;
                }
            }
        }
        return false;
    }

    /** Chooses the action-bar or options-menu item with the title; "drawer" is the navigation button. */
    public boolean menu(String title) {
        if (title.equals("drawer")) {
            shadowOf(top()).clickMenuItem(android.R.id.home);
            settle();
            return true;
        }
        RoboMenu menu = new RoboMenu(top());
        top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(title)) {
                top().onOptionsItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            dialog.cancel();
        else
            top().onBackPressed();
        settle();
    }

    /** The visible texts of the screen (and of a dialog over it), one per line. */
    public String screenText() {
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        for (View root : roots()) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View v : views) {
                if (!(v instanceof TextView)) {
                    if (label(v) != null && v.isClickable() && !(v instanceof AdapterView))
                        out.append("  * [").append(label(v)).append("]\n");
                    continue;
                }
                TextView t = (TextView) v;
                String text = t.getText().toString().trim();
                if (text.isEmpty() && v instanceof EditText && t.getHint() != null)
                    text = "[" + t.getHint() + "]";
                if (!text.isEmpty())
                    out.append(v instanceof EditText ? "  > " : v.isClickable() ? "  * " : "    ").append(text.replace("\n", " / ")).append('\n');
            }
        }
        return out.toString();
    }

    /** Saves a PNG picture of the screen. */
    public void screenshot(String file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
