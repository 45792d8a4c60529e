/*
 * Drives the signed-in peer home screen under Robolectric and checks the screens, intents, toasts
 * and list rows that follow from clicks on its views, drawer items and menu items. Every test
 * starts from the Peer instance that signIn stores and opens. The rows and drawer helpers wrap the
 * two commonest steps: finding a list once it holds an expected number of rows, and firing a
 * navigation item. activeDot reads which slider dot is lit. Some tests change what the server
 * returns with serve, or query it with server, so their assertions depend on the data those calls
 * leave in place.
 */
package com.telnezo.peele;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PeerTest extends AppTest {

    /**
     * The home screen that startApp returned for the stored peer account; the cast in signIn fails
     * the setup if the app opened any other screen.
     */
    private Peer peer;

    @Before
    public void signIn() throws Exception {
        // Storing the account before startApp is what makes the app open Peer instead of the
        // sign-in screen, which SignInTest shows is the first-start default.
        storeUser("peer@peele.test", "secret", "Peter Ouma", "peer", "Peele Youth Network");
        peer = (Peer) startApp();
    }

    /** The list's rows once it shows the given number. */
    private static ListView rows(Activity activity, int id, int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(id);
        // The adapter is null-checked before its count is read, and the child count must be above
        // zero so getChildAt(0) returns a laid-out row; the adapter count is what is matched,
        // because a list lays out only the rows that fit.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() > 0);
        return list;
    }

    /**
     * Invokes the navigation menu item by id as a tap would, without opening the drawer, so the
     * activity's selection handler runs straight away.
     */
    private void drawer(int item) {
        ((NavigationView) peer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void latestPostsAndTheThreeTabsOpenTheirPost() throws Exception {
        peer.findViewById(R.id.readAllPosts).performClick();
        ListView news = rows(peer, R.id.news, 6);
        assertEquals("How is HIV passed from one person to another?", text(news.getChildAt(0), R.id.idTitle));
        // Back must return to the home cards rather than finish the activity, since title2 is read
        // from the same peer afterwards.
        peer.onBackPressed();
        assertEquals("Can STDs be cured?", text(peer, R.id.title2));

        // The second post's tab opens a search whose only result is that post.
        peer.findViewById(R.id.tabsBox2).performClick();
        Activity search = nextActivity();
        ListView found = rows(search, R.id.searchResults, 1);
        assertEquals("Can STDs be cured?", text(found.getChildAt(0), R.id.idTitle));
    }

    @Test
    public void topQuizPerformersOpenTheirQuizProfile() throws Exception {
        waitFor(() -> {
            peer.findViewById(R.id.catItem1).performClick();
            // The click sits inside the condition so it repeats until a profile starts; peek
            // leaves the started intent queued for nextActivity to take.
            return shadowOf(peer).peekNextStartedActivity() != null;
        });
        Activity profile = nextActivity();
        assertEquals("Grace Achieng", text(profile, R.id.userFullName));
        assertEquals("90", text(profile, R.id.hivperformance));
        // the seed has three quiz takers, so the fourth slot opens nothing
        peer.findViewById(R.id.catItem4).performClick();
        assertNull(shadowOf(peer).getNextStartedActivity());
    }

    /** The index of the slider's highlighted dot, or -1 if none is. */
    private static int activeDot(View dots) {
        LinearLayout layout = (LinearLayout) dots;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The full ARGB value is compared exactly, so each dot must be a TextView and any
            // other tint counts as unlit; with two dots where only the second matches, the result
            // is 1.
            if (((TextView) layout.getChildAt(i)).getCurrentTextColor() == 0xFFFF7043) return i;
        }
        return -1;
    }

    @Test
    public void adSliderAdvancesByItselfAndATapOpensTheAd() throws Exception {
        final ViewPager pager = (ViewPager) peer.findViewById(R.id.viewPager);
        final View dots = peer.findViewById(R.id.layoutDots);
        // Both ads and both dots must be present before the dot check, or it would read a
        // half-built slider.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && ((LinearLayout) dots).getChildCount() == 2);
        // the dots mark the page shown, not the next page the pager builds beside it
        assertEquals(pager.getCurrentItem(), activeDot(dots));
        // The pager reaching page 1 with no swipe shows the slider advances on its own.
        waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(1, activeDot(dots));
        pager.getChildAt(0).findViewById(R.id.imageView).performClick();
        Intent ad = startedIntent();
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        assertEquals("https://example.org/free-testing", ad.getDataString());

        // leaving the home screen cancels the slider's timer, so its thread no longer holds the screen
        ActivityController<Peer> home = Robolectric.buildActivity(Peer.class).setup();
        // The timer is read straight off the activity field; waiting until it is non-null ensures
        // the slider started one before teardown.
        waitFor(() -> home.get().timer != null);
        home.pause().stop().destroy();
        // java.util.Timer throws IllegalStateException from schedule once cancelled, which is how
        // the test sees that destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> home.get().timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void entriesThatLackAFieldAreLeftOutWhole() throws Exception {
        // The template has three holes: the id, the question and an optional trailing field;
        // passing an empty string for the last drops TOPIC entirely.
        String post = "{\"ID\":\"%d\",\"QUESTION\":\"%s\",\"DESCRIPTION\":\"\",\"BITMAP1\":\"\",\"BITMAP2\":\"\",\"BITMAP3\":\"\",\"BITMAP4\":\"\"%s}";
        // Only the second post lacks TOPIC, so posts 1 and 3 remain: two rows, with Third as the
        // latest card in title2.
        serve("topicsAll", "{\"TOPICS\":[" + String.format(post, 1, "First", ",\"TOPIC\":\"STDs.\"") + ","
                + String.format(post, 2, "Second", "") + "," + String.format(post, 3, "Third", ",\"TOPIC\":\"STDs.\"") + "]}");
        final Activity home = launch(new Intent(peer, Peer.class));
        // Waiting on title2 proves the served data, not the seed, reached this fresh home screen.
        waitFor(() -> "Third".equals(text(home, R.id.title2)));
        assertEquals(2, ((ListView) home.findViewById(R.id.news)).getAdapter().getCount());

        // The first ad has no URLS, so only the second survives; the pager then holds one page,
        // and tapping it opens that page's link.
        serve("getAds", "{\"ADS\":[{\"IMAGES\":\"ad_1.png\"},{\"IMAGES\":\"ad_2.png\",\"URLS\":\"https://example.org/youth-corner\"}]}");
        final ViewPager pager = (ViewPager) launch(new Intent(peer, Peer.class)).findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1 && pager.getChildCount() == 1);
        pager.getChildAt(0).findViewById(R.id.imageView).performClick();
        assertEquals("https://example.org/youth-corner", startedIntent().getDataString());

        // Here the optional hole comes before DATE and carries NAME; entry 2 gets none.
        String question = "{\"ID\":\"%d\",\"BITMAP\":\"\",%s\"DATE\":\"1 May\",\"EMAIL\":\"a@peele.test\",\"QUESTION\":\"%s\",\"ANSWERS\":\"{}\"}";
        serve("fetchClientFrequentQuestions", "{\"QUESTIONS\":[" + String.format(question, 1, "\"NAME\":\"Ann\",", "One?") + ","
                + String.format(question, 2, "", "Two?") + "," + String.format(question, 3, "\"NAME\":\"Cat\",", "Three?") + "]}");
        drawer(R.id.std);
        // Two rows out of three, and row 1 belongs to Cat, so the entry without NAME was left out
        // rather than shown blank.
        ListView list = rows(nextActivity(), R.id.posts, 2);
        assertEquals("Cat", text(list.getChildAt(1), R.id.userName));
        assertEquals("Three?", text(list.getChildAt(1), R.id.description));
    }

    @Test
    public void searchSuggestsAndListsTheMatches() throws Exception {
        final AutoCompleteTextView box = (AutoCompleteTextView) peer.findViewById(R.id.askNote);
        // Searching with an empty box must stop at a warning.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        toast("Enter a key word!.");

        // the window is shown and has the focus, as on a phone, so suggestions may drop down
        ViewRootImpl window = (ViewRootImpl) peer.getWindow().getDecorView().getParent();
        window.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        box.requestFocus();
        box.setText("health");
        waitFor(box::isPopupShowing);
        // The first suggestion is a topic title, trailing period included, and that exact text
        // becomes the search's input extra.
        assertEquals("Maternal Health.", box.getAdapter().getItem(0));
        box.setListSelection(0);
        box.performCompletion();
        Intent chosen = startedIntent();
        assertEquals("Maternal Health.", chosen.getStringExtra("input"));
        // Searching on the full topic title finds only that topic.
        rows(launch(chosen), R.id.searchResults, 1);

        box.setText("health");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the word is in the Maternal Health topic and in three answers
        rows(nextActivity(), R.id.searchResults, 4);
    }

    @Test
    public void topicIconsOpenTheirQuestionsAndRefreshShowsNewOnes() throws Exception {
        // The two arrays run in parallel: icon i must send subjects[i] as the subject extra.
        int[] icons = {R.id.fhiv, R.id.fstd, R.id.fmartanal, R.id.ffamily, R.id.fteenage, R.id.fmenstruation};
        String[] subjects = {"HIV and AIDS.", "STDs.", "Maternal Health.", "Family Planning.", "Teenage Pregnancies.", "Menstruation."};
        Intent intent = null;
        for (int i = 0; i < icons.length; i++) {
            peer.findViewById(icons[i]).performClick();
            // An intent is taken for each icon so every one is checked; only the last, for
            // Menstruation, is kept to launch.
            intent = startedIntent();
            assertEquals(subjects[i], intent.getStringExtra("subject"));
        }
        Activity menstruation = launch(intent);
        ListView list = rows(menstruation, R.id.pqnlist2, 1);
        assertEquals("Is it normal for periods to be irregular?", text(list.getChildAt(0), R.id.idTitle));

        // Adds a question through the server's add_topic_data action; the email's @ is pre-encoded
        // as %40 and the question is URL-encoded, so both arrive intact.
        assertEquals("true", server("action=add_topic_data&topic=Menstruation.&userEmail=peer%40peele.test"
                + "&question=" + URLEncoder.encode("What helps period pain?", "UTF-8") + "&description=Rest"));
        // Refresh must fetch again, and the added question shows in row 0, ahead of the seeded
        // one.
        shadowOf(menstruation).clickMenuItem(R.id.action_refresh);
        list = rows(menstruation, R.id.pqnlist2, 2);
        assertEquals("What helps period pain?", text(list.getChildAt(0), R.id.idTitle));

        // a question's picture slider marks the picture shown, not the one built beside it
        list = rows(launch(new Intent(peer, FrequentQnsPeer.class).putExtra("subject", "STDs.")), R.id.pqnlist2, 1);
        View dots = list.getChildAt(0).findViewById(R.id.layoutDots);
        // The single STDs question carries two pictures, hence two dots, with dot 0 lit for the
        // first page.
        assertEquals(2, ((LinearLayout) dots).getChildCount());
        assertEquals(0, activeDot(dots));
    }

    @Test
    public void drawerTopicOpensItsQuestionsAndAQuestionsAnswers() throws Exception {
        drawer(R.id.std);
        Activity faq = nextActivity();
        ListView list = rows(faq, R.id.posts, 1);
        assertEquals("I have a rash that itches. Is it an STD?", text(list.getChildAt(0), R.id.description));
        assertEquals("Paula Nakato", text(list.getChildAt(0), R.id.userName));

        // Tapping comments shows the answers in the same activity: ansQuestion repeats the
        // question, and bottom_chats lists the answers numbered from 1.
        list.getChildAt(0).findViewById(R.id.comments).performClick();
        assertEquals("I have a rash that itches. Is it an STD?", text(faq, R.id.ansQuestion));
        ListView answers = rows(faq, R.id.bottom_chats, 1);
        assertEquals("1. It may not be. Please come to the clinic so we can look at it.", text(answers.getChildAt(0), R.id.answer));
    }

    @Test
    public void sessionReportChecksEachFieldUploadsThePhotoAndIsSent() throws Exception {
        shadowOf(peer).clickMenuItem(R.id.action_report);
        // The report form is a dialog, so its views are found on the dialog rather than on the
        // activity.
        Dialog report = ShadowDialog.getLatestDialog();
        View submit = report.findViewById(R.id.submit_report);
        // Each refusal names the first missing choice, checked in the order session, topic, then
        // image, before any text field.
        submit.performClick();
        toast("Select A Session.");
        ((Spinner) report.findViewById(R.id.session)).setSelection(1);
        submit.performClick();
        toast("Please Select A Topic.");
        ((Spinner) report.findViewById(R.id.sessionTopic)).setSelection(2);
        submit.performClick();
        toast("Please Select An Image.");

        report.findViewById(R.id.cam).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(peer).getNextStartedActivityForResult();
        // cam starts a chooser, so the wrapped ACTION_GET_CONTENT intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The content URI resolves to a local PNG so the upload has real bytes to send.
        shadowOf(peer.getContentResolver()).registerInputStream(photo, new FileInputStream("stubs/files/ad_1.png"));
        // Returning the pick to the same request starts the upload; the toast and the now visible
        // icam show it finished.
        shadowOf(peer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        toast("File Upload Complete please submit your form.");
        assertEquals(View.VISIBLE, report.findViewById(R.id.icam).getVisibility());

        submit.performClick();
        // With the image in place, the four text fields are checked together under one message.
        toast("Fill out all the required fields");
        ((EditText) report.findViewById(R.id.ttPaticipantsNo)).setText("12");
        ((EditText) report.findViewById(R.id.editText)).setText("5");
        ((EditText) report.findViewById(R.id.editText2)).setText("7");
        ((EditText) report.findViewById(R.id.editText3)).setText(" ");
        submit.performClick();
        // a venue of only a space is refused by the server: the wait ends and the user is told
        toast("Your report was not sent, try again");
        // pdialog is read off Peer, so it has to stay a reachable field; after a refusal it must
        // be closed again.
        assertTrue(!peer.pdialog.isShowing());
        ((EditText) report.findViewById(R.id.editText3)).setText("Youth centre");
        submit.performClick();
        // the stand-in answers true only once it has stored the report
        toast("Your Question has been sent");
        // After a send, the venue field is emptied.
        assertEquals("", ((EditText) report.findViewById(R.id.editText3)).getText().toString());
    }

    @Test
    public void unreadBadgeShowsTheCountAndOpensMessages() throws Exception {
        final Toolbar toolbar = (Toolbar) peer.findViewById(R.id.toolbar);
        // Each link is null-checked because the menu, its action view and the count text can
        // appear at different times; 2 is this peer's unread count.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_messages) != null
                && toolbar.getMenu().findItem(R.id.action_messages).getActionView() != null
                && "2".equals(text(toolbar.getMenu().findItem(R.id.action_messages).getActionView(), R.id.cartCountTextView)));
        View badge = toolbar.getMenu().findItem(R.id.action_messages).getActionView();
        // Tapping the badge opens Messanger and hides the count.
        badge.performClick();
        assertEquals(Messanger.class.getName(), startedIntent().getComponent().getClassName());
        assertEquals(View.INVISIBLE, badge.findViewById(R.id.cartCountTextView).getVisibility());
    }

    @Test
    public void drawerSharesTheAppAndOpensMyProfile() throws Exception {
        assertEquals("peer@peele.test", text(((NavigationView) peer.findViewById(R.id.nav_view)).getHeaderView(0), R.id.victimEmail));
        drawer(R.id.nav_share);
        // Sharing also goes through a chooser, so the SEND intent is unwrapped from EXTRA_INTENT;
        // its text must carry the app's package id.
        Intent share = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.telnezo.peele"));

        drawer(R.id.userprofile);
        final Activity profile = nextActivity();
        waitFor(() -> "Peter Ouma".equals(text(profile, R.id.userFullName)));
        // This peer's own score is 80, unlike Grace's 90.
        assertEquals("80", text(profile, R.id.hivperformance));
    }

    @Test
    public void askADoctorChecksTheFormAndTheQuestionReachesDoctors() throws Exception {
        peer.findViewById(R.id.fask).performClick();
        Activity ask = nextActivity();
        View send = ask.findViewById(R.id.askSend);
        send.performClick();
        assertEquals("Please Select A Topic.", ShadowToast.getTextOfLatestToast());
        ((Spinner) ask.findViewById(R.id.askTopic)).setSelection(3);
        send.performClick();
        assertEquals("Please write your question.", ShadowToast.getTextOfLatestToast());
        ((EditText) ask.findViewById(R.id.askQuestion)).setText("Is a clinic visit free for teens?");
        send.performClick();
        toast("Your Question has been sent");
        assertEquals("", text(ask, R.id.askQuestion));
        // Reading the doctors' question list back from the server proves the question was stored;
        // the match includes the space after each colon, as the server writes its JSON.
        String questions = server("action=get_doctor_questions");
        assertTrue(questions, questions.contains("\"DESCRIPTION\": \"Is a clinic visit free for teens?\""));
        assertTrue(questions.contains("\"TOPIC\": \"Maternal Health.\""));
    }
}
