/*
 * Exercises the Messanger screen and the MessageService against the stub server: the chat list,
 * opening a conversation, sending, finding a user, and the poll threads that look for new
 * messages. Those polls sleep between checks on background threads, so several tests wait on real
 * time with Thread.sleep before waitFor. Poll threads are found by walking every live thread and
 * matching its class's enclosing class and simple name. stopPolls interrupts them after each test
 * so that none runs into the next one.
 */
package com.telnezo.peele;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessangerTest extends AppTest {

    /** Signs in as a peer, starts the app and opens the messenger from the messages menu. */
    private static Messanger openMessanger(String email, String name) throws Exception {
        // The type "peer" makes startApp route to the screen with the messages menu item.
        // clickMenuItem fires that item on the returned activity.
        storeUser(email, "secret", name, "peer", "Peele Youth Network");
        shadowOf(startApp()).clickMenuItem(R.id.action_messages);
        return (Messanger) nextActivity();
    }

    /** The list's row at this position, once the list shows that many rows. */
    private static View row(Messanger screen, int list, int position) throws Exception {
        ListView lv = screen.findViewById(list);
        waitFor(() -> {
            // Each check also moves the main looper's clock on by 20 ms, so delayed posts such as
            // timers run, not only messages that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Waits for more than position children, so position 3 waits for four laid-out rows.
            return lv.getChildCount() > position;
        });
        return lv.getChildAt(position);
    }

    private static void send(Messanger screen, String message) {
        ((EditText) screen.findViewById(R.id.replyText)).setText(message);
        screen.findViewById(R.id.sendBtn).performClick();
    }

    private static Messanger openConversationWithPaula() throws Exception {
        Messanger screen = openMessanger("peer@peele.test", "Peter Ouma");
        row(screen, R.id.chats, 0).findViewById(R.id.chat_action).performClick();
        // Waiting for row 3 means the conversation's four seed messages have been shown before the
        // caller goes on.
        row(screen, R.id.bottom_chats, 3);
        return screen;
    }

    private static List<Notification> notifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** How many of the owner's poll threads of this kind are alive (ConversationListThread or ConversationThread). */
    private static long polls(Class<?> owner, String kind) {
        // Counts live threads whose class is nested in owner and has the given simple name.
        // Anonymous thread classes have an empty simple name, so they never match.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.isAlive()
                && thread.getClass().getEnclosingClass() == owner && thread.getClass().getSimpleName().equals(kind)).count();
    }

    private static int count(Messanger screen, int list) {
        // Uses the adapter's count, so items that are not laid out are counted too, unlike in
        // row().
        return ((ListView) screen.findViewById(list)).getAdapter().getCount();
    }

    /**
     * The poll threads of Messanger and MessageService sleep between checks and end only once their
     * screen or service is destroyed; an interrupted one stops (its "Can't sleep" Toast throws off the main thread).
     */
    @After
    public void stopPolls() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Class<?> owner = thread.getClass().getEnclosingClass();
            if (owner == Messanger.class || owner == MessageService.class) {
                // Each matching thread gets up to 5 s to end. join returns after the timeout even
                // if the thread is still alive.
                thread.interrupt();
                thread.join(5000);
            }
        }
    }

    @Test
    public void chatsAreListed() throws Exception {
        View chat = row(openMessanger("peer@peele.test", "Peter Ouma"), R.id.chats, 0);
        assertEquals("Paula Nakato", text(chat, R.id.userName));
        assertEquals("Is it open on Sunday?", text(chat, R.id.short_sms));
    }

    @Test
    public void openedConversationShowsItsMessages() throws Exception {
        Messanger screen = openConversationWithPaula();
        // Child 1 of the flipper is the open conversation.
        assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.viewfillper)).getDisplayedChild());
        assertEquals("Paula Nakato", text(screen.getWindow().getDecorView(), R.id.bottom_name));
        assertEquals("Hello Peter, can we talk?", text(row(screen, R.id.bottom_chats, 0), R.id.message_text));
        assertEquals("Is it open on Sunday?", text(row(screen, R.id.bottom_chats, 3), R.id.message_text));
    }

    @Test
    public void sentMessageIsStoredAndShownAndAnEmptyOneRefused() throws Exception {
        Messanger screen = openConversationWithPaula();
        send(screen, "");
        assertEquals("Please Write something", ShadowToast.getTextOfLatestToast());
        send(screen, "Yes, from ten.");
        // The sent message appears at position 4, after the four seed messages.
        assertEquals("Yes, from ten.", text(row(screen, R.id.bottom_chats, 4), R.id.message_text));
        // Reads the conversation from the other side's address, so the message must be stored for
        // both participants.
        assertTrue(server("action=getConversation&user_email=patient@peele.test&target_email=peer@peele.test")
                .contains("Yes, from ten."));
    }

    @Test
    public void sentMessageShowsInItsOwnChatRow() throws Exception {
        Messanger screen = openMessanger("patient@peele.test", "Paula Nakato");
        // Waits until both chats are listed before opening the first one.
        row(screen, R.id.chats, 1);
        row(screen, R.id.chats, 0).findViewById(R.id.chat_action).performClick();
        row(screen, R.id.bottom_chats, 0);
        send(screen, "Thank you, doctor.");
        // Row 0's preview takes the sent text while row 1 keeps its own last message, so the
        // update has to go only to the chat it belongs to.
        waitFor(() -> text(row(screen, R.id.chats, 0), R.id.short_sms).equals("Thank you, doctor."));
        assertEquals("Is it open on Sunday?", text(row(screen, R.id.chats, 1), R.id.short_sms));
    }

    @Test
    public void foundUserMessagedSeesTheChatAndItsCount() throws Exception {
        Messanger screen = openConversationWithPaula();
        screen.onBackPressed();
        screen.findViewById(R.id.fab).performClick();
        ((EditText) screen.findViewById(R.id.index)).setText("grac");
        ((EditText) screen.findViewById(R.id.index)).setText("grace");
        row(screen, R.id.matchedUsers, 0).findViewById(R.id.chat_action).performClick();
        assertEquals("Grace Achieng", text(screen.getWindow().getDecorView(), R.id.bottom_name));
        assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.viewfillper)).getDisplayedChild());
        waitFor(() -> BottomSheetBehavior.from(screen.findViewById(R.id.design_bottom_sheet)).getState()
                == BottomSheetBehavior.STATE_COLLAPSED);
        send(screen, "Hello Grace");
        assertEquals("Hello Grace", text(row(screen, R.id.bottom_chats, 0), R.id.message_text));
        // Counting one item checks that the conversation was empty before this message.
        assertEquals(1, ((ListView) screen.findViewById(R.id.bottom_chats)).getCount());
        JSONObject chat = new JSONObject(server("action=getChats&user_email=peer2@peele.test")).getJSONArray("CHATS").getJSONObject(0);
        // Joins the sender, the last message and the total into one string, so the recipient's
        // first chat is checked in a single assert.
        assertEquals("peer@peele.test Hello Grace 1", chat.getString("EMAIL") + " " + chat.getString("BUFFER") + " " + chat.getString("TOTAL"));
        assertEquals("1", server("action=count_notifications&user_email=peer2@peele.test"));
        assertEquals(1, count(screen, R.id.matchedUsers));
    }

    @Test
    public void pollNoticesANewMessage() throws Exception {
        Messanger screen = openMessanger("peer@peele.test", "Peter Ouma");
        row(screen, R.id.chats, 0);
        // Waits until the server reports no unread messages for this user, so the later count of
        // "1" comes only from the message sent next.
        waitFor(() -> server("action=count_notifications&user_email=peer@peele.test").equals("0"));
        // Sent straight to the server as another user, so only the poll can bring it to the
        // screen. The server replies "true" on success.
        assertEquals("true", server("action=sendMessage&patient=peer@peele.test&post_id=0000"
                + "&message=Are+you+there%3F&sender_email=patient@peele.test&time=1712563200000"));
        // Twenty real seconds give the list poll a chance to run before the looper is driven in
        // waitFor.
        Thread.sleep(20000);
        waitFor(() -> !notifications().isEmpty() && text(row(screen, R.id.chats, 0), R.id.short_sms).equals("Are you there?"));
        assertEquals("1", text(row(screen, R.id.chats, 0), R.id.count_sms));
        assertEquals("Messages", shadowOf(notifications().get(0)).getContentTitle());
    }

    @Test
    public void pollsRunOnceAndEndWithTheScreen() throws Exception {
        storeUser("peer@peele.test", "secret", "Peter Ouma", "peer", "Peele Youth Network");
        shadowOf(startApp()).clickMenuItem(R.id.action_messages);
        // The test builds the screen itself so that it keeps the controller and can destroy the
        // screen while the test is still running.
        ActivityController<Messanger> controller = Robolectric.buildActivity(Messanger.class, startedIntent()).setup();
        Messanger screen = controller.get();
        row(screen, R.id.chats, 0);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.findViewById(R.id.design_bottom_sheet));
        // Opening and closing the sheet must not start a second list poll, which the count of 1
        // below checks.
        screen.findViewById(R.id.fab).performClick();
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        screen.onBackPressed();
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertEquals(1, polls(Messanger.class, "ConversationListThread"));
        controller.pause().stop().destroy();
        // Twenty-two seconds let any sleeping poll wake up, see that its screen has ended and
        // exit. Both kinds of poll must then be gone.
        Thread.sleep(22000);
        waitFor(() -> polls(Messanger.class, "ConversationListThread") + polls(Messanger.class, "ConversationThread") == 0);
    }

    @Test
    public void conversationPollKeepsToItsChatWhenTheListPollFindsMessages() throws Exception {
        Messanger screen = openConversationWithPaula();
        waitFor(() -> server("action=count_notifications&user_email=peer@peele.test").equals("0"));
        screen.onBackPressed();
        // Two messages from two different senders, so the open conversation can be checked for
        // taking in only its own.
        assertEquals("true", server("action=sendMessage&patient=peer@peele.test&post_id=0000"
                + "&message=Hi+Peter&sender_email=peer2@peele.test&time=1712563200000"));
        assertEquals("true", server("action=sendMessage&patient=peer@peele.test&post_id=0000"
                + "&message=Are+you+there%3F&sender_email=patient@peele.test&time=1712563260000"));
        Thread.sleep(8000); // the conversation poll then asks after the list poll (20 s after opening)
        screen.findViewById(R.id.fab).performClick();
        waitFor(() -> BottomSheetBehavior.from(screen.findViewById(R.id.design_bottom_sheet)).getState()
                == BottomSheetBehavior.STATE_EXPANDED);
        // Leaves time for the conversation poll to run after the list poll has already found both
        // messages.
        Thread.sleep(15000);
        waitFor(() -> count(screen, R.id.bottom_chats) > 0);
        ListView conversation = screen.findViewById(R.id.bottom_chats);
        // Five items are the four seed messages plus the one message from this chat's partner. The
        // other sender's message must not appear.
        assertEquals(5, conversation.getCount());
        assertEquals("Are you there?", conversation.getAdapter().getItem(4));
        // Exactly one conversation poll must be alive, so reopening the list sheet did not start
        // another.
        assertEquals(1, polls(Messanger.class, "ConversationThread"));
    }

    @Test
    public void serviceStartedOnBootNotifiesAndIsRestarted() throws Exception {
        storeUser("peer@peele.test", "secret", "Peter Ouma", "peer", "Peele Youth Network");
        Application app = RuntimeEnvironment.getApplication();
        // Calls the boot receiver directly. Robolectric only records the service intent it starts,
        // so the test builds the service from that intent.
        new BootDeviceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        // Two start commands with start ids 1 and 2 must still leave a single list poll, as the
        // next assert checks.
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, polls(MessageService.class, "ConversationListThread"));
        Thread.sleep(15000);
        waitFor(() -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        // The greeting carries the stored user's name.
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Dear Peter Ouma You have messages"));
        assertEquals(Messanger.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Destroying the service makes it start MessageService again, and Robolectric records that
        // intent without creating a new instance.
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Thread.sleep(16000);
        // No new instance was created, so once the old poll wakes and exits, no list poll may be
        // left.
        waitFor(() -> polls(MessageService.class, "ConversationListThread") == 0);
    }
}
