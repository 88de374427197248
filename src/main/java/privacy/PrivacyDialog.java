/*
 * Builds a dialog on CommonDialog from the Builder's context, content and listener. Each of its
 * two buttons first dismisses it and then reports the choice.
 */
package privacy;

import android.content.Context;
import android.view.View;

import dialog.CommonDialog;

/**
 * 用户协议和隐私政策弹窗：显示协议内容，"同意" 或 "不同意" 后关闭并告诉 listener；不能点外面或返回键关闭。
 */
public class PrivacyDialog extends CommonDialog {

    private PrivacyDialog(Builder builder) {
        super(builder.context);
        // Without this, the back key or an outside tap would close the dialog without calling
        // either listener method.
        setCancelable(false);
        setDialogTitle("用户协议和隐私政策");
        setMessage(builder.content);
        // Read once at construction, so a listener set on the builder after build never reaches
        // this dialog.
        final PrivacyListener listener = builder.listener;
        setPositiveButton("同意", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so the dialog is already closing whatever
                // the listener does.
                dismiss();
                listener.onAgree();
            }
        });
        setNegativeButton("不同意", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onDisagree();
            }
        });
    }

    public static class Builder {

        private Context context;
        private String content;
        private PrivacyListener listener;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder listener(PrivacyListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No field is checked; context, content and listener must be set before build.
         */
        public PrivacyDialog build() {
            return new PrivacyDialog(this);
        }
    }
}
