/*
 * Drives the doctor's screen under Robolectric against the stub server started by AppTest. Each
 * test signs in as the seed doctor through question(), which starts the app and waits for the
 * question list, then acts on a row and checks the screen, its toasts or the server. The screen is
 * reached through static fields of Doctor (viewfillper, replyText, sendBtn, behavior, user_email,
 * problemSolutionsList), so the tests read state that the activity keeps in its class rather than
 * in the instance.
 */
package com.telnezo.peele;

import android.app.Activity;
import android.os.Environment;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DoctorTest extends AppTest {

    /**
     * Set by the first question() call of a test and reused after that, so later calls only wait
     * for the rows and do not start the app again. JUnit makes a new instance for each test, so
     * each test signs in once.
     */
    private Doctor doctor;

    /** Signs in as the seed doctor and waits for the two questions sent to doctors. */
    private View question(final int position) throws Exception {
        if (doctor == null) {
            storeUser("doctor@peele.test", "secret", "Dr. Daniel Mwangi", "Doctor", "City Health Centre");
            doctor = (Doctor) startApp();
        }
        final ListView list = (ListView) doctor.findViewById(R.id.doctor_questions);
        // Waits for exactly two laid-out rows, so a server that returns more or fewer questions
        // fails the wait. The position counts laid-out children, not adapter items.
        waitFor(() -> list.getChildCount() == 2);
        return list.getChildAt(position);
    }

    private static String answers() throws Exception {
        // Waits for at least one row, so an answer list that stays empty fails the wait instead of
        // giving "". The row texts are joined with newlines, and callers match them with contains.
        final ListView list = Doctor.problemSolutionsList;
        waitFor(() -> list.getChildCount() > 0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) shown.append(text(list.getChildAt(i), R.id.answer)).append('\n');
        return shown.toString();
    }

    @Test
    public void listShowsTheQuestionsSentToDoctors() throws Exception {
        View hiv = question(0);
        assertEquals("HIV and AIDS.", text(hiv, R.id.idTitle));
        assertEquals("Where can young people test for HIV for free?", text(hiv, R.id.idDescription));
        assertEquals("Peter Ouma", text(hiv, R.id.patientName));
        // Compares the resource id that Robolectric recorded for the row image's drawable, not the
        // pixels.
        assertEquals(R.mipmap.hiv2, shadowOf(((ImageView) hiv.findViewById(R.id.idPic)).getDrawable()).getCreatedFromResId());
        assertEquals("STDs.", text(question(1), R.id.idTitle));
        assertEquals("Paula Nakato", text(question(1), R.id.patientName));
    }

    @Test
    public void answersOpenAndBackReturnsToTheList() throws Exception {
        question(1).findViewById(R.id.replyBox).performClick();
        // Child 1 of the flipper is the answers view, and back returns to child 0.
        assertEquals(1, Doctor.viewfillper.getDisplayedChild());
        assertTrue(answers().contains("Please come to the clinic"));
        doctor.onBackPressed();
        assertEquals(0, Doctor.viewfillper.getDisplayedChild());
    }

    @Test
    public void replyIsSentToTheOpenedQuestionAndListed() throws Exception {
        question(0).findViewById(R.id.replyBox).performClick();
        Doctor.replyText.setText("Come on Monday morning.");
        Doctor.sendBtn.performClick();
        // The emptied reply field is the sign that the send has finished. showedToast then matches
        // any toast shown in the test, not only the latest one.
        waitFor(() -> Doctor.replyText.getText().length() == 0);
        assertTrue(ShadowToast.showedToast("Your Response on Peter Ouma's problem has been sent, Thank you."));
        doctor.onBackPressed();
        // Reopening the same question reloads its answers, so the reply only shows if the server
        // stored it.
        question(0).findViewById(R.id.replyBox).performClick();
        assertTrue(answers().contains("Come on Monday morning."));
    }

    @Test
    public void emptyReplyIsRefused() throws Exception {
        question(0).findViewById(R.id.replyBox).performClick();
        Doctor.sendBtn.performClick();
        // Read at once without waiting, so the refusal has to happen during the click.
        assertEquals("Please provide your answer.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referredAskerSeesTheReferral() throws Exception {
        question(0).findViewById(R.id.referUser).performClick();
        waitFor(() -> Doctor.behavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals("peer@peele.test", Doctor.user_email.getText().toString());
        doctor.findViewById(R.id.referBtn).performClick();
        toast("Referral message has been sent");
        // Asks the server directly, with the asker's address URL-encoded, so it checks that the
        // referral was stored with the question text and the doctor's name.
        String referrals = server("action=getUserReferals&patient=peer%40peele.test");
        assertTrue(referrals.contains("Where can young people test for HIV for free?") && referrals.contains("Dr. Daniel Mwangi"));
        doctor.onBackPressed();
        // Back has to collapse the referral sheet as well as leave the screen state intact.
        waitFor(() -> Doctor.behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Test
    public void voiceNoteDownloadsPlaysAndPauses() throws Exception {
        // players behave as on a device: start() before one is prepared is an error
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Each player created during the test is recorded in creation order, so the last one
        // belongs to the last row that was built.
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        final View row = question(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.functional_layout).getVisibility());
        row.findViewById(R.id.ButtonDownload).performClick();
        waitFor(() -> row.findViewById(R.id.ButtonTestPlayPause).getVisibility() == View.VISIBLE);
        // The download lands in external storage under HecVoiceNotes. Matching its byte length
        // against the stub file checks that the whole file was written.
        File note = new File(Environment.getExternalStorageDirectory(), "HecVoiceNotes/question_1.wav");
        assertEquals(new File("stubs/files/question_1.wav").length(), note.length());

        // Taken after the download, since the play button is expected to drive the most recently
        // created player.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        row.findViewById(R.id.ButtonTestPlayPause).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        row.findViewById(R.id.ButtonTestPlayPause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // each row built replaced the shared player, and the ones replaced were released
        for (ShadowMediaPlayer replaced : players.subList(0, players.size() - 1)) {
            // END is the state of a released player, so no earlier player may be left open.
            assertEquals(ShadowMediaPlayer.State.END, replaced.getState());
        }
    }

    @Test
    public void tappingTheQuestionOpensTheAskersProfile() throws Exception {
        question(0).findViewById(R.id.questionBox).performClick();
        Activity profile = nextActivity();
        assertEquals(PublicProfile.class, profile.getClass());
        // The asker's address travels to PublicProfile as the userEmail extra.
        assertEquals("peer@peele.test", profile.getIntent().getStringExtra("userEmail"));
    }
}
