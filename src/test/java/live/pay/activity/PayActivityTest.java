/*
 * Robolectric tests of PayActivity's screen, dialogs and results. Each test starts the HTTP shop
 * API on port 8765 and opens the room as alice from one of its show records. The intent carries
 * the record, so tests edit api.shows before open to change what the room starts with, and after
 * open to see what its periodic refresh picks up. Clicks find views by the text they show, and
 * Room.waitFor runs the main looper until asynchronous loads and API calls take effect.
 */
package live.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jxm.app.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ShopApi;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    private ShopApi api;
    private ActivityController<PayActivity> room;
    private PayActivity activity;

    @Before
    public void startShopApi() throws Exception {
        // Port 8765 is where Config.apiHost and Config.imgHost point, so the activity's calls and
        // image loads reach this server.
        api = new ShopApi("stubs").start(8765);
    }

    @After
    public void closeRoom() throws Exception {
        // The finally stops the server even when closing the room fails, so the next test can bind
        // the port again.
        try {
            if (room != null) Room.close(room);
        } finally {
            api.stop();
        }
    }

    private void open(String showId) throws Exception {
        // Room.open runs setup, so the activity is created, started and resumed by the time this
        // returns.
        room = Room.open(Room.intent(api.shows.getJSONObject(showId), showId, "alice", "Alice"));
        activity = room.get();
    }

    private String text(int id) {
        return Room.text(activity.getWindow().getDecorView(), id);
    }

    private void click(String text) {
        Room.click(activity.getWindow().getDecorView(), text);
    }

    private static int resId(ImageView view) {
        // The resource the drawable was made from tells which icon the view shows.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTheShowRecord() throws Exception {
        open("101");
        // These values come from show 101's record in stubs/shop.json. The first chat row is the
        // intent's notice 欢迎光临 after the 公告: prefix.
        assertEquals("12", text(R.id.praise_time));
        assertEquals("30", text(R.id.watch_men));
        assertEquals("西湖茶庄", text(R.id.shop_name));
        assertEquals("杭州", text(R.id.city_name));
        assertEquals("S007", text(R.id.shop_code));
        assertEquals("公告:欢迎光临", Room.chat(activity).get(0));
        // The intent's followFlag is false, so the follow icon starts not followed, with tag 关注
        // and img_16.
        assertEquals("关注", activity.followImg.getTag());
        assertEquals(R.drawable.img_16, resId(activity.followImg));
        ImageView shop = activity.findViewById(R.id.shop_img_src), background = activity.findViewById(R.id.bg_img);
        // The shop and background images load over HTTP from the image host, so the test waits for
        // both drawables.
        Room.waitFor(() -> shop.getDrawable() != null && background.getDrawable() != null);
    }

    @Test
    public void statusOverlayFollowsOnlineStatus() throws Exception {
        // Both tables are indexed by status minus one. Status 2 hides the overlay, so its entries
        // go unused. Status 4, for example, expects 主播已掉线 with img_28.
        String[] texts = {"主播未开播", null, "直播已结束", "主播已掉线"};
        int[] images = {R.drawable.img_29, 0, R.drawable.img_29, R.drawable.img_28};
        for (int status = 1; status <= 4; status++) {
            // Set before open because Room.intent copies the record into the intent the room
            // starts from.
            api.shows.getJSONObject("101").put("onlineStatus", status);
            open("101");
            assertEquals(status == 2 ? View.GONE : View.VISIBLE, activity.payState.getVisibility());
            if (status != 2) {
                assertEquals(texts[status - 1], activity.payStateText.getText().toString());
                assertEquals(images[status - 1], resId(activity.payStateImg));
            }
            Room.close(room);
        }
        // Every room was already closed in the loop, so the @After must not close one again.
        room = null;
    }

    @Test
    public void refreshShowsWhatTheShopApiNowAnswers() throws Exception {
        open("102");
        assertEquals(View.VISIBLE, activity.payState.getVisibility());
        // Changed after open, so only the room's periodic refresh from the shop API can hide the
        // overlay and bring the count to 5.
        api.shows.getJSONObject("102").put("onlineStatus", 2).put("watchMen", 5);
        Room.waitFor(() -> activity.payState.getVisibility() == View.GONE && text(R.id.watch_men).equals("5"));
    }

    @Test
    public void followAndUnfollow() throws Exception {
        open("101");
        click("关注");
        // The icon and tag switch at once on click. The follow of anchor 7 reaches the shop API
        // asynchronously, hence the wait.
        assertEquals("已关注", activity.followImg.getTag());
        assertEquals(R.drawable.img_23, resId(activity.followImg));
        Room.waitFor(() -> api.follows("token-alice", "7"));
        // A second click undoes both the icon and the follow that the shop API holds.
        click("关注");
        assertEquals("关注", activity.followImg.getTag());
        assertEquals(R.drawable.img_16, resId(activity.followImg));
        Room.waitFor(() -> !api.follows("token-alice", "7"));
    }

    @Test
    public void praiseShowsTheCountTheShopApiKeeps() throws Exception {
        open("101");
        click("点赞");
        // The shown count is the API's answer: the record's 12 becomes 13 and then 14, and the
        // record keeps 14.
        Room.waitFor(() -> text(R.id.praise_time).equals("13"));
        click("点赞");
        Room.waitFor(() -> text(R.id.praise_time).equals("14"));
        assertEquals(14, api.shows.getJSONObject("101").getInt("praiseTime"));
    }

    @Test
    public void choosingAProductReturnsIt() throws Exception {
        open("101");
        click("商品");
        RecyclerView list = activity.productListDialog.findViewById(R.id.recyclerView);
        // Show 101's historyId names two goods, which the dialog loads asynchronously.
        Room.waitFor(() -> list.getAdapter().getItemCount() == 2);
        View row = Room.row(list, 1);
        assertEquals("白瓷茶杯", Room.text(row, R.id.text));
        // Row position 1 is the second product. Its price shows with two decimals and its sequence
        // counts from 1.
        assertEquals("25.50", Room.text(row, R.id.price));
        assertEquals("2", Room.text(row, R.id.sequence));
        row.findViewById(R.id.product_choose).performClick();
        // Choosing a product sets result code 2, puts the product's JSON in the info extra and
        // finishes the room.
        assertEquals(2, shadowOf(activity).getResultCode());
        JSONObject chosen = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("info"));
        assertEquals("白瓷茶杯", chosen.getJSONObject("goods").getString("title"));
        assertTrue(activity.isFinishing());
    }

    /** On a device, an exception on any thread ends the app: here the test's handler collects them. */
    @Test
    public void goodsDialogShownWellAfterItIsBuiltLoadsWithoutACrash() throws Exception {
        open("101");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The test's collector replaces the default handler, and the finally restores it, so later
        // tests get the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            ProductList dialog = new ProductList(activity, R.style.DialogTheme, (view, product) -> { }, "h101");
            // The second between building and showing the dialog lets its goods load finish before
            // it is shown.
            Thread.sleep(1000);
            dialog.show();
            RecyclerView list = dialog.findViewById(R.id.recyclerView);
            Room.waitFor(() -> list.getAdapter().getItemCount() == 2);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // An empty list means no thread threw while the goods loaded.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void operationReturnsResultOne() throws Exception {
        open("101");
        click("操作");
        // The operation button sets result 1 and finishes the room.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        boolean[] reported = {false};
        // The dialog is built directly to check its own close button, which runs the callback and
        // dismisses the dialog.
        Operation operation = new Operation(activity, R.style.DialogTheme, () -> reported[0] = true);
        operation.show();
        operation.findViewById(R.id.close_operation).performClick();
        assertTrue(reported[0]);
        assertFalse(operation.isShowing());
    }

    @Test
    public void shareTargetReturnsItsKey() throws Exception {
        open("101");
        click("分享");
        activity.share.findViewById(R.id.share_qq_zone).performClick();
        // A share target sets result 3 and passes its view's id name as the controller extra.
        assertEquals(3, shadowOf(activity).getResultCode());
        assertEquals("share_qq_zone", shadowOf(activity).getResultIntent().getStringExtra("controller"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareLinkCopiesAndShowsTheLink() throws Exception {
        open("101");
        click("分享");
        activity.share.findViewById(R.id.share_link).performClick();
        assertFalse(activity.share.isShowing());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The link is the intent's shareLinkText, copied to the clipboard and shown in a second
        // dialog. Cancelling that dialog leaves the room open.
        assertEquals("http://localhost/live/101", clipboard.getText().toString());
        assertEquals("http://localhost/live/101", Room.text(activity.shareLink.getWindow().getDecorView(), R.id.share_Link_text));
        activity.shareLink.findViewById(R.id.share_Link_cancel).performClick();
        assertFalse(activity.shareLink.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingTheRoomStopsThePlayerAndTheRefresh() throws Exception {
        open("101");
        assertTrue(activity.mLivePlayer.isPlaying());
        click("关闭");
        assertTrue(activity.isFinishing());
        Room.close(room);
        room = null;
        // After destroy, the live player must have stopped.
        assertFalse(activity.mLivePlayer.isPlaying());
        api.shows.getJSONObject("101").put("watchMen", 99);
        // The real wait and the idle looper give a refresh that is still running time to post. The
        // count staying 30, although the API now says 99, shows that the refresh stopped with the
        // room.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30", text(R.id.watch_men));
    }

    @Test
    public void inputDialogRaisesAndLowersTheKeyboard() throws Exception {
        open("101");
        click("说点什么");
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // Opening the input dialog must raise the soft keyboard, and dismissing the dialog must
        // lower it again.
        Room.waitFor(() -> shadowOf(keyboard).isSoftInputVisible());
        activity.payInput.dismiss();
        Room.waitFor(() -> !shadowOf(keyboard).isSoftInputVisible());
    }
}
