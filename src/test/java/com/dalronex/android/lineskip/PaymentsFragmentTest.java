/*
 * Exercises MainActivity's Payments section together with AddCardActivity and
 * DefaultPaymentActivity, checking both the screen and the server-side card data kept by the
 * Backend rule. openPayments logs in as user 1 through FavoriteFragmentTest.openSection and keeps
 * the controller and activity in fields. That lets a later step pause and resume the same
 * MainActivity to reload the list after a child activity. The row helpers turn a group and child
 * into the ExpandableListView's flat position, so rows are drawn and clicked as the list itself
 * would do it. Every asynchronous reply is awaited with Backend.idleUntil before its result is
 * asserted.
 */
package com.dalronex.android.lineskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's Payments section with AddCardActivity and DefaultPaymentActivity, over the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsFragmentTest {
    @Rule
    public Backend backend = new Backend();

    /**
     * Held across a test so pause().resume() can be called on the same activity, which reloads the
     * cards after AddCardActivity or DefaultPaymentActivity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Logged in as user 1, opens drawer position 3 and waits for the cards. */
    private ExpandableListView openPayments() {
        controller = FavoriteFragmentTest.openSection(3);
        main = controller.get();
        // The list view can exist before its adapter is set, so both must be present before any
        // card is read.
        Backend.idleUntil(() -> main.findViewById(R.id.payments_listexp) != null
                && ((ExpandableListView) main.findViewById(R.id.payments_listexp)).getExpandableListAdapter() != null);
        assertEquals("Payments", main.getSupportActionBar().getTitle());
        return (ExpandableListView) main.findViewById(R.id.payments_listexp);
    }

    /**
     * Flat positions count group headers and expanded children in one sequence. If group 0 is
     * expanded, its header is flat 0, child 0 is flat 1 and child 1 is flat 2.
     */
    private static int flat(ExpandableListView list, int group, int child) {
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    }

    /**
     * Asks the adapter for a fresh row view instead of reading a laid-out child, so it works
     * whether or not the row is on screen.
     */
    private static View row(ExpandableListView list, int group, int child) {
        return list.getAdapter().getView(flat(list, group, child), null, list);
    }

    private static void tap(ExpandableListView list, int group, int child) {
        // The flat position is what the list hands to its click listener, which maps it back to
        // the group and child.
        list.performItemClick(row(list, group, child), flat(list, group, child), child);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as marked; INVISIBLE and GONE both read as unmarked.
     */
    private static boolean marked(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AddCardActivity openAddCard(ExpandableListView list) {
        // The add row is always the last child of group 0, so with two cards it is child 2.
        tap(list, 0, list.getExpandableListAdapter().getChildrenCount(0) - 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AddCardActivity.class, next).setup().get();
    }

    private static void fill(AddCardActivity add, String... values) {
        // Values are matched by index to number, expiry, CVV, name and nickname. Callers must pass
        // at least five, or the loop throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.add_card_number, R.id.add_card_expiry, R.id.add_card_cvv, R.id.add_card_name, R.id.add_card_nickname};
        for (int i = 0; i < ids.length; i++)
            ((EditText) add.findViewById(ids[i])).setText(values[i]);
        add.findViewById(R.id.add_card_save).performClick();
    }

    @Test
    public void listsCardsAndDeletesOneAfterConfirm() throws Exception {
        ExpandableListView list = openPayments();
        // Two saved cards plus the add row give three children.
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        View first = row(list, 0, 0);
        assertEquals("Personal", text(first, R.id.payments_card_name));
        assertEquals("**** 1111", text(first, R.id.payments_card_number));
        assertTrue(marked(first, R.id.payments_card_default));
        assertEquals("Card #1", text(row(list, 0, 1), R.id.payments_card_name));
        assertEquals("Add New Credit Card...", text(row(list, 0, 2), R.id.invalid_text));

        // "No" sends nothing and leaves deleting available.
        row(list, 0, 1).findViewById(R.id.payments_card_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete Mastercard - **** 4444?", shadowOf(confirm).getMessage());
        // After "No" the same delete button is tapped again, showing the dialog can still open and
        // nothing was sent.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        row(list, 0, 1).findViewById(R.id.payments_card_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion finishes asynchronously; the list shrinks to one card plus the add row.
        Backend.idleUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
        // The server copy must keep only card 21, proving the Mastercard in row 1 was deleted
        // there too.
        JSONArray cards = backend.server.user(1).getJSONArray("cards");
        assertEquals(1, cards.length());
        assertEquals(21, cards.getJSONObject(0).getInt("card_id"));
        assertEquals("Personal", text(row(list, 0, 0), R.id.payments_card_name));
    }

    @Test
    public void failedFetchLeavesSetDefaultOff() {
        // No login as user 1 here: user_id 99 is set directly, and the test only checks what the
        // screen does once loading ends.
        Parameters.getInstance().user_id = 99;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Backend.homeSettled(main);
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, 3, 3);
        // The loading view turning GONE marks the end of the fetch, whether it succeeded or
        // failed.
        Backend.idleUntil(() -> main.findViewById(R.id.payments_loading) != null
                && main.findViewById(R.id.payments_loading).getVisibility() == View.GONE);
        // With no card list to pass on, "Set default" can't be tapped.
        assertFalse(main.findViewById(R.id.payments_set_default).isEnabled());
    }

    @Test
    public void addsCardThroughTokenizingAndListsIt() throws Exception {
        ExpandableListView list = openPayments();
        AddCardActivity add = openAddCard(list);
        // Expiry is given as four digits, and the server stores exactly that string as exp_date.
        fill(add, "4012 8888 8888 1881", "1228", "123", "Dana Demo", "Travel");
        Backend.idleUntil(add::isFinishing);
        // Index 2 is the new card, appended after user 1's two existing cards.
        JSONObject card = backend.server.user(1).getJSONArray("cards").getJSONObject(2);
        assertEquals("Visa", card.getString("card_type"));
        // Only the last four digits are kept, masked as "**** 1881", and the card type comes back
        // as Visa.
        assertEquals("**** 1881", card.getString("card_no"));
        assertEquals("Dana Demo", card.getString("cardholder_name"));
        assertEquals("1228", card.getString("exp_date"));

        // Pausing and resuming reloads the list: two old cards, the new one and the add row make
        // four children.
        controller.pause().resume();
        Backend.idleUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 4);
        // The list shows the nickname as the card name, while the server's cardholder_name keeps
        // the name on the card.
        assertEquals("Travel", text(row(list, 0, 2), R.id.payments_card_name));
        assertEquals("**** 1881", text(row(list, 0, 2), R.id.payments_card_number));
    }

    @Test
    public void refusesInvalidNumberAndEmptyField() throws Exception {
        AddCardActivity add = openAddCard(openPayments());
        View save = add.findViewById(R.id.add_card_save);
        // The number differs from the accepted one only in its last digit. The save button is
        // enabled again once the refusal arrives, so its state is what the test waits on.
        fill(add, "4012 8888 8888 1882", "1228", "123", "Dana Demo", "");
        Backend.idleUntil(save::isEnabled);
        assertEquals("The card could not be verified. Please check the card details.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With the CVV empty the refusal needs no reply, so the alert is read at once without
        // waiting.
        fill(add, "4012 8888 8888 1881", "1228", "", "Dana Demo", "");
        assertEquals("Please enter the card number, expiry date, CVV and name on the card.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(add.isFinishing());
        // Neither refused attempt reached the server: user 1 still has two cards.
        assertEquals(2, backend.server.user(1).getJSONArray("cards").length());
    }

    @Test
    public void setsDefaultMethodAndCardShownOnReturn() throws Exception {
        ExpandableListView list = openPayments();
        main.findViewById(R.id.payments_set_default).performClick();
        DefaultPaymentActivity pick = Robolectric.buildActivity(DefaultPaymentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ExpandableListView choices = (ExpandableListView) pick.findViewById(R.id.default_payment_listexp);
        // Group 0 lists payment methods, with Credit Cards at child 1 marked as the current
        // method. Group 1 lists the cards, with the first marked as the default.
        assertEquals("Credit Cards", text(row(choices, 0, 1), R.id.default_payment_method));
        assertTrue(marked(row(choices, 0, 1), R.id.default_payment_default));
        assertTrue(marked(row(choices, 1, 0), R.id.payments_card_default));

        // Each choice is saved asynchronously, so the moved mark is awaited before the next tap.
        tap(choices, 0, 0);
        Backend.idleUntil(() -> marked(row(choices, 0, 0), R.id.default_payment_default));
        tap(choices, 1, 1);
        Backend.idleUntil(() -> marked(row(choices, 1, 1), R.id.payments_card_default));
        // Marking card 1 unmarks card 0, so at most one card is shown as the default.
        assertFalse(marked(row(choices, 1, 0), R.id.payments_card_default));
        // Tapping the current default clears it.
        tap(choices, 1, 1);
        // The mark disappears only after the clearing reply, so the test waits before reading the
        // server.
        Backend.idleUntil(() -> !marked(row(choices, 1, 1), R.id.payments_card_default));
        // A cleared default card is stored on the server as default_card 0.
        assertEquals(0, backend.server.user(1).getInt("default_card"));
        // Tapping again restores card 1 as the default before confirming.
        tap(choices, 1, 1);
        Backend.idleUntil(() -> marked(row(choices, 1, 1), R.id.payments_card_default));
        pick.findViewById(R.id.default_payment_confirm).performClick();
        // Confirming finishes the picker at once; no wait is needed.
        assertTrue(pick.isFinishing());

        controller.pause().resume();
        // After resume the Payments list marks row 1, the second card, and no longer row 0.
        Backend.idleUntil(() -> marked(row(list, 0, 1), R.id.payments_card_default));
        assertFalse(marked(row(list, 0, 0), R.id.payments_card_default));
        main.findViewById(R.id.payments_set_default).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        // The next picker gets default_seg 0, the method chosen, and default_credit 22, the second
        // card's id. A value of -1 would mean the extra is missing.
        assertEquals(0, again.getIntExtra("default_seg", -1));
        assertEquals(22, again.getIntExtra("default_credit", -1));
    }
}
