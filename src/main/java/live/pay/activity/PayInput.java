/*
 * A dialog that collects one line of text: pressing its send button hands the field's current text
 * to the caller's SendTextListener and then closes the dialog. Showing the dialog focuses the
 * field and asks SoftInputUtils to raise the keyboard, and dismissing it asks for the keyboard to
 * be hidden. Both keyboard calls go from a short-lived background thread back onto the activity's
 * UI thread.
 */
package live.pay.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.jxm.app.R;

public class PayInput extends Dialog {

    private EditText input;//输入框
    private Button sendText;//发送按钮
    private AppCompatActivity context;
    /**
     * Receives the typed text. It is called on every send press, and there is no null check before
     * the call.
     */
    private PayInput.SendTextListener listener;

    public PayInput(AppCompatActivity context, int themeResId, SendTextListener listener) {
        super(context, themeResId);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);

        input = findViewById(R.id.input);

        sendText = findViewById(R.id.send_text);
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed exactly as typed, so an empty field sends an empty string.
                // dismiss comes after the callback, so the listener runs while the dialog is still
                // showing.
                listener.onReport(input.getText().toString());
                dismiss();
            }
        });

        //弹出键盘
        this.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                input.requestFocus();

                // This thread only posts back to the UI thread. The keyboard request therefore
                // runs as a later UI-thread task, after onShow has returned and the focus request
                // has been made.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SoftInputUtils.showSoftInput(context);
                            }
                        });
                    }
                }.start();
            }
        });

        //关闭键盘
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // This is the same hand-off as on show, so the hide request runs on the UI thread
                // after onDismiss returns.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SoftInputUtils.hideSoftInput(context);
                            }
                        });
                    }
                }.start();
            }
        });


    }

    public interface SendTextListener {

        void onReport(String txt);

    }

}
