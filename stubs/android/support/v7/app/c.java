/*
 * Stand-in for the support library's AlertDialog (c) and its builder (c.a), with the builder
 * calls the app makes: a() cancelable, a(View) view, a(String) title, b(String) message,
 * a(OnClickListener)/b(OnClickListener) OK and Cancel buttons, a(String, OnClickListener)/
 * b(String, OnClickListener) named positive and negative buttons, a(OnCancelListener), and b()
 * to create the dialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private boolean cancelable = true;
        private View view;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        public a a() {
            cancelable = true;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(String title) {
            this.title = title;
            return this;
        }

        public a b(String message) {
            this.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            return a(context.getString(android.R.string.ok), listener);
        }

        public a b(DialogInterface.OnClickListener listener) {
            return b(context.getString(android.R.string.cancel), listener);
        }

        public a a(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public a b(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            dialog.setTitle(title);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
