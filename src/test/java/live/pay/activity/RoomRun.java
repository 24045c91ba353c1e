/*
 * Opens the live room as the app's other screens do for a chosen show and user, prints snapshots
 * of the screen as it changes, and then prints the result set on close. The show, token and run
 * time come from system properties. The user's id and nick are read from stubs/shop.json by token,
 * and the show record is fetched from the shop API over HTTP.
 */
package live.pay.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.jxm.app.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import live.pay.Config;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: ./room runs it to open the live room as the app's other screens do, for the show
 * room.show and the signed-in user room.token of the stand-in's data, print what the screen shows
 * as it changes for room.seconds, then close the room and print the result that it set.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomRun {

    @Test
    public void run() throws Exception {
        String showId = System.getProperty("room.show", "101");
        // Set before the room opens, so the activity's signed-in calls carry this user's token.
        Config.token = System.getProperty("room.token", "token-alice");
        JSONObject user = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/shop.json")), "UTF-8"))
                .getJSONObject("users").getJSONObject(Config.token);
        String userID = user.getString("userID");

        // Makes the user's chat account where it is missing and signs out again, leaving the login
        // to the room.
        Room.user(userID).disconnect();

        String url = Config.apiHost + "/onlineShowRecordAPI/anon/onlineShowRecordView?onlineShowHistoryId=" + showId;
        // Fetched from the running shop API, so that API must be started first. body.data is
        // unwrapped here and wrapped again by Room.intent.
        String record = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        JSONObject show = new JSONObject(record).getJSONObject("body").getJSONObject("data");
        ActivityController<PayActivity> room = Room.open(Room.intent(show, showId, userID, user.getString("nickName")));
        PayActivity activity = room.get();

        List<String> shown = new ArrayList<>();
        // room.seconds defaults to 20, so by default the loop runs for 20000 ms of real time.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("room.seconds", 20);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<String> screen = screen(activity);
            for (String line : screen) {
                // Only lines absent from the previous snapshot are printed, so a line that leaves
                // and returns is printed again.
                if (!shown.contains(line)) System.out.println(line);
            }
            shown = screen;
            Thread.sleep(100);
        }
        // Closing through the button sets the result that is printed before the activity is
        // destroyed.
        Room.click(activity.getWindow().getDecorView(), "关闭");
        System.out.println("room closed: " + activity.isFinishing() + ", result " + shadowOf(activity).getResultCode()
                + ", " + shadowOf(activity).getResultIntent());
        Room.close(room);
    }

    private static List<String> screen(PayActivity activity) {
        List<String> lines = new ArrayList<>();
        View root = activity.getWindow().getDecorView(), overlay = activity.findViewById(R.id.pay_state);
        // One line sums up the shop header, the counts, the follow tag and the status overlay's
        // text, or none while the overlay is hidden.
        lines.add("shop " + Room.text(root, R.id.shop_name) + " " + Room.text(root, R.id.city_name) + " " + Room.text(root, R.id.shop_code)
                + " | praise " + Room.text(root, R.id.praise_time) + " | watching " + Room.text(root, R.id.watch_men)
                + " | follow icon " + activity.findViewById(R.id.followImg).getTag()
                + " | overlay " + (overlay.getVisibility() == View.VISIBLE ? Room.text(root, R.id.pay_state_text) : "none"));
        List<String> chat = Room.chat(activity);
        for (int i = 0; i < chat.size(); i++) {
            lines.add("chat " + i + ": " + chat.get(i));
        }
        for (String toast : Room.toasts(activity)) {
            lines.add("toast: " + toast);
        }
        return lines;
    }
}
