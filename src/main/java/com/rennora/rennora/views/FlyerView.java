/*
 * Square container that inflates the flyer layout through FontUtil and keeps references to its
 * image, title and description children. When the title and description children exist, each gets
 * a FontUtil.LeftToRightFilter whose callback opens a dialog asking for English letters. setMode
 * shows or hides the image for camera preview versus editing. The title and description setters do
 * nothing when the layout lacks those views.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;

public class FlyerView extends SquareRelativeLayout
{
    /**
     * Both camera preview modes hide the image; setMode ignores any value not listed here.
     */
    public static final int MODE_CAMERA_PREVIEW = 3;
    public static final int MODE_FLYER_EDIT = 4;
    public static final int MODE_CAMERA_PREVIEW_NO_CHROME = 5;

    private View mFlyerImage;
    private View mFlyerText;
    private View mFlyerDescription;
    private boolean mIsInCroppedMode = false;

    public FlyerView(Context context)
    {
        this(context, null);
    }

    public FlyerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FlyerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this is what lets findViews find the children right after inflation.
        FontUtil.inflate(inflater, R.layout.flyer, this, true);
        findViews();
    }

    private void findViews()
    {
        mFlyerImage = findViewById(R.id.flyerImage);
        mFlyerText = findViewById(R.id.flyerText);
        // Children may be missing from the inflated layout. When present, flyerText is cast to
        // EditText, so the layout must provide one.
        if (mFlyerText != null) {
            InputFilter[] nameFilters = new InputFilter[1];
            // setFilters replaces every filter already on the field, such as a length limit set in
            // XML.
            nameFilters[0] = new FontUtil.LeftToRightFilter(new Runnable() {
                public void run() {
                    RennoraAlertDialog.Builder builder = new RennoraAlertDialog.Builder(getContext());
                    builder.setMessage("Please only use English letters for the Adventure name.")
                            .setPositiveButton("OK", null);
                    builder.create().show();
                }});
            ((EditText) mFlyerText).setFilters(nameFilters);
        }
        mFlyerDescription = findViewById(R.id.flyerDescription);
        if (mFlyerDescription != null) {
            InputFilter[] locationFilters = new InputFilter[1];
            locationFilters[0] = new FontUtil.LeftToRightFilter(new Runnable() {
                public void run() {
                    RennoraAlertDialog.Builder builder = new RennoraAlertDialog.Builder(getContext());
                    builder.setMessage("Please only use English letters for the location.")
                            .setPositiveButton("OK", null);
                    builder.create().show();
                }});
            ((EditText) mFlyerDescription).setFilters(locationFilters);
        }
    }

    /**
     * An unknown mode leaves the image visibility as it was.
     */
    public void setMode(int mode)
    {
        switch(mode)
        {
            case MODE_CAMERA_PREVIEW:
            case MODE_CAMERA_PREVIEW_NO_CHROME:
                setCameraPreviewMode();
                break;

            case MODE_FLYER_EDIT:
                setFlyerEditMode();
                break;
        }
    }

    private void setCameraPreviewMode()
    {
        // INVISIBLE keeps the image's layout space, so the surrounding views do not shift.
        mFlyerImage.setVisibility(View.INVISIBLE);
    }

    private void setFlyerEditMode()
    {
        mFlyerImage.setVisibility(View.VISIBLE);
    }

    public void setTitle(String text)
    {
        TextView title = (TextView) mFlyerText;
        if(title != null)
        {
            ((TextView) mFlyerText).setText(text);
        }
    }
    /**
     * No null check here: the layout must contain the description and it must be an EditText.
     */
    public String getDescription()
    {
        EditText description = (EditText) mFlyerDescription;
        return description.getText().toString();
    }

    public void setDescription(String text)
    {
        TextView description = (TextView) mFlyerDescription;
        if(description != null)
        {
            description.setText(text);
        }
    }

}
