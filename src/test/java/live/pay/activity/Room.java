package live.pay.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jxm.app.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import live.pay.xmpp.LightningCore;

import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the live room as its caller does, from a show record of the shop API, and drives it. */
class Room {

    static Intent intent(JSONObject show, String showId, String userID, String nickName) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("onlineShowHistoryId", showId)
                .putExtra("historyId", show.getString("historyId"))
                .putExtra("userID", userID)
                .putExtra("nickName", nickName)
                .putExtra("followFlag", false)
                .putExtra("notice", "欢迎光临")
                .putExtra("shareLinkText", "http://localhost/live/" + showId)
                .putExtra("onlineShowRecordViewData", new JSONObject().put("body", new JSONObject().put("data", show)).toString());
    }

    /** Signs this user in to the chat with the room's password, making the account where the server has none. */
    static LightningCore user(String name) throws Exception {
        LightningCore core = new LightningCore();
        core.init(RuntimeEnvironment.getApplication());
        try {
            core.createAccount(name, "123456");
        } catch (XMPPException.XMPPErrorException alreadyMade) {
        }
        core.login(name, "123456");
        return core;
    }

    static ActivityController<PayActivity> open(Intent intent) {
        return Robolectric.buildActivity(PayActivity.class, intent).setup();
    }

    /** Stops and destroys the room once its chat thread has made its client. */
    static void close(ActivityController<PayActivity> room) throws Exception {
        waitFor(() -> room.get().lightningCore != null && room.get().lightningCore.getConnection() != null);
        room.pause().stop().destroy();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view under root that shows this text. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null && view.performClick());
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row at this position of a list, as its adapter binds it. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** What the room's chat list shows, row by row. */
    static List<String> chat(PayActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.infoRecyclerView.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) row(activity.infoRecyclerView, i).findViewById(R.id.info_text)).getText().toString());
        }
        return rows;
    }

    /** The toasts that the room shows now. */
    static List<String> toasts(PayActivity activity) {
        ViewGroup parent = activity.findViewById(R.id.toast_custom_parent);
        List<String> toasts = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            toasts.add(((TextView) parent.getChildAt(i)).getText().toString());
        }
        return toasts;
    }

    /** Runs the main looper, its clock going on as the real one does, until the condition holds, for at most ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
