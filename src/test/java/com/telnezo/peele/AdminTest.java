/*
 * Drives the admin's screens end to end. Each test stores a user of type Admin, starts the app,
 * clicks through to a screen and checks the rows, toasts, field errors and dialogs it shows, often
 * also querying the server directly to confirm what was stored. The private helpers hold the
 * shared steps: open clicks a view and returns the activity it started, rows waits until a list
 * has an adapter and flattens the text of every row, and pickPictures answers the picker and the
 * content resolver as a real pick would.
 */
package com.telnezo.peele;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdminTest extends AppTest {

    /**
     * The account is stored before startApp so the app starts with it already present.
     */
    private static Activity admin() throws Exception {
        storeUser("admin@peele.test", "secret", "Alice Namubiru", "Admin", "Peele Youth Network");
        return startApp();
    }

    /** Clicks a view of the screen and returns the screen that click opened. */
    private static Activity open(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return nextActivity();
    }

    /** The text of every row of the list, once it has rows. */
    private static String rows(Activity screen, int id) throws Exception {
        ListView lv = screen.findViewById(id);
        // An adapter appears only once the list's data has arrived, so reading earlier would find
        // no rows.
        waitFor(() -> lv.getAdapter() != null);
        StringBuilder text = new StringBuilder();
        // Each row is built by getView with no recycled view, so rows off screen are read too;
        // every row ends with a newline.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) text.append(text(row(lv, i))).append('\n');
        return text.toString();
    }

    private static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    /**
     * Walks the views depth first. Each TextView adds its text and a space, so a row reads "name
     * email phone " with a trailing space, as the expected strings include.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        String text = "";
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text += text(((ViewGroup) v).getChildAt(i));
        return text;
    }

    private static void confirmDelete() {
        // Presses the positive button of the newest alert, the confirmation each delete here waits
        // for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the files in the publish screen: the picker answers with their uris (one as data, more as clip data), the media store with each file. */
    private static void pickPictures(Activity publish, String... files) {
        Intent result = new Intent();
        for (int i = 0; i < files.length; i++) {
            // Uris are numbered by their position, so each file gets its own cursor.
            Uri uri = Uri.parse("content://pictures/" + i);
            final String file = new File(files[i]).getAbsolutePath();
            // Whatever column the screen asks for, this cursor returns the file's absolute path,
            // and moveToFirst always succeeds.
            shadowOf(publish.getContentResolver()).setCursor(uri, new BaseCursor() {
                @Override public boolean moveToFirst() { return true; }
                @Override public int getColumnIndex(String column) { return 0; }
                @Override public String getString(int column) { return file; }
                @Override public void close() { }
            });
            if (files.length == 1) result.setData(uri);
            else if (i == 0) result.setClipData(ClipData.newRawUri("", uri));
            else result.getClipData().addItem(new ClipData.Item(uri));
        }
        publish.findViewById(R.id.pickImages).performClick();
        // The click must come first: it starts the picker for a result, and receiveResult hands
        // the prepared intent back to that request.
        ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void eachUsersSubjectListsTheServersRows() throws Exception {
        Activity admin = admin();
        String doctors = rows(open(admin, R.id.doctors), R.id.users_list);
        // One doctor row: name, email and phone, each followed by a space.
        assertEquals("Dr. Daniel Mwangi doctor@peele.test +256700000005 \n", doctors);
        String peers = rows(open(admin, R.id.peers), R.id.users_list);
        assertTrue(peers, peers.contains("Peter Ouma peer@peele.test") && peers.contains("Grace Achieng"));
        assertEquals("Alice Namubiru admin@peele.test +256700000006 \n", rows(open(admin, R.id.admins), R.id.users_list));
        assertEquals("City General Hospital \nSt. Mary's Hospital \nHope Clinic \n", rows(open(admin, R.id.hospitals), R.id.users_list));
        String orgs = rows(open(admin, R.id.organizations), R.id.users_list);
        assertTrue(orgs, orgs.startsWith("Peele Youth Network info@peele.test +256711000001") && orgs.contains("Hope Clinic"));

        // The + stands for a space in the query. Once these organizations are deleted the list is
        // empty, so reopening it must show the alert "Nothing to show yet." rather than rows.
        for (String org : new String[]{"Peele+Youth+Network", "City+Health+Centre", "Hope+Clinic"}) server("action=delete_organizations&name=" + org);
        open(admin, R.id.organizations);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Nothing to show yet.", message.getText().toString());
    }

    @Test
    public void organizationIsUpdatedThroughTheSheetAndDeleted() throws Exception {
        Activity admin = admin(), users = open(admin, R.id.organizations);
        ListView lv = users.findViewById(R.id.users_list);
        rows(users, R.id.users_list);
        // The third row's update button fills the sheet; clearing the name then proves the
        // required-field check.
        row(lv, 2).findViewById(R.id.update).performClick();
        EditText name = users.findViewById(R.id.oName), email = users.findViewById(R.id.oEmail);
        assertEquals("Hope Clinic", name.getText().toString());
        email.setText("care@hope.test");
        name.setText("");
        users.findViewById(R.id.updateOrganization).performClick();
        assertEquals("Name Is Required", name.getError().toString());
        name.setText("Hope Clinic");
        ((EditText) users.findViewById(R.id.oPassword)).setText("hope-pass-1");
        users.findViewById(R.id.updateOrganization).performClick();
        toast("Hope Clinic has been updated");
        assertTrue(server("action=get_organizations").contains("\"care@hope.test\""));
        // The password goes with the update, but the server's log must hold no copy of it, so it
        // must not travel in a URL.
        assertFalse("the password went into a URL", SignInTest.serverLog().contains("hope-pass-1"));

        // Kept so the wait below can tell the reloaded adapter from the one shown before the
        // delete.
        Object before = lv.getAdapter();
        row(lv, 1).findViewById(R.id.delete).performClick();
        confirmDelete();
        toast("Organization has been deleted");
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter() != before);
        String orgs = rows(users, R.id.users_list);
        assertTrue(orgs, orgs.contains("care@hope.test") && !orgs.contains("City Health Centre"));
        assertFalse(server("action=get_organizations").contains("City Health Centre"));

        // An entry that lacks a field is left out whole, on the first load and on the reload after a delete.
        String org = "{\"ID\":\"%d\",\"NAME\":\"%s\",\"EMAIL\":\"\",\"PHONE1\":\"%s\",\"PHONE2\":\"\",\"WEBSITE\":\"\"}";
        // Beta lacks EMAIL, so it is the entry dropped. Alpha and Gamma have an empty email, whose
        // TextView adds only a space, giving "Alpha  +2561" with two spaces.
        serve("get_organizations", "{\"ORGS\":[" + String.format(org, 1, "Alpha", "+2561") + ",{\"ID\":\"2\",\"NAME\":\"Beta\",\"PHONE1\":\"+2562\"},"
                + String.format(org, 3, "Gamma", "+2563") + "]}");
        orgs = rows(open(admin, R.id.organizations), R.id.users_list);
        assertTrue(orgs, orgs.startsWith("Alpha  +2561") && orgs.contains("Gamma  +2563") && !orgs.contains("Beta"));
        Object shown = lv.getAdapter();
        // The reload after deleting row 0 must again show Alpha and Gamma without Beta, so the
        // filtering applies to every load.
        row(lv, 0).findViewById(R.id.delete).performClick();
        confirmDelete();
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter() != shown);
        orgs = rows(users, R.id.users_list);
        assertTrue(orgs, orgs.startsWith("Alpha  +2561") && orgs.contains("Gamma  +2563") && !orgs.contains("Beta"));
    }

    @Test
    public void publishedSolutionWithItsImageIsListed() throws Exception {
        Activity publish = open(admin(), R.id.publishSolution);
        EditText question = publish.findViewById(R.id.question), answer = publish.findViewById(R.id.answer);
        // The publish checks run in order (topic, then both text fields, then images), so each
        // click here stops at the next unmet one.
        publish.findViewById(R.id.publish).performClick();
        assertEquals("Select A Topic Please.", ShadowToast.getTextOfLatestToast());
        ((Spinner) publish.findViewById(R.id.topic)).setSelection(1);
        publish.findViewById(R.id.publish).performClick();
        assertEquals("Question is Required", question.getError().toString());
        assertEquals("Answer is Required", answer.getError().toString());
        question.setText("Where can I get PrEP?");
        answer.setText("At any health centre.");
        publish.findViewById(R.id.publish).performClick();
        assertEquals("Please select some images first.", ShadowToast.getTextOfLatestToast());

        pickPictures(publish, "stubs/files/topic_hiv.png");
        publish.findViewById(R.id.publish).performClick();
        toast("Your Solution has been sent");

        // The newest post is at index 0 of TOPICS. With one picture BITMAP2 is empty, so the
        // joined string ends in "|".
        JSONObject stored = new JSONObject(server("action=topicsAll")).getJSONArray("TOPICS").getJSONObject(0);
        assertEquals("Where can I get PrEP?|HIV and AIDS.|", stored.getString("QUESTION") + "|" + stored.getString("TOPIC") + "|" + stored.getString("BITMAP2"));
        assertTrue(read(Utilities.img_url + stored.getString("BITMAP1")).length() > 0);
        assertTrue(rows(startApp(), R.id.solutions_list).startsWith("Where can I get PrEP? At any health centre."));

        // Of two files picked, one is no picture: the other is still published.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        question.setText("Is PrEP free?");
        answer.setText("Yes.");
        pickPictures(publish, "stubs/seed.json", "stubs/files/topic_std.png");
        publish.findViewById(R.id.publish).performClick();
        toast("Your Solution has been sent");
        stored = new JSONObject(server("action=topicsAll")).getJSONArray("TOPICS").getJSONObject(0);
        assertEquals("Is PrEP free?|", stored.getString("QUESTION") + "|" + stored.getString("BITMAP2"));
        assertTrue(read(Utilities.img_url + stored.getString("BITMAP1")).length() > 0);
    }

    @Test
    public void editedSolutionIsListedWithItsNewText() throws Exception {
        Activity admin = admin();
        rows(admin, R.id.solutions_list);
        // The first row's update button opens UpdatePost with that post's extras, so its title
        // starts as the stored question.
        row((ListView) admin.findViewById(R.id.solutions_list), 0).findViewById(R.id.update_post).performClick();
        Activity update = nextActivity();
        EditText title = update.findViewById(R.id.postTitle);
        assertEquals("How is HIV passed from one person to another?", title.getText().toString());
        // An empty title is refused with a field error before the edited title is sent.
        title.setText("");
        update.findViewById(R.id.updatePost).performClick();
        assertEquals("Question is Required", title.getError().toString());
        title.setText("How does HIV spread?");
        update.findViewById(R.id.updatePost).performClick();
        toast("Your Solution has been updated");

        // A fresh startApp loads the list from the server again, so the new title must lead it and
        // the old one be gone.
        String solutions = rows(startApp(), R.id.solutions_list);
        assertTrue(solutions, solutions.startsWith("How does HIV spread? Through unprotected sex"));
        assertFalse(solutions.contains("How is HIV passed"));
    }

    @Test
    public void deletedSolutionIsGone() throws Exception {
        Activity admin = admin();
        assertTrue(rows(admin, R.id.solutions_list).contains("How is HIV passed"));
        row((ListView) admin.findViewById(R.id.solutions_list), 0).findViewById(R.id.delete_post).performClick();
        confirmDelete();
        toast("Post has been deleted, changes will be noticed when you reload the posts");
        // As the toast says, the change shows only on a reload, so a fresh startApp is read rather
        // than the old screen.
        assertFalse(rows(startApp(), R.id.solutions_list).contains("How is HIV passed"));
    }
}
