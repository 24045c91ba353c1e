/*
 * Shows text as white on translucent black by adding a TextView to the parent and posting a
 * removal of that same view after the delay.
 */
package live.pay.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a text inside the given parent view for a given time.
 */
public class CustomToast {

    private Context context;
    private ViewGroup parent;

    public CustomToast(Context context, View parent) {
        this.context = context;
        // The parent must be a ViewGroup; any other view fails this cast when the toast is
        // constructed.
        this.parent = (ViewGroup) parent;
    }

    public void show(String text, int millis) {
        final TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        textView.setBackgroundColor(0x99000000);
        parent.addView(textView);
        parent.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(textView);
            }
        }, millis);
    }
}
