/*
 * Builds a confirmation dialog entirely in code. Builder collects a message and two button texts
 * with their listeners, and create assembles a vertical layout of message, one-pixel divider and
 * button row into a new dialog. Each button dismisses its dialog before calling its listener with
 * the BUTTON_NEGATIVE or BUTTON_POSITIVE code. The window background is made transparent and the
 * window sized to four fifths of the screen width, so the white root layout is the only background
 * seen.
 */
package com.cysator.open.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysator.open.R;

/**
 * 确认对话框: a message and two buttons (negative on the left, positive on the right). Built with
 * {@link Builder}; each button dismisses the dialog, then calls its listener.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        /**
         * This context supplies the dialog, every view and the resources for colors and sizes.
         */
        private final Context context;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Builds a new dialog on every call; the builder itself is left unchanged.
         */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // The title feature must be requested before setContentView, so this comes first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            messageView.setTextColor(ContextCompat.getColor(context, R.color.zyt_black_333));
            messageView.setGravity(Gravity.CENTER);
            int padding = dp(24);
            messageView.setPadding(padding, padding, padding, padding);
            root.addView(messageView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            View divider = new View(context);
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.gray));
            // Height 1 is in pixels, not dp, so the divider stays one pixel thick on every
            // density.
            root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // Both buttons are always added, even if a text was never set; such a button then
            // shows no text.
            buttons.addView(button(dialog, negativeText, R.color.zyt_black_333,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE), buttonParams());
            buttons.addView(button(dialog, positiveText, R.color.subject_color,
                    positiveListener, DialogInterface.BUTTON_POSITIVE), buttonParams());
            // The button row is 48 dp high, e.g. 144 px at density 3.0.
            root.addView(buttons, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

            dialog.setContentView(root);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is computed by multiplying before dividing: 1080 px of screen width gives 864
            // px.
            window.setLayout(context.getResources().getDisplayMetrics().widthPixels * 4 / 5,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }

        private Button button(final CustomDialog dialog, String text, int colorRes,
                              final DialogInterface.OnClickListener listener, final int which) {
            Button button = new Button(context);
            button.setText(text);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setTextColor(ContextCompat.getColor(context, colorRes));
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed whatever the listener then does, and the listener
                    // receives this dialog and the which code that create passed in.
                    dialog.dismiss();
                    listener.onClick(dialog, which);
                }
            });
            return button;
        }

        private LinearLayout.LayoutParams buttonParams() {
            // Width 0 with weight 1 makes both buttons share the row equally.
            return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        }

        private int dp(int value) {
            // Adding 0.5 before truncating rounds to the nearest pixel: 24 dp at density 1.5 is
            // 36.5, giving 36, and 7 dp at 1.5 is 11.0, giving 11.
            return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
