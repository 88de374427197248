/*
 * Builds a dialog without a title bar from dialog_common and fills its title, message and two
 * buttons when asked.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.yz.jdd.R;

/**
 * 通用对话框：标题、内容和两个按钮；按钮只在设置后显示，点击后执行调用方的监听（由调用方关闭对话框）
 */
public class CommonDialog extends Dialog {

    private final TextView title;
    private final TextView message;
    private final Button positive;
    private final Button negative;

    public CommonDialog(Context context) {
        super(context);
        // The title feature has to be dropped before setContentView; requesting a window feature
        // after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        // Views are looked up once, after the content is set; a layout missing one of these ids
        // leaves that field null.
        title = (TextView) findViewById(R.id.dialog_title);
        message = (TextView) findViewById(R.id.dialog_message);
        positive = (Button) findViewById(R.id.dialog_positive);
        negative = (Button) findViewById(R.id.dialog_negative);
    }

    public void setDialogTitle(String text) {
        title.setText(text);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positive, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negative, text, listener);
    }

    /**
     * Text, listener and visibility are set together, so a second call replaces the listener;
     * nothing here hides a button again.
     */
    private static void setButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
