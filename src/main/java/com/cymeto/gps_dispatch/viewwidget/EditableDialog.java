/*
 * Builds two-button dialogs from the dialog_editable layout. A Builder collects settings, and each
 * create() call makes a new dialog, filling title, content and buttons from the fields as they are
 * at that moment, then applying the cancel rules. Button clicks go through bindButton, which hands
 * the caller's listener the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.cymeto.gps_dispatch.viewwidget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;

/**
 * Dialog with a title, an optional content view and up to two buttons, built through
 * {@link Builder}. A button's listener receives the dialog itself; a button without a listener
 * just dismisses it. A button without text is hidden.
 */
public class EditableDialog extends Dialog {

    /**
     * Private so dialogs come only from Builder.create. The no-title feature is requested here
     * because Android requires it before setContentView, which create calls next.
     */
    private EditableDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private String title;
        /**
         * -1 means leave the gravity the layout gives the title.
         */
        private int titleGravity = -1;
        /**
         * Boxed so null can mean keep the layout's colour, since every int is a valid colour value
         * and none can serve as a marker.
         */
        private Integer titleTextColor;
        private View contentView;
        private boolean cancellable = true;
        private boolean canTouchOutside = true;
        private String positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleGravity(int gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder setTitleTextColor(int color) {
            this.titleTextColor = color;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder setCanTouchOutside(boolean canTouchOutside) {
            this.canTouchOutside = canTouchOutside;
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

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public EditableDialog create(Context context) {
            final EditableDialog dialog = new EditableDialog(context);
            dialog.setContentView(R.layout.dialog_editable);
            TextView tvTitle = (TextView) dialog.findViewById(R.id.editable_dialog_title);
            // A null or empty title hides the title row instead of leaving a blank line.
            tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            tvTitle.setText(title);
            if (titleGravity != -1) tvTitle.setGravity(titleGravity);
            if (titleTextColor != null) tvTitle.setTextColor(titleTextColor);
            if (contentView != null) {
                // A view reused from an earlier dialog is moved into this one.
                if (contentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                ((FrameLayout) dialog.findViewById(R.id.editable_dialog_content)).addView(contentView);
            }
            // The which codes let one shared listener tell the two buttons apart.
            bindButton(dialog, R.id.editable_dialog_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, R.id.editable_dialog_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setCancelable(cancellable);
            // Touching outside cancels only when the dialog is cancellable at all:
            // setCancellable(false) with setCanTouchOutside(true) still gives false here.
            dialog.setCanceledOnTouchOutside(cancellable && canTouchOutside);
            // Without a listener, the dialog's own dismiss listener is left untouched.
            if (dismissListener != null) dialog.setOnDismissListener(dismissListener);
            return dialog;
        }

        /**
         * Looks the button up in the dialog's layout, so create must have set the content view
         * first.
         */
        private static void bindButton(final EditableDialog dialog, int id, String text,
                                       final DialogInterface.OnClickListener listener, final int which) {
            Button button = (Button) dialog.findViewById(id);
            // The listener is dropped for a hidden button, since nothing else can trigger it.
            if (TextUtils.isEmpty(text)) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener, the dialog stays open unless the listener dismisses it;
                    // without one, any click closes it.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
