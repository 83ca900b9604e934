/*
 * A dialog with a title, a message and one negative button, built through the nested Builder. The
 * setters only store values and return the builder for chaining. create() then inflates
 * dialog_default, copies the values into its views and wires the button. The dialog class itself
 * adds nothing beyond its constructor.
 */
package com.seldato.chaoyang.baidu.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.seldato.chaoyang.R;

/**
 * 标题、内容与一个按钮的对话框
 */
public class DefaultDialog extends Dialog {

    public DefaultDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the values set so far, so one builder can produce
         * several dialogs.
         */
        public DefaultDialog create() {
            // Final so that the click listener below can hand this dialog to the caller's
            // listener.
            final DefaultDialog dialog = new DefaultDialog(context);
            dialog.setContentView(R.layout.dialog_default);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            Button negative = dialog.findViewById(R.id.dialog_negative);
            negative.setText(negativeText);
            // The click never dismisses the dialog by itself; only a listener given to
            // setNegativeButton can do that. With no listener, the button does nothing.
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        // Same arguments as a standard dialog's negative button, so one
                        // DialogInterface listener can serve both kinds.
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
            return dialog;
        }
    }
}
