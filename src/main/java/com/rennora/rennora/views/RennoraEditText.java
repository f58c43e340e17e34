/*
 * Edit box that styles itself by focus and content. While focused with text it is left-aligned and
 * black with its hint hidden; whenever it is empty it is centred and gray with the hint shown. A
 * text watcher and a focus listener both re-run the same styling, and the constructors apply it
 * once at creation.
 */
package com.rennora.rennora.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.rennora.rennora.R;

public class RennoraEditText extends EditText {
	private CharSequence mHintText;
	
	public RennoraEditText(Context context) {
		super(context);
		setup();
	}
	
	public RennoraEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public RennoraEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	private void setup() {		
        addTextChangedListener (new TextWatcher() {
			@Override
			public void afterTextChanged(Editable e) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		        setupTextColorAndPosition(hasFocus());
			}
        });
        
        // This replaces any focus listener set before, and a later setOnFocusChangeListener call
        // would replace this one and stop restyling on focus changes.
        setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
		        setupTextColorAndPosition(hasFocus);				
			}
        });
        setupTextColorAndPosition(hasFocus());
	}
	
	private void setupTextColorAndPosition(boolean hasFocus) {
		Editable text = getText();
		
        // An unfocused box that holds text matches neither branch and keeps its last gravity,
        // color and hint.
        if (hasFocus && text != null && text.length() > 0) {
        	setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        	setTextColor(getResources().getColor(R.color.black));        	
        	
        	// Preserve user defined hint text so that it can be restored when the box is empty again. 
        	if (TextUtils.isEmpty(mHintText)) {
        		// The emptiness check keeps the first real hint, since after setHint("") below
        		// getHint would return the empty string.
        		mHintText = getHint();
        	}
        	// Prevent hint text from showing when box has focus.
        	setHint("");
        } else if (text == null || text.length() == 0) {
            setGravity(Gravity.CENTER);
            setTextColor(getResources().getColor(R.color.gray_4));
            // A focused but empty box also lands here, so the hint reappears as soon as the text
            // is cleared.
            setHint((!TextUtils.isEmpty(mHintText)) ? mHintText : getHint());
        }
	}
}
