/*
 * Runs the live-show viewer screen. It plays the stream with TXLivePlayer, fills show and shop
 * details from JSON passed in the launching Intent, and joins an XMPP chat room whose messages are
 * added to a RecyclerView list. A Timer polls the show record every second to refresh the like
 * count, viewer count and online-status overlay, while the follow and like buttons call HTTP
 * endpoints through OkHttp. Network and chat callbacks arrive on background threads and use
 * runOnUiThread before touching views. Product picks, the operation button and most share choices
 * end the activity with a result code and extras for the caller.
 */
package live.pay.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.jxm.app.R;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import live.pay.Config;
import live.pay.xmpp.ILightningCore;
import live.pay.xmpp.LightningCore;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class PayActivity extends AppCompatActivity {

    private static final String TAG = "PayActivity";

    TXLivePlayer mLivePlayer;
    TXCloudVideoView mView;
    ILightningCore lightningCore;
    ProductList productListDialog;
    Operation operation;
    PayInput payInput;
    Share share;
    ShareLink shareLink;
    /**
     * Parsed from the onlineShowRecordViewData extra and read once by initData.
     */
    JSONObject onlineShowRecordViewData;
    /**
     * All of these come from Intent extras in getPutExtra, except onlineShowAnchorId, which
     * initData reads from the record JSON. onlineShowHistoryId keys likes and polling, while
     * historyId names the chat room and is passed to the product list.
     */
    String  onlineShowHistoryId=null,   //直播历史ID（用于点赞、刷新直播信息）
            onlineShowAnchorId=null,    //主播ID（关注/取消关注时使用）
            userID,historyId=null,nickName,notice,shareLinkText;
    boolean followFlag;
    /**
     * The tag string on followImg doubles as the follow state: follow() reads it, and setFollow
     * writes it together with the icon.
     */
    ImageView followImg;
    InfoListAdapter adapter;
    private CustomToast toast;
    /**
     * Backing list shared with the adapter. It is only changed on the UI thread, first in
     * initInfoList and then by the chat message callback.
     */
    private List<InfoListEntity> infoList = new ArrayList<InfoListEntity>();
    RecyclerView infoRecyclerView;
    /**
     * The pay_state overlay and its image and text, switched by setOnlineStatus.
     */
    FrameLayout payState=null;
    ImageView payStateImg=null;
    TextView payStateText=null;

    private final Timer timer = new Timer();
    /**
     * Runs getData on the Timer's own background thread; only the resulting OkHttp response is
     * posted back to the UI thread.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            getData();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // Keeps the keyboard hidden on entry and stops the window from resizing or panning for it,
        // so the layout stays put when the input dialog opens.
        PayActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        init();

    }

    /**
     * Order matters. initView must run first because getPutExtra calls setFollow on followImg.
     * getPutExtra parses the record JSON that initData reads. initInfo creates the adapter and
     * RecyclerView that the chat callbacks started by initInfoList use. Polling starts last.
     */
    private void init(){
        initView();
        getPutExtra();
        initData(onlineShowRecordViewData, Config.bgUrl);
        initInfo();
        initInfoList();
        // The first poll runs after 2000 ms, then one every 1000 ms until onDestroy cancels the
        // timer.
        timer.schedule(timerTask, 2000, 1000);

    }

    private void initView(){
        payState = findViewById(R.id.pay_state);
        payStateImg = findViewById(R.id.pay_state_img);
        payStateText = findViewById(R.id.pay_state_text);
        followImg = findViewById(R.id.followImg);

    }

    private void getPutExtra(){
        Intent intent = getIntent();

        onlineShowHistoryId = intent.getStringExtra("onlineShowHistoryId");
        historyId = intent.getStringExtra("historyId");
        userID = intent.getStringExtra("userID");
        nickName = intent.getStringExtra("nickName");
        // A missing flag defaults to not followed, which setFollow shows as the unfollowed icon.
        followFlag = intent.getBooleanExtra("followFlag", false);
        notice = intent.getStringExtra("notice");
        shareLinkText = intent.getStringExtra("shareLinkText");
        // On malformed JSON the error is only logged, and onlineShowRecordViewData stays null.
        try {
            onlineShowRecordViewData = new JSONObject(intent.getStringExtra("onlineShowRecordViewData"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setFollow(followFlag);

    }
    private void initPlayer(String url) {

        // The player draws into video_view, and playback starts at once with the URL taken from
        // the record JSON.
        mView = findViewById(R.id.video_view);
        mLivePlayer = new TXLivePlayer(this);
        mLivePlayer.setPlayerView(mView);
        mLivePlayer.startPlay(url, 0);

    }

    private void initInfo(){
        infoRecyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        infoRecyclerView.setLayoutManager(layoutManager);
        // The adapter holds this same infoList instance, so later adds appear after
        // notifyDataSetChanged.
        adapter = new InfoListAdapter(infoList);
        infoRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If initData stopped before initPlayer ran, mLivePlayer and mView are null. The catch
        // keeps that NullPointerException from aborting the rest of onDestroy.
        try{
            mLivePlayer.stopPlay(true);
            mView.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        lightningCore.disconnect();
        // Cancelling stops further polls, but a request that getData has already enqueued can
        // still call back afterwards.
        timer.cancel();
    }

    public void showProductList(View view) {
        // Choosing a product sets result code 2, puts the product JSON under "info" on the
        // launching Intent, and closes the screen.
        productListDialog = new ProductList(this, R.style.DialogTheme, new ProductList.OnItemClickCallback<JSONObject>() {
            @Override
            public void onClick(View v, JSONObject product) {
                Intent intent = getIntent();
                intent.putExtra("info",product.toString());
                PayActivity.this.setResult(2,intent);
                PayActivity.this.finish();
            }
        }, historyId);

        // Shows the dialog as a bottom-anchored, full-width, content-height sheet with the menu
        // animation. The share and input dialogs below repeat the same setup.
        final Window window = productListDialog.getWindow();
        window.setGravity(Gravity.BOTTOM); //设置dialog显示在底部
        //设置动画
        window.setWindowAnimations(R.style.dialog_menu_animStyle);
        //设置布局与外部边框距离为0
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;//屏幕宽
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;//自适应高

        productListDialog.show();


    }

    /**
     * Returns result code 1 with the launching Intent and closes the screen; no dialog is shown
     * here.
     */
    public void showOperation(View view) {

        Intent intent = getIntent();
        PayActivity.this.setResult(1,intent);
        finish();

    }

    public void showShare(View view) {
        // Share keys map to flags 0–4. The first four set result code 3, put the key under
        // "controller" and finish. share_link keeps the screen open to copy and show the link. An
        // unknown key leaves flag at -1, and nothing happens.
        share = new Share(this, R.style.DialogTheme, (v, key) -> {
            Log.d("点击了", String.valueOf(v.getId()));
            Intent intent = getIntent();
            int flag = -1;
            switch (key){
                case "share_friends":
                    flag=0;
                    break;
                case "share_we_chat":
                    flag=1;
                    break;
                case "share_qq_zone":
                    flag=2;
                    break;
                case "share_qq":
                    flag=3;
                    break;
                case  "share_link":
                    flag=4;
                    break;
            }
            switch (flag){
                case 0:
                    intent.putExtra("controller", "share_friends");
                    PayActivity.this.setResult(3,intent);
                    finish();
                    break;
                case 1:
                    intent.putExtra("controller", "share_we_chat");
                    PayActivity.this.setResult(3,intent);
                    finish();
                    break;
                case 2:intent.putExtra("controller", "share_qq_zone");
                    PayActivity.this.setResult(3,intent);
                    finish();
                    break;
                case 3:intent.putExtra("controller", "share_qq");
                    PayActivity.this.setResult(3,intent);
                    finish();
                    break;
                // The share sheet is dismissed first so only the link dialog remains visible.
                case 4:share.dismiss();shareLink();
                    break;
            }


        });

        final Window window = share.getWindow();
        //设置dialog显示在底部
        window.setGravity(Gravity.BOTTOM);
        //设置动画
        window.setWindowAnimations(R.style.dialog_menu_animStyle);
        //设置布局与外部边框距离为0
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;//屏幕宽
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;//自适应高


        share.show();


    }

    public void showInput(View view) {
        // Typed text is sent to the chat room named by historyId, and send failures are only
        // logged. No row is added to infoList here; rows come only from the message listener.
        payInput = new PayInput(this, R.style.DialogTheme, new PayInput.SendTextListener() {
            @Override
            public void onReport(String text) {
                Log.d("输入框的内容",text);
                try {
                    lightningCore.sendChatGroupMessage(historyId,text);
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        final Window window = payInput.getWindow();
        //设置dialog显示在底部
        window.setGravity(Gravity.BOTTOM);
        //设置动画
        window.setWindowAnimations(R.style.dialog_menu_animStyle);
        //设置布局与外部边框距离为0
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;//屏幕宽
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;//自适应高


        payInput.show();

    }

    public void closeLive(View view) {
        releaseLive();
    }

    /**
     * Only finishes the activity. The player, chat connection and timer are released in onDestroy.
     */
    public void releaseLive() {
        finish();
    }

    private void initInfoList() {
        // The notice is always the first row, because it is added before the chat connection
        // starts.
        infoList.add(new InfoListEntity("公告",notice));
        // Setup and login run on a separate thread, off the UI thread. lightningCore is assigned
        // on that thread, so it stays null until the thread reaches that point.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    lightningCore = new LightningCore();
                    lightningCore.init(PayActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (XMPPException e) {
                    e.printStackTrace();
                } catch (SmackException e) {
                    e.printStackTrace();
                }

                // Login is still attempted when init threw, since each catch above only logs.
                lightningCoreLogin(userID, historyId,nickName);
            }
        }).start();



    }

    /**
     * Expects body.data to hold the show fields and body.data.shop to hold the shop fields. Any
     * missing key throws JSONException and skips every later step, including starting the player
     * and setting the status overlay.
     */
    private void initData(JSONObject onlineShowRecordViewData, String bgUrl){
        try {
            JSONObject body = onlineShowRecordViewData.getJSONObject("body");
            JSONObject data = body.getJSONObject("data");
            JSONObject shop = data.getJSONObject("shop");
            String title = data.getString("onlineShowTitle");
            ((TextView)findViewById(R.id.praise_time)).setText(data.getString("praiseTime"));
            String onlineShowImg = data.getString("onlineShowImg");
            onlineShowAnchorId = data.getString("onlineShowAnchorId");
            String url = data.getString("onlineShowURL");
            ((TextView)findViewById(R.id.watch_men)).setText(data.getString("watchMen"));
            ((TextView)findViewById(R.id.shop_name)).setText(shop.getString("shopName"));
            ((TextView)findViewById(R.id.city_name)).setText(shop.getString("cityName"));
            ((TextView)findViewById(R.id.shop_code)).setText(shop.getString("shopCode"));
            ImageView shopSrc =  findViewById(R.id.shop_img_src);
            ImageView bg =  findViewById(R.id.bg_img);
            // Every '|' is removed from the shop image path before it is appended to
            // Config.imgHost.
            String srcPath = shop.getString("src").replace("|","");
            try{
                Glide.with(this)
                        .load(Config.imgHost + srcPath)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .into(shopSrc);
                Glide.with(this)
                        .load(Config.imgHost + bgUrl)
                        .into(bg);
            }catch (Exception e){
                Log.d("错误信息","图片失败");
            }
            // Playback starts only if every key above parsed, because the stream URL is read
            // inside the same try.
            initPlayer(url);
            setOnlineStatus(data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void follow(View view) {
        String url = "";
        // The tag decides the direction: "关注" means not yet followed, so this tap follows; any
        // other tag means this tap unfollows.
        final boolean toFollow = followImg.getTag().equals("关注");

        if(toFollow){
            url = Config.apiHost + "/shop/shop/auth/followShop?token=" + Config.token + "&id=" + onlineShowAnchorId;

            // The icon changes before the request returns. The callbacks below change it back on a
            // network failure or when the response's success field is false.
            setFollow(true);
        }else {
            url = Config.apiHost + "/shop/shop/auth/cancelFollow?token=" + Config.token + "&id=" + onlineShowAnchorId;

            setFollow(false);
        }
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)//请求接口。如果需要传参拼接到接口后面。
                .get()//默认就是GET请求，可以不写
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: ");
                setFollow(!toFollow);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                Log.d(TAG, "关注："+ body);
                JSONObject bodyJson;
                Boolean flag;
                try {
                    bodyJson = new JSONObject(body);
                    flag = bodyJson.getBoolean("success");
                    // A body that is not JSON, or that lacks success, is only logged, and the
                    // early icon change stays in place.
                    if (!flag) setFollow(!toFollow);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Posts its work to the UI thread, so it can be called from OkHttp callback threads as well as
     * from the main thread.
     */
    private void setFollow(Boolean flag){
        if (flag)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    followImg.setTag("已关注");
                    followImg.setImageResource(R.drawable.img_23);
                }
            });
        else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    followImg.setTag("关注");
                    followImg.setImageResource(R.drawable.img_16);
                }
            });
    }
    public void praise(View view) {

        // Sends a like for onlineShowHistoryId using the shared Config.token.
        String url = Config.apiHost + "/onlineShowRecordAPI/auth/praise?token=" + Config.token + "&onlineShowHistoryId=" + onlineShowHistoryId;

        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)//请求接口。如果需要传参拼接到接口后面。
                .get()//默认就是GET请求，可以不写
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                Log.d(TAG, "点赞："+ body);

                // OkHttp calls onResponse on a background thread, so the view update is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            JSONObject bodyJson = new JSONObject(body);
                            // The like response carries the new count in body.praise, while the
                            // record uses data.praiseTime; both are shown in praise_time.
                            JSONObject bodyData = bodyJson.getJSONObject("body");
                            ((TextView)findViewById(R.id.praise_time)).setText(bodyData.getString("praise"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });

    }

    private void lightningCoreLogin(String userID, String historyId, String nickName){
        try {
            lightningCore.login(userID, "123456");

            // Joins room historyId under nickName with a message listener and a presence listener.
            // Both get events off the UI thread and post their view work back to it.
            lightningCore.joinTheChatRoom(historyId, nickName,message -> {

                Log.d(TAG, message.getFrom().toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String from = message.getFrom().toString();
                        if(from.contains("/")){
                            System.out.println("包含");
                            int position = from.lastIndexOf("/");
                            infoList.add(new InfoListEntity(from.substring(position+1),message.getBody()));
                            // Scrolls to the new last row, then notifyDataSetChanged redraws the
                            // list with the added item.
                            infoRecyclerView.scrollToPosition(infoList.size()-1);
                            adapter.notifyDataSetChanged();

                        }else{
                            System.out.println("不包含");
                        }

                    }
                });

            }, presence -> {
                String joinedName;
                // Only available presences trigger a greeting; other presence types are ignored.
                // The nickname is cut after the last '/', the same way as for messages.
                if (presence.getType() == Presence.Type.available) {
                    String from = presence.getFrom().toString();
                    int position = from.lastIndexOf("/");
                    joinedName = from.substring(position + 1);
                    Log.d("加入房间", joinedName);
                    String greeting = joinedName + "\t" + "来了";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new CustomToast attached to toast_custom_parent is created for
                            // each arrival and shown for 3000 ms.
                            toast = new CustomToast(PayActivity.this, findViewById(R.id.toast_custom_parent));
                            toast.show(greeting, 3000);

                        }
                    });

                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (SmackException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop called.");
    }


    public void getData() {
        // Called by the timer. It fetches the show record without a token and refreshes only the
        // like count, viewer count and status, not the stream or shop details.
        String url = Config.apiHost + "/onlineShowRecordAPI/anon/onlineShowRecordView?onlineShowHistoryId=" + onlineShowHistoryId;

        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)//请求接口。如果需要传参拼接到接口后面。
                .get()//默认就是GET请求，可以不写
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject bodyJson;
                        try {
                            bodyJson = new JSONObject(body);
                            JSONObject bodyObject = bodyJson.getJSONObject("body");
                            JSONObject dataObject = bodyObject.getJSONObject("data");
                            ((TextView)findViewById(R.id.praise_time)).setText(dataObject.getString("praiseTime"));
                            ((TextView)findViewById(R.id.watch_men)).setText(dataObject.getString("watchMen"));
                            // Runs on every poll, so the overlay tracks status changes while the
                            // screen is open.
                            setOnlineStatus(dataObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
    }

    /**
     * Maps onlineStatus to the overlay. 2 hides it. 1 and 3 show it with the same image but
     * different text. 4 shows it with another image. Any other value, or a missing key, leaves the
     * overlay as it was.
     */
    private void setOnlineStatus(JSONObject data){
        try {
            int onlineStatus = data.getInt("onlineStatus");
            switch (onlineStatus){
                case 1:
                    payState.setVisibility(View.VISIBLE);
                    payStateText.setText("主播未开播");
                    payStateImg.setImageResource(R.drawable.img_29);
                    break;
                case 2:
                    payState.setVisibility(View.GONE);
                    break;
                case 3:
                    payState.setVisibility(View.VISIBLE);
                    payStateText.setText("直播已结束");
                    payStateImg.setImageResource(R.drawable.img_29);
                    break;
                case 4:
                    payState.setVisibility(View.VISIBLE);
                    payStateText.setText("主播已掉线");
                    payStateImg.setImageResource(R.drawable.img_28);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies shareLinkText to the clipboard first, then shows it in a ShareLink dialog whose
     * callback does nothing.
     */
    private void  shareLink(){
        copyText(shareLinkText);

        shareLink = new ShareLink(this, R.style.DialogTheme, (view, action) -> {
        }, shareLinkText);
        shareLink.show();
    }
    private void copyText(String text){
        // Replaces the current system clipboard content with the given text as plain text.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }
}
