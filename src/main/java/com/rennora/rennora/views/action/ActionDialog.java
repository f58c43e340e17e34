/*
 * Shows a title-less dialog on a translucent black window, with a grid of action buttons and a
 * cancel button. Actions are gathered in mActions, either directly through addAction and
 * addActions or through Builder, which copies its own list into a new dialog in create(). The grid
 * adapter and the cancel listener are wired in show() rather than in onCreate. Tapping an item
 * that carries an action dismisses the dialog and then runs that action.
 */
package com.rennora.rennora.views.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹出的Action对话框
 */

public class ActionDialog extends Dialog {
    /**
     * The adapter reads this list on every getCount and getView call rather than keeping its own
     * copy.
     */
    private List<ActionSpec> mActions = new ArrayList<ActionSpec>();

    public ActionDialog(Context context) {
        super(context);
    }

    public ActionDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ActionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().getAttributes().windowAnimations = R.style.RennoraActionDialogAnimation;

        // Opaque black with alpha 0xe0 (224 of 255), so the background is about 88% opaque.
        Drawable backgroundDrawable = new ColorDrawable(0xFF000000);
        backgroundDrawable.setAlpha(0xe0);
        getWindow().setBackgroundDrawable(backgroundDrawable);

        setContentView(FontUtil.inflate(getLayoutInflater(), R.layout.action_dialog, null));
    }

    @Override
    public void onBackPressed() {
        // The base method cancels only when the dialog is cancelable, so the explicit cancel()
        // closes it on back even after setCancelable(false).
        super.onBackPressed();
        cancel();
    }

    public void addAction(ActionSpec action) {
        mActions.add(action);
    }

    public void addActions(List<ActionSpec> actions) {
        mActions.addAll(actions);
    }

    @Override
    public void show() {
        super.show();

        // super.show() creates the dialog on its first show, so the content view exists before
        // these lookups. Each call to show sets a fresh adapter.
        GridView actionGrid = (GridView) findViewById(R.id.action_dialog_action_grid);
        actionGrid.setAdapter(new ActionAdapter());

        Button cancelButton = (Button) findViewById(R.id.action_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionDialog.this.cancel();
            }
        });
    }

    private class ActionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mActions.size();
        }

        @Override
        public Object getItem(int position) {
            return mActions.get(position);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A new item view is inflated for every position, and convertView is never reused.
            View actionItemView = FontUtil.inflate(getLayoutInflater(), R.layout.action_item, null);

            final ActionSpec action = mActions.get(position);

            ActionButton image = (ActionButton) actionItemView.findViewById(R.id.action_item_image);
            // An image id of 0 means no image, so the item shows the selector background with no
            // drawable.
            if (action.getImageResource() == 0) {
                image.setBackgroundResource(R.drawable.button_action_selector);
                image.setImageDrawable(null);
            } else {
                image.setBackgroundDrawable(null);
                image.setImageResource(action.getImageResource());
            }
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An item without an action ignores taps and leaves the dialog open. Using
                    // dismiss rather than cancel means no cancel listener fires before execute.
                    if (action.getAction() != null) {
                        ActionDialog.this.dismiss();
                        action.getAction().execute();
                    }
                }
            });

            TextView label = (TextView) actionItemView.findViewById(R.id.action_item_label);
            // A label id of 0 gives empty text instead of passing 0 to setText(int) as a resource
            // id.
            if (action.getLabelResource() == 0) {
                label.setText("");
            } else {
                label.setText(action.getLabelResource());
            }

            return actionItemView;
        }
    }

    public static class Builder {
        private List<ActionSpec> mActions = new ArrayList<ActionSpec>();
        private Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addAction(ActionSpec action) {
            mActions.add(action);
            return this;
        }

        /**
         * Uses the default theme. addAll copies the current entries, so actions added to the
         * Builder afterwards do not reach this dialog.
         */
        public final ActionDialog create() {
            ActionDialog actionDialog = new ActionDialog(mContext);
            actionDialog.addActions(mActions);

            return actionDialog;
        }
    }
}
