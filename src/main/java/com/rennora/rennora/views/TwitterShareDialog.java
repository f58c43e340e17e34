/*
 * A dialog for composing a share message: it shows an editable text field pre-filled with the text
 * set beforehand and, if a bitmap was set, an image preview. Tapping send passes the field's
 * current text to the send callback and then closes the dialog, while tapping cancel closes it
 * through cancel(). The text, bitmap and callback are only held in fields until onCreate reads
 * them, so the setters must be called before the dialog is first shown.
 */
package com.rennora.rennora.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.R;
import com.rennora.rennora.utils.Action1;
import com.rennora.rennora.utils.FontUtil;

public class TwitterShareDialog extends Dialog {
    private String mText; // can be null to signify no text
    private Bitmap mBitmap; // can be null to signify no image
    /**
     * Receives the edited text when send is tapped; if it is null, send just closes the dialog.
     */
    private Action1<String> mOnSend;

    public TwitterShareDialog(Context context) {
        super(context);
    }

    public TwitterShareDialog(Context context, int theme) {
        super(context, theme);
    }

    protected TwitterShareDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this must
        // stay ahead of the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getAttributes().windowAnimations = R.style.RennoraAlertDialogAnimation;

        setContentView(FontUtil.inflate(getLayoutInflater(),
            R.layout.twitter_share_dialog, null));

        View cancel = findViewById(R.id.twitter_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        final EditText shareText = (EditText) findViewById(R.id.twitter_text);
        View sendButton = findViewById(R.id.twitter_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TwitterShareDialog.this.mOnSend != null) {
                    TwitterShareDialog.this.mOnSend.execute(shareText.getText().toString());
                }
                // Runs whether or not a callback is set, so send always closes the dialog after
                // the callback returns.
                dismiss();
            }
        });

        // Text and image are applied only here, during creation, so a setText or setBitmap call
        // made after the dialog has been shown is not reflected on screen.
        if (mText != null) {
            shareText.append(mText);
        }

        if (mBitmap != null) {
            NetworkImageView imageView = (NetworkImageView) findViewById(R.id.twitter_image);
            imageView.setImageBitmap(mBitmap);
        }
    }

    public void setText(String text) {
        mText = text;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setOnSend(Action1<String> onSend) {
        mOnSend = onSend;
    }
}
