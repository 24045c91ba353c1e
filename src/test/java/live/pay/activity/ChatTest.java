/*
 * Robolectric tests of the live room's group chat. Each test opens PayActivity as alice against
 * the XMPP server and the HTTP shop API on port 8765. It checks the room from outside through a
 * second LightningCore client, bob, whose received messages and presences land in thread-safe
 * lists that the test polls with Room.waitFor. JUnit makes a new instance for each test, so each
 * test takes a fresh room name and rooms on the server never carry over. Setup has to run before
 * open, because alice's account must exist for the activity to log in.
 */
package live.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.jxm.app.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import live.pay.xmpp.LightningCore;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ShopApi;

/** The room's chat against the chat server that stubs/chat-server starts, with bob as the other occupant. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * nanoTime gives each test its own room, which is why joiningANewRoomCreatesAndConfiguresIt
     * can expect the room not to exist yet.
     */
    private final String roomName = "room" + System.nanoTime();
    private final List<Message> heard = new CopyOnWriteArrayList<>();
    private final List<Presence> seen = new CopyOnWriteArrayList<>();
    private ShopApi api;
    private ActivityController<PayActivity> room;
    private PayActivity activity;
    private LightningCore bob;

    @Before
    public void start() throws Exception {
        // Makes alice's chat account if the server lacks it, then signs that session out again and
        // leaves the login to the activity.
        Room.user("alice").disconnect();
        bob = Room.user("bob");
        api = new ShopApi("stubs").start(8765);
    }

    @After
    public void stop() throws Exception {
        try {
            // The room closes before bob leaves. The finally stops the server even if closing
            // fails, so the next test's start can bind port 8765 again.
            if (room != null) Room.close(room);
            bob.disconnect();
        } finally {
            api.stop();
        }
    }

    private EntityBareJid jid() throws Exception {
        // Must name the same room the activity joins, since open waits for this JID among the
        // activity's joined rooms.
        return JidCreate.entityBareFrom(roomName + "@conference.im.example");
    }

    /** Whether bob, from outside, sees the room made and configured (persistent): a new room stays locked till then. */
    private boolean configured() throws Exception {
        try {
            return MultiUserChatManager.getInstanceFor(bob.getConnection()).getRoomInfo(jid()).isPersistent();
        } catch (XMPPException.XMPPErrorException notThereYet) {
            // Until the activity has created the room, the room-info query fails with this error,
            // which counts here as not configured.
            return false;
        }
    }

    /** Opens the room as alice, nick Alice, and waits until she is in the chat room and it is configured. */
    private void open() throws Exception {
        // This second historyId replaces the one Room.intent took from the show record, so the
        // activity joins this test's room.
        room = Room.open(Room.intent(api.shows.getJSONObject("101"), "101", "alice", "Alice").putExtra("historyId", roomName));
        activity = room.get();
        // The && chain short-circuits, so the connection is read only once the activity has set
        // lightningCore.
        Room.waitFor(() -> activity.lightningCore != null && activity.lightningCore.getConnection().isAuthenticated()
                && MultiUserChatManager.getInstanceFor(activity.lightningCore.getConnection()).getJoinedRooms().contains(jid()) && configured());
    }

    private void bobJoins() throws Exception {
        // From here on, everything bob receives in the room goes into heard and seen.
        bob.joinTheChatRoom(roomName, "bob", heard::add, seen::add);
    }

    @Test
    public void joiningANewRoomCreatesAndConfiguresIt() throws Exception {
        assertFalse(configured());
        open();
        assertTrue(configured());
    }

    @Test
    public void messagesOfAnExistingRoomShowInTheChat() throws Exception {
        bobJoins();
        open();
        // The chat shows each room message as the sender's nick, a colon and the body, so bob's
        // message appears as bob:你好.
        bob.sendChatGroupMessage(roomName, "你好");
        Room.waitFor(() -> Room.chat(activity).contains("bob:你好"));
    }

    @Test
    public void whoComesInIsGreeted() throws Exception {
        open();
        bobJoins();
        // A newcomer is announced by a toast made of the nick, a tab and the greeting text.
        Room.waitFor(() -> Room.toasts(activity).contains("bob\t来了"));
        // Advancing the looper clock three seconds must remove the toast again, so it stays up for
        // at most three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, Room.toasts(activity).size());
    }

    @Test
    public void whatIsTypedReachesTheRoom() throws Exception {
        open();
        bobJoins();
        // Clicking the prompt text opens the input dialog. Sending must close it, and the text
        // must both reach bob and show in the chat under alice's nick Alice.
        Room.click(activity.getWindow().getDecorView(), "说点什么");
        ((EditText) activity.payInput.findViewById(R.id.input)).setText("大家好");
        activity.payInput.findViewById(R.id.send_text).performClick();
        assertFalse(activity.payInput.isShowing());
        Room.waitFor(() -> heard.stream().anyMatch(message -> "大家好".equals(message.getBody())) && Room.chat(activity).contains("Alice:大家好"));
    }

    @Test
    public void chatAndRefreshGoOnAfterSwitchingAwayTillTheRoomCloses() throws Exception {
        open();
        // Cycles the activity as when the user leaves and returns. The chat, the refresh of the
        // watcher count and the disconnect on close must all survive it.
        room.pause().stop().restart().resume();
        bobJoins();
        bob.sendChatGroupMessage(roomName, "还在吗");
        // Changes the record the shop API serves, so the next refresh shows 5 watchers.
        api.shows.getJSONObject("101").put("watchMen", 5);
        Room.waitFor(() -> Room.chat(activity).contains("bob:还在吗") && Room.text(activity.getWindow().getDecorView(), R.id.watch_men).equals("5"));
        Room.close(room);
        room = null;
        // Destroying the activity must close its chat connection.
        assertFalse(activity.lightningCore.getConnection().isConnected());
    }

    @Test
    public void createAccountMakesAnAccountOnlyOnce() throws Exception {
        String name = "user" + System.nanoTime();
        LightningCore core = new LightningCore();
        core.init(RuntimeEnvironment.getApplication());
        core.createAccount(name, "secret");
        try {
            // A second createAccount with the same name must fail with an XMPP error, while login
            // with the first password still works.
            core.createAccount(name, "secret");
            fail("made twice");
        } catch (XMPPException.XMPPErrorException expected) {
        }
        core.login(name, "secret");
        assertTrue(core.getConnection().isAuthenticated());
        core.disconnect();
    }

    @Test
    public void quitRoomLeavesIt() throws Exception {
        bobJoins();
        LightningCore carol = Room.user("carol");
        // carol ignores what she receives; only bob's presence list is checked.
        carol.joinTheChatRoom(roomName, "carol", message -> { }, presence -> { });
        // Occupant presences come from room@service/nick, so the suffix picks out carol's. Her
        // presence is available on entry and unavailable after quitRoom.
        Room.waitFor(() -> seen.stream().anyMatch(p -> p.getFrom().toString().endsWith("/carol") && p.isAvailable()));
        carol.quitRoom(roomName);
        Room.waitFor(() -> seen.stream().anyMatch(p -> p.getFrom().toString().endsWith("/carol") && !p.isAvailable()));
        carol.disconnect();
    }
}
