/*
 * A dialog using the dialog_operation layout. When its close_operation area is tapped, it reports
 * to the PriorityListener given at construction and then dismisses itself.
 */
package live.pay.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jxm.app.R;

public class Operation extends Dialog {

    private Context context;
    private PriorityListener listener;

    public Operation(Context context, int themeResId,PriorityListener listener) {
        super(context, themeResId);
        this.context = context;
        this.listener = listener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_operation);
        final LinearLayout clickOperation = findViewById(R.id.close_operation);
        clickOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a non-null listener. The listener is notified before dismiss(), so its
                // work starts while the dialog is still on screen.
                listener.onReport();
                dismiss();
            }
        });
    }

    public interface PriorityListener{

        void onReport();
    }
}
