/*
 * Covers the screens that the peer's home screen opens: the people posts list with its add, edit
 * and delete sheet, likes and comments, the HIV quiz, public profiles, and My Referrals with their
 * voice notes. signIn stores a peer before each test and keeps the home screen in peer. Tests move
 * between screens with nextActivity, which launches the intent that the app started last. Server
 * data arrives asynchronously, so the list helpers wait on the adapter count and on layout. Where
 * stored data matters, tests read it back with server(). One test swaps the server with serve(),
 * and others seed it through its API before opening a screen.
 */
package com.telnezo.peele;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens Peer opens: people posts, the quiz, public profiles and My Referrals. */
public class PeerScreensTest extends AppTest {

    private Peer peer;

    @Before
    public void signIn() throws Exception {
        storeUser("peer@peele.test", "secret", "Peter Ouma", "peer", "Peele Youth Network");
        // The cast assumes that a "peer" user is routed to Peer. Any other screen throws
        // ClassCastException here.
        peer = (Peer) startApp();
    }

    /** The list once it has the given number of rows, laid out. */
    private static ListView rows(Activity activity, int id, int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(id);
        // Requires an exact item count, at least one laid-out child and no pending layout, so
        // getChildAt returns rows drawn from the current data. Extra items fail the wait.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && list.getChildCount() > 0 && !list.isLayoutRequested());
        return list;
    }

    /** Waits until the posts list shows the given text in row 0's view with the given id. */
    private static View firstPost(Activity posts, int id, String expected) throws Exception {
        final ListView list = (ListView) posts.findViewById(R.id.posts);
        // Matches the text in row 0, because new or changed posts are expected at the top.
        waitFor(() -> list.getChildCount() > 0 && expected.equals(text(list.getChildAt(0), id)));
        return list.getChildAt(0);
    }

    private static void ownPostMenu(View row, int item) {
        row.findViewById(R.id.button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the item found by its id, which is what a
        // tap on that item would call.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void newPostIsCheckedListedEditedAndDeleted() throws Exception {
        peer.findViewById(R.id.talk).performClick();
        Activity posts = nextActivity();
        // Two seed posts are expected, and "Thank you" is the newest one.
        ListView list = rows(posts, R.id.posts, 2);
        assertEquals("Thank you", text(list.getChildAt(0), R.id.title));

        posts.findViewById(R.id.fab).performClick();
        View sheet = posts.findViewById(R.id.design_bottom_sheet);
        EditText subject = (EditText) sheet.findViewById(R.id.subject);
        EditText description = (EditText) sheet.findViewById(R.id.description);
        // Saving with both fields empty sets an error on each of them, not only on the first.
        posts.findViewById(R.id.btn_save).performClick();
        assertEquals("Topic is required to continue", subject.getError().toString());
        assertEquals("Content is required to continue", description.getError().toString());

        subject.setText("Youth corner");
        description.setText("Open every Friday.");
        posts.findViewById(R.id.btn_save).performClick();
        View mine = firstPost(posts, R.id.title, "Youth corner");
        assertEquals("Peter Ouma", text(mine, R.id.userName));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.button).getVisibility());
        // Only the author's own post shows the menu button; another author's row has it invisible.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.button).getVisibility());

        ownPostMenu(mine, R.id.updateUP);
        // The edit item fills the sheet with the post's current subject.
        assertEquals("Youth corner", subject.getText().toString());
        subject.setText("Youth corner moved");
        posts.findViewById(R.id.btn_update).performClick();
        firstPost(posts, R.id.title, "Youth corner moved");
        assertTrue(server("action=get_people_posts").contains("Youth corner moved"));

        // The row is looked up again after the reload, since the earlier row view may have been
        // replaced.
        ownPostMenu(((ListView) posts.findViewById(R.id.posts)).getChildAt(0), R.id.deleteUP);
        firstPost(posts, R.id.title, "Thank you");
        // "Youth corner" is also a prefix of the edited subject, so this checks that no version of
        // the post remains.
        assertTrue(!server("action=get_people_posts").contains("Youth corner"));
    }

    @Test
    public void postsAreLikedCommentedAndOpenTheAuthorsProfile() throws Exception {
        peer.findViewById(R.id.talk).performClick();
        Activity posts = nextActivity();
        ListView list = rows(posts, R.id.posts, 2);
        list.getChildAt(0).findViewById(R.id.like).performClick();
        // Row 0's like count must read "1 Likes" after a single like.
        firstPost(posts, R.id.likeCount, "1 Likes");

        list = (ListView) posts.findViewById(R.id.posts);
        list.getChildAt(1).findViewById(R.id.comments).performClick();
        assertEquals(1, ((ViewFlipper) posts.findViewById(R.id.viewfillper)).getDisplayedChild());
        // The comments page is child 1 of the flipper, and the second post has two seed comments.
        ListView comments = rows(posts, R.id.bottom_chats, 2);
        assertEquals("I will be there.", text(comments.getChildAt(0), R.id.comment));
        posts.findViewById(R.id.sendBtn).performClick();
        assertEquals("Content is required to continue", ((EditText) posts.findViewById(R.id.replyText)).getError().toString());
        ((EditText) posts.findViewById(R.id.replyText)).setText("See you at ten.");
        posts.findViewById(R.id.sendBtn).performClick();
        // Taken right after sending, so it is the progress dialog for this comment.
        Dialog wait = ShadowDialog.getLatestDialog();
        list.getAdapter().getView(0, null, list); // a row redrawn while the comment is on its way
        comments = rows(posts, R.id.bottom_chats, 3);
        // The dialog must close once the comment arrives, even though a row was redrawn in the
        // meantime.
        assertFalse(wait.isShowing());
        // Builds row 2 straight from the adapter, since it may not be laid out on screen.
        assertEquals("See you at ten.", text(comments.getAdapter().getView(2, null, comments), R.id.comment));

        posts.onBackPressed();
        list.getChildAt(1).findViewById(R.id.chat_action).performClick();
        Activity profile = nextActivity();
        assertEquals("peer2@peele.test", profile.getIntent().getStringExtra("userEmail"));
        // Profile fields load asynchronously, so the test waits for the name before reading the
        // counts. "90" is the HIV score stored for this user.
        waitFor(() -> "Grace Achieng".equals(text(profile, R.id.userFullName)));
        assertEquals("1", text(profile, R.id.totalPosts));
        assertEquals("Peele Youth Network", text(profile, R.id.userOrganization));
        assertEquals("90", text(profile, R.id.hivperformance));
    }

    @Test
    public void quizCountsAnswersShowsTheRingAndStoresTheScore() throws Exception {
        peer.findViewById(R.id.quizActivity).performClick();
        Activity tabs = nextActivity();
        tabs.findViewById(R.id.hivTab).performClick();
        // The path runs from home to the quiz tabs, then from the HIV tab to the quiz screen.
        Activity quiz = nextActivity();
        assertEquals("HIV and AIDS.", text(quiz, R.id.topicTitle));
        ViewFlipper pages = (ViewFlipper) quiz.findViewById(R.id.viewfillper);
        RadioGroup answers = (RadioGroup) quiz.findViewById(R.id.orgs);

        quiz.findViewById(R.id.startQuiz).performClick();
        // Start flips the quiz to page 1, where the questions are shown.
        waitFor(() -> pages.getDisplayedChild() == 1);
        assertEquals("HIV can be passed on by:", text(quiz, R.id.question));
        assertEquals(3, answers.getChildCount());
        answers.getChildAt(1).performClick(); // Unprotected sex: correct
        quiz.findViewById(R.id.nextQn).performClick();
        assertEquals("Correct", ShadowToast.getTextOfLatestToast());
        assertEquals("Is there a cure for HIV?", text(quiz, R.id.question));
        quiz.findViewById(R.id.nextQn).performClick(); // left unanswered
        assertEquals("ARVs should be taken:", text(quiz, R.id.question));
        answers.getChildAt(1).performClick(); // Only when sick: wrong
        quiz.findViewById(R.id.nextQn).performClick();

        // Page 2 is the summary: three questions, two answered, one correct, one wrong and one
        // unanswered.
        assertEquals(2, pages.getDisplayedChild());
        assertTrue(quiz.findViewById(R.id.circleDisplay).isShown());
        assertEquals("3", text(quiz, R.id.totalQuestions));
        assertEquals("2", text(quiz, R.id.answeredQuestions));
        assertEquals("1", text(quiz, R.id.correctAnswers));
        assertEquals("1", text(quiz, R.id.wrongAnswers));
        assertEquals("1", text(quiz, R.id.unansweredQuestions));
        // The score is 1 correct out of 3 questions, about 33.3%, and it is shown as 33.
        waitFor(() -> "Your score of 33% has been saved.".equals(ShadowToast.getTextOfLatestToast()));
        // The score is stored on the public profile under "HIV".
        assertTrue(server("action=fetchPublicProfile&userEmail=peer%40peele.test").contains("\"HIV\": \"33\""));

        // the on-screen back leads from the summary to the start, not to the finished quiz's last answer
        quiz.findViewById(R.id.goback2).performClick();
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void postThatLacksAFieldIsLeftOut() throws Exception {
        // The last %s either adds a DATE field or is empty, so post 2 is built without DATE.
        String post = "{\"ID\":\"%d\",\"BITMAP\":\"\",\"NAME\":\"%s\",\"EMAIL\":\"%s@peele.test\",\"SUBJECT\":\"%s\",\"DESCRIPTION\":\"\","
                + "\"POST_LIKES\":\"0\",\"POST_COMMENTS\":\"0\"%s}";
        // serve replaces the stub server. get_people_posts gets these three posts, and every other
        // action gets "true".
        serve("get_people_posts", "{\"POSTS\":[" + String.format(post, 1, "Ann", "ann", "First", ",\"DATE\":\"1 May\"") + ","
                + String.format(post, 2, "Bob", "bob", "Second", "") + "," + String.format(post, 3, "Cat", "cat", "Third", ",\"DATE\":\"3 May\"") + "]}");
        peer.findViewById(R.id.talk).performClick();
        Activity posts = nextActivity();
        for (int load = 0; load < 2; load++) { // the screen's load, then the list's own reload after a like
            // Three posts come in but two rows go out, because post 2 lacks DATE. Row 1 is
            // therefore the third post.
            ListView list = rows(posts, R.id.posts, 2);
            View third = list.getChildAt(1);
            // Four fields are joined with "|" so they are checked in one assert. short_sms shows
            // the author's address.
            assertEquals("Cat|3 May|cat@peele.test|Third", text(third, R.id.userName) + "|" + text(third, R.id.date) + "|" + text(third, R.id.short_sms) + "|" + text(third, R.id.title));
            Object shown = list.getAdapter();
            list.getChildAt(0).findViewById(R.id.like).performClick();
            // A new adapter marks the reload that the like started, so the next pass checks that
            // the reload leaves the post out too.
            waitFor(() -> list.getAdapter() != shown);
        }
    }

    @Test
    public void referralsListAndTheirVoiceNoteDownloadsAndPlays() throws Exception {
        // Seeds one referral through the server's API, naming the voice note that the test
        // downloads.
        assertEquals("true", server("action=referUser&sender_email=doctor%40peele.test&patient=peer%40peele.test"
                + "&tTopic=STDs.&tDescription=Please+see+the+clinic&imageName=question_1.png&audioName=question_1.wav"));
        // a player behaves as on a device: start() before it is prepared is an error
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A one-element array lets the create listener hand the latest player back to the test.
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            player[0] = shadow;
        });
        ((NavigationView) peer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.myReferrals, 0);
        Activity referrals = nextActivity();
        View row = rows(referrals, R.id.lv_referals, 1).getChildAt(0);
        assertEquals("Please see the clinic", text(row, R.id.questionDescription));
        assertEquals("Dr. Daniel Mwangi", text(row, R.id.healthWorkerName));
        assertEquals(View.VISIBLE, row.findViewById(R.id.functional_layout).getVisibility());

        row.findViewById(R.id.ButtonDownload).performClick();
        waitFor(() -> row.findViewById(R.id.ButtonTestPlayPause).getVisibility() == View.VISIBLE);
        File note = new File(Environment.getExternalStorageDirectory(), "HecVoiceNotes/question_1.wav");
        assertEquals(new File("stubs/files/question_1.wav").length(), note.length());

        row.findViewById(R.id.ButtonTestPlayPause).performClick();
        // Waits rather than asserting at once, so a start that happens after the click also
        // passes.
        waitFor(() -> player[0].getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** The referrals list after the seed doctor referred peer once for each voice note name. */
    private ListView referralsWithNotes(String... audio) throws Exception {
        // Adds one referral for each note name, and the helper then waits for exactly that many
        // rows.
        for (String name : audio) {
            assertEquals("true", server("action=referUser&sender_email=doctor%40peele.test&patient=peer%40peele.test"
                    + "&tTopic=STDs.&tDescription=Please+see+the+clinic&imageName=question_1.png&audioName=" + name));
        }
        ((NavigationView) peer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.myReferrals, 0);
        return rows(nextActivity(), R.id.lv_referals, audio.length);
    }

    @Test
    @Config(qualifiers = "h2000dp") // both rows on screen
    public void playOnAnotherReferralPlaysItsNote() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "HecVoiceNotes");
        notes.mkdirs();
        for (String downloaded : new String[]{"question_1.wav", "note_2.wav"}) {
            // Both notes are copies of the stub file, placed where downloads land, so both rows
            // can play without a download.
            Files.copy(new File("stubs/files/question_1.wav").toPath(), new File(notes, downloaded).toPath());
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            player[0] = shadow;
        });
        final ListView list = referralsWithNotes("question_1.wav", "note_2.wav");
        // The tall screen set in @Config lets both rows be laid out at once.
        waitFor(() -> list.getChildCount() == 2);

        list.getChildAt(1).findViewById(R.id.ButtonTestPlayPause).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        list.getChildAt(0).findViewById(R.id.ButtonTestPlayPause).performClick();
        // After the second click, the latest player must be started, not left in a failed state.
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // The asserted source shows that row 0 holds note_2.wav, the later referral, so the player
        // switched to that row's own note.
        assertEquals(DataSource.toDataSource(new File(notes, "note_2.wav").getPath()), player[0].getDataSource());
    }

    @Test
    public void failedNoteDownloadIsNotShownAsDone() throws Exception {
        // No file exists behind this name, so the download fails.
        View row = referralsWithNotes("gone.wav").getChildAt(0);
        row.findViewById(R.id.ButtonDownload).performClick();
        toast("Download failed");
        assertEquals(View.VISIBLE, row.findViewById(R.id.ButtonDownload).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ButtonTestPlayPause).getVisibility());
        // A failed download must not leave a file under HecVoiceNotes that would look finished.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "HecVoiceNotes/gone.wav").exists());
    }
}
