/*
 * A share dialog whose layout holds five tappable rows. Each tap calls the OnItemClickCallback
 * with the tapped view and a fixed key for the target: "share_friends", "share_we_chat",
 * "share_qq_zone", "share_qq" or "share_link". The dialog never dismisses itself, so closing it
 * after a choice is up to the callback.
 */
package live.pay.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jxm.app.R;

public class Share extends Dialog {

    private Context context;
    private Share.OnItemClickCallback callback = null;

    public Share(Context context, int themeResId, Share.OnItemClickCallback callback) {
        super(context, themeResId);
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        initEvent();
    }

    /**
     * Called from onCreate after setContentView, because the rows are looked up in the inflated
     * layout; findViewById would return null before that.
     */
    private void initEvent() {
        LinearLayout shareFriends = findViewById(R.id.share_friends);
        LinearLayout shareWeChat = findViewById(R.id.share_we_chat);
        LinearLayout shareQQZone = findViewById(R.id.share_qq_zone);
        LinearLayout shareQQ = findViewById(R.id.share_qq);
        LinearLayout share_link = findViewById(R.id.share_link);

        shareFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(v, "share_friends");
            }
        });
        shareWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(v, "share_we_chat");
            }
        });
        shareQQZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(v, "share_qq_zone");
            }
        });
        shareQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(v, "share_qq");
            }
        });
        share_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(v, "share_link");
            }
        });
    }


    /**
     * The type parameter T plays no part in onClick, which always receives one of the fixed String
     * keys.
     */
    public interface OnItemClickCallback<T> {
        void onClick(View view, String text);
    }

}
