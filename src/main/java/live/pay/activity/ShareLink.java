/*
 * A dialog that shows a given text in its share_Link_text view and closes when its cancel icon is
 * tapped.
 */
package live.pay.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jxm.app.R;

public class ShareLink extends Dialog {

    private Context context;
    /**
     * Written to the view once in onCreate, so changing the field afterwards does not update what
     * is shown.
     */
    String text;
    private ShareLink.OnItemClickCallback callback = null;

    public ShareLink(Context context, int themeResId, ShareLink.OnItemClickCallback callback, String text) {
        super(context, themeResId);
        this.context = context;
        this.callback = callback;
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_link);
        initEvent();
        ((TextView) findViewById(R.id.share_Link_text)).setText(text);
    }

    /**
     * The cancel icon is the only view given a listener here, and its tap dismisses the dialog.
     */
    private void initEvent() {
        ImageView share_Link_cancel = findViewById(R.id.share_Link_cancel);
        share_Link_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    public interface OnItemClickCallback<T> {
        void onClick(View view, String text);
    }

}
