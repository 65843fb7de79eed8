// Stand-in for the device's part in running the app (Robolectric plays Android here): it keeps the
// activity stack, launches the activities the app starts (clear-top and up as Android does them),
// hands a finished activity's result back to the one that asked for it, plays the system's
// permission dialog and the camera app, and lets a user tap, long-press, type, choose from menus,
// pull to refresh, go back and see the screen.
package com.dalronex.android.lineskip.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class Device {

    /** The system's part in up navigation (Activity.navigateUpTo): the device takes the parent intent. */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class Navigation {
        static Intent up;

        @Implementation
        protected boolean shouldUpRecreateTask(IBinder token, String affinity) {
            return false;
        }

        @Implementation
        protected boolean navigateUpTo(IBinder token, Intent intent, String type, int resultCode, Intent data) {
            up = intent;
            return true;
        }
    }

    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    private final List<Screen> stack = new ArrayList<>();
    /** The activity whose permission request the system's dialog shows. */
    private Activity asking;
    private ShadowActivity.PermissionsRequest permissions;
    /** The activity waiting for the camera app's picture, and its request. */
    private Activity capturing;
    private Intent capture;

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    public void start(Intent intent) {
        launch(intent, -1);
        settle();
    }

    @SuppressWarnings("unchecked")
    private Screen create(Intent intent, int requestCode) {
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screen.controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return screen;
    }

    private void launch(Intent intent, int requestCode) {
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).controller.pause();
        Screen screen = create(intent, requestCode);
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).controller.stop();
        stack.add(screen);
    }

    /** The stack position of a running instance of the intent's activity, or -1. */
    private int running(Intent intent) {
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).controller.get().getComponentName().equals(intent.getComponent()))
                return i;
        return -1;
    }

    /**
     * Finishes the activities above the one at index, then hands it the intent: as a new intent when
     * deliver is set, else by finishing it and starting the intent in its place.
     */
    private void clearTop(int index, Intent intent, boolean deliver) {
        stack.get(stack.size() - 1).controller.pause();
        while (stack.size() > index + 1)
            stack.remove(stack.size() - 1).controller.stop().destroy();
        Screen target = stack.get(index);
        if (deliver) {
            target.controller.newIntent(intent).restart().resume();
        } else {
            stack.remove(index).controller.destroy();
            stack.add(index, create(intent, -1));
        }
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
                Intent intent = started.intent;
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    asking = top();
                    permissions = shadowOf(top()).getLastRequestedPermission();
                } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                    capturing = top();
                    capture = intent;
                } else if (intent.getComponent() == null) {
                    System.out.println("[device] opens outside the app: " + intent);
                } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && running(intent) >= 0) {
                    clearTop(running(intent), intent, (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
                } else {
                    launch(intent, started.requestCode);
                }
                quiet = 0;
            } else if (Navigation.up != null) {
                // Up: back to a running parent as clear-top does; without one, the activity just ends.
                Intent up = Navigation.up;
                Navigation.up = null;
                int parent = running(up);
                if (parent >= 0 && parent < stack.size() - 1)
                    clearTop(parent, up, (up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
                else
                    top().finish();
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
        // A drawer that is opening or closing moves as the screen is drawn.
        for (View v : views(top().getWindow().getDecorView()))
            for (int i = 0; i < 200 && v instanceof DrawerLayout && ((DrawerLayout) v).isDrawerVisible(Gravity.START)
                    && !((DrawerLayout) v).isDrawerOpen(Gravity.START); i++) {
                draw();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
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
        if (dialog() != null)
            roots.add(0, dialog().getWindow().getDecorView());
        if (popup() != null)
            roots.add(0, popup().getContentView().getRootView());
        return roots;
    }

    /** The dialog showing over the top activity. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity))
            owner = ((ContextWrapper) owner).getBaseContext();
        return owner == top() && dialog.isShowing() ? dialog : null;
    }

    private static void collect(View view, List<View> into) {
        // A web view has no size here (nothing draws web content), but its page is on screen.
        if (!view.isShown() || (!view.getGlobalVisibleRect(new Rect()) && !(view instanceof WebView)))
            return;
        into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), into);
    }

    private static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    /** The text fields on screen, in the order the screen text numbers them. */
    private List<EditText> fields() {
        List<EditText> fields = new ArrayList<>();
        for (View root : roots())
            for (View v : views(root))
                if (v instanceof EditText)
                    fields.add((EditText) v);
        return fields;
    }

    /** A view's label: its text, else its description, else its resource name for a tappable view. */
    private static CharSequence label(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText();
        if (v.getContentDescription() != null)
            return v.getContentDescription();
        return v.isClickable() && v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
    }

    /** The nth (from 1) view showing the label, in the topmost window that shows it; whole labels first. */
    private View find(String label, int nth) {
        for (View root : roots()) {
            List<View> whole = new ArrayList<>(), partial = new ArrayList<>();
            for (View v : views(root)) {
                CharSequence text = label(v);
                if (text == null)
                    continue;
                if (text.toString().trim().equalsIgnoreCase(label))
                    whole.add(v);
                else if (text.toString().toLowerCase().contains(label.toLowerCase()))
                    partial.add(v);
            }
            List<View> found = whole.isEmpty() ? partial : whole;
            if (!found.isEmpty())
                return nth <= found.size() ? found.get(nth - 1) : null;
        }
        return null;
    }

    /** A pop-up window (such as a pop-up menu) open over the screen. */
    private PopupWindow popup() {
        PopupWindow popup = shadowOf(top().getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /**
     * Taps the nth view showing the label: a list row through its list, else the view or its
     * clickable parent. The permission dialog takes the tap first.
     */
    public boolean tap(String label, int nth) throws Exception {
        if (asking != null) {
            if (!label.equalsIgnoreCase("Allow") && !label.equalsIgnoreCase("Deny"))
                return false;
            answerPermissions(label.equalsIgnoreCase("Allow"));
            return true;
        }
        // The camera app, while open, covers the app.
        View v = capture == null ? find(label, nth) : null;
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

    /**
     * The permission dialog's answer: Allow grants the permissions for the rest of the run. It goes
     * back the system's way, which also lets the activity ask again.
     */
    private void answerPermissions(boolean allow) throws Exception {
        String[] names = permissions.requestedPermissions;
        if (allow)
            shadowOf(asking.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        Activity activity = asking;
        asking = null;
        dispatch.invoke(activity, permissions.requestCode, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    /** Long-presses the nth view showing the label: a list row through its list, else the view or a parent. */
    public boolean hold(String label, int nth) {
        View v = capture == null ? find(label, nth) : null;
        for (View child = v; child != null && child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.isLongClickable()) {
                child.performLongClick();
                settle();
                return true;
            }
            if (child.getParent() instanceof AdapterView && ((AdapterView<?>) child.getParent()).getOnItemLongClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
                settle();
                return true;
            }
        }
        return false;
    }

    /**
     * Types into the field whose number (#N, as the screen text shows), hint or resource name is the
     * label. A number picker's field takes the value as when the field loses focus.
     */
    public boolean type(String label, String text) throws Exception {
        List<EditText> fields = capture == null ? fields() : new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            EditText v = fields.get(i);
            CharSequence hint = v.getHint();
            String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
            if (label.equals("#" + (i + 1)) || label.equalsIgnoreCase(name) || (hint != null && hint.toString().equalsIgnoreCase(label))) {
                v.setText(text);
                if (v.getParent() instanceof NumberPicker) {
                    Method position = NumberPicker.class.getDeclaredMethod("getSelectedPos", String.class);
                    Method value = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
                    position.setAccessible(true);
                    value.setAccessible(true);
                    value.invoke(v.getParent(), position.invoke(v.getParent(), text), true);
                }
                settle();
                return true;
            }
        }
        return false;
    }

    /** Chooses the action-bar or options-menu item with the title; "drawer" or "up" is the navigation button. */
    public boolean menu(String title) {
        if (title.equals("drawer") || title.equals("up")) {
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

    /** The camera app takes the picture in the PNG file and hands it to the waiting activity. */
    public boolean picture(String file) {
        byte[] png;
        try {
            png = Files.readAllBytes(Paths.get(file));
        } catch (IOException e) {
            return false;
        }
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (capture == null || picture == null)
            return false;
        answerCamera(Activity.RESULT_OK, new Intent().putExtra("data", picture));
        return true;
    }

    private void answerCamera(int resultCode, Intent data) {
        Activity activity = capturing;
        capturing = null;
        shadowOf(activity).receiveResult(capture, resultCode, data);
        capture = null;
        settle();
    }

    /** Pulls the list on screen down, as a user does to refresh it. */
    public boolean refresh() throws Exception {
        for (View v : views(top().getWindow().getDecorView()))
            if (v instanceof SwipeRefreshLayout) {
                Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
                listener.setAccessible(true);
                ((SwipeRefreshLayout) v).setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
                settle();
                return true;
            }
        return false;
    }

    public void back() throws Exception {
        if (capture != null)
            answerCamera(Activity.RESULT_CANCELED, null);
        else if (asking != null)
            answerPermissions(false);
        else if (popup() != null)
            popup().dismiss();
        else if (dialog() != null)
            dialog().cancel();
        else
            top().onBackPressed();
        settle();
    }

    /**
     * The visible texts of the screen (and of a dialog, pop-up, permission dialog or camera
     * over it), one per line.
     */
    public String screenText() {
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        if (asking != null)
            out.append("-- Allow the app to use ").append(String.join(", ", permissions.requestedPermissions))
                    .append("?\n  * Allow\n  * Deny\n");
        if (capture != null)
            out.append("-- The camera is open: `picture FILE` takes the PNG picture, `back` cancels\n");
        int field = 0;
        for (View root : roots()) {
            for (View v : views(root)) {
                // A page's text, tags dropped, a line for each block (definition lists and table rows too);
                // its data read as a WebView reads a data URL: up to a '#', %-escapes decoded.
                if (v instanceof WebView && shadowOf((WebView) v).getLastLoadData() != null)
                    for (String line : Html.fromHtml(Uri.decode(shadowOf((WebView) v).getLastLoadData().data.split("#", 2)[0]).replaceAll("(?i)<(dt|dd|tr)\\b", "<br><$1"),
                            Html.FROM_HTML_MODE_LEGACY).toString().split("\n"))
                        if (!line.trim().isEmpty())
                            out.append("    ").append(line.trim()).append('\n');
                if (!(v instanceof TextView)) {
                    if (label(v) != null && v.isClickable() && !(v instanceof AdapterView))
                        out.append("  * [").append(label(v)).append("]\n");
                    continue;
                }
                TextView t = (TextView) v;
                String text = t.getText().toString().trim();
                if (v instanceof EditText)
                    out.append("  > #").append(++field).append(' ').append(text.isEmpty() ? "[" + (t.getHint() == null ? "" : t.getHint()) + "]" : text.replace("\n", " / ")).append('\n');
                else if (!text.isEmpty())
                    out.append(v.isClickable() ? "  * " : "    ").append(text.replace("\n", " / ")).append('\n');
            }
        }
        return out.toString();
    }

    private Bitmap draw() {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves a PNG picture of the screen. */
    public void screenshot(String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
