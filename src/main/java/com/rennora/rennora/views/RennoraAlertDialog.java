/*
 * Custom alert dialog that shows an optional title, an optional message and four possible buttons
 * (positive, neutral, negative and a fourth one identified by BUTTON_CUATRO) from its own layout.
 * The setters and Builder only store texts, listeners and message size. These reach the views in
 * show(), after the base class has created the content. A button is wired and made visible only
 * when it has text; clicking it either calls its listener and dismisses, or cancels when it has no
 * listener. Builder collects the settings, and create() copies them onto a new dialog without
 * showing it.
 */
package com.rennora.rennora.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.rennora.rennora.R;
import com.rennora.rennora.utils.FontUtil;

public class RennoraAlertDialog extends Dialog {
	/**
	 * Which-value for the fourth button, passed to its listener and accepted by setButton, next to
	 * the platform's BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL (-1, -2 and -3).
	 */
	public static final int BUTTON_CUATRO = -4; 
	
	private CharSequence mMessage;
    private CharSequence mPositiveButtonText;    
    private CharSequence mNegativeButtonText;
    private CharSequence mNeutralButtonText;    
    private CharSequence mCuatroButtonText;
    private CharSequence mTitle;
    /**
     * Message size in scaled pixels; 0 means none was given and the layout's size stays.
     */
    private int mMessageTextSize;

	private DialogInterface.OnClickListener mPositiveButtonListener;
	private DialogInterface.OnClickListener mNegativeButtonListener;
	private DialogInterface.OnClickListener mNeutralButtonListener;
	private DialogInterface.OnClickListener mCuatroButtonListener;
    
	public RennoraAlertDialog(Context context) {
		super(context);
	}

	protected RennoraAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public RennoraAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// cancel() runs whatever the cancelable flag says, so Back closes the dialog even after
		// setCancelable(false).
		cancel();
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide title if it was never set.
		if(mTitle == null) {
			// This must run before setContentView below, so a title has to be set before the first
			// show() for the title area to be kept.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Gives this window the dialog's own enter and exit animation style.
		getWindow().getAttributes().windowAnimations = R.style.RennoraAlertDialogAnimation;
		setContentView(FontUtil.inflate(getLayoutInflater(), R.layout.alert_dialog, null));		
	}
	
	private void setTextSize(int textSize) {
		mMessageTextSize = textSize;
	}
	
	public void setMessage(CharSequence message) {
		mMessage = message;
	} 
	
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		super.setTitle(title);
	}	
	
	private void setPositiveClickListener(OnClickListener listener) {
		mPositiveButtonListener = listener;
	}	
	
	private void setNeutralClickListener(OnClickListener listener) {
		mNeutralButtonListener = listener;
	}	

	private void setNegativeClickListener(OnClickListener listener) {
		mNegativeButtonListener = listener;
	}	

	private void setCuatroClickListener(OnClickListener listener) {
		mCuatroButtonListener = listener;
	}
	
	private void setPositiveButtonText(CharSequence text) {
		mPositiveButtonText = text;
	}
	
	private void setNeutralButtonText(CharSequence text) {
		mNeutralButtonText = text;
	}
	
	private void setNegativeButtonText(CharSequence text) {
		mNegativeButtonText = text;
	}
	
	private void setCuatroButtonText(CharSequence text) {
		mCuatroButtonText = text;
	}
	
	@Override
	public void show() {
		// Nothing is shown and no views are filled when the context is an Activity that is already
		// finishing.
		if (getContext() != null &&
		    !(getContext() instanceof Activity && ((Activity) getContext()).isFinishing())) {
			// super.show() comes first because on the first call it runs onCreate, and the views
			// looked up below exist only after setContentView.
			super.show();

			TextView message = (TextView)findViewById(R.id.alert_message);
			if (mMessage != null) {
				message.setText(mMessage);
				findViewById(R.id.message_view).setVisibility(View.VISIBLE);

				// For example, a Builder.setTextSize(18) call reaches here as 18 and resizes the
				// message, while the default 0 skips this.
				if (mMessageTextSize != 0) {
					message.setTextSize(mMessageTextSize);
				}
			} else {
				// Without a message the text view is removed from the layout, while the bevel is
				// only made invisible and so keeps its space.
				message.setVisibility(View.GONE);
				findViewById(R.id.dlg_bevel).setVisibility(View.INVISIBLE);
			}

	        setupButton(DialogInterface.BUTTON_POSITIVE, R.id.dlg_positive_button, 
	        		mPositiveButtonText, mPositiveButtonListener);
	        setupButton(DialogInterface.BUTTON_NEUTRAL, R.id.dlg_neutral_button, 
	        		mNeutralButtonText, mNeutralButtonListener);
	        setupButton(DialogInterface.BUTTON_NEGATIVE, R.id.dlg_negative_button, 
	        		mNegativeButtonText, mNegativeButtonListener);
	        setupButton(BUTTON_CUATRO, R.id.dlg_cuatro_button, 
	        		mCuatroButtonText, mCuatroButtonListener);	        
		}
	}

	/**
	 * Wires one button only when its text is non-null; otherwise the button is left as the layout
	 * defines it. The id is the which-value handed to the listener, e.g. BUTTON_CUATRO (-4) for
	 * the fourth button.
	 */
	private void setupButton(final int id, int resourceId, CharSequence buttonText, 
			final OnClickListener clickListener) {
		if (buttonText != null) {
			Button button = (Button)findViewById(resourceId);
			
	        button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With a listener the dialog is dismissed, which does not fire the
					// OnCancelListener; with none, cancel() fires it.
					if (clickListener != null) {
						clickListener.onClick(RennoraAlertDialog.this, id);
						dismiss();
					} else {
						cancel();
					}
				}
	        });
	        
			button.setText(buttonText);
			button.setVisibility(View.VISIBLE);
		}
	}
	
    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        // Stores text and listener only; they reach the buttons on the next show(). Any
        // which-value other than the three cases, including BUTTON_POSITIVE, sets the positive
        // button.
        switch (which) {
        default:
        	mPositiveButtonText = text;
        	mPositiveButtonListener = listener;
            break;

        case BUTTON_NEGATIVE:
        	mNegativeButtonText = text;
        	mNegativeButtonListener = listener;
            break;

        case BUTTON_NEUTRAL:
        	mNeutralButtonText = text;
        	mNeutralButtonListener = listener;
            break;
            
        case BUTTON_CUATRO:
        	mCuatroButtonText = text;
        	mCuatroButtonListener = listener;
            break;            
        }
    }	
	
	
	/**
	 * Title, message and buttons default to none, and the dialog defaults to not cancelable
	 * because mCancelable starts false.
	 */
	public static class Builder {
		private Context mContext;
		private CharSequence mMessage;        
		private int mMessageTextSize;
	    private CharSequence mPositiveButtonText;
	    private CharSequence mNegativeButtonText;
	    private CharSequence mNeutralButtonText;
	    private CharSequence mCuatroButtonText;
	    private DialogInterface.OnClickListener mPositiveButtonListener;
	    private DialogInterface.OnClickListener mNegativeButtonListener;
	    private DialogInterface.OnClickListener mNeutralButtonListener;
	    private DialogInterface.OnClickListener mCuatroButtonListener;
	    private DialogInterface.OnCancelListener mOnCancelListener;
	    private boolean mCancelable;
	    private String mTitle;

		public Builder(Context context) {
	    	mContext = context;
	    	mMessage = null;
		}
		
		public final Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}
		
		public final Builder setMessage(int index) {
			// Resolves the message text from the context's resources by its resource id.
			return setMessage(mContext.getResources().getText(index));
		}
		
		public final Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}
		
	    public final Builder setPositiveButton(CharSequence text, OnClickListener listener) {
	        mPositiveButtonText = text;
	        mPositiveButtonListener = listener;
	        return this;
	    }

		public final Builder setTitle(String title) {
			mTitle = title;
			return this;
		}
		
	    public final Builder setPositiveButton(int id, OnClickListener listener) {
	        return setPositiveButton(mContext.getText(id), listener);
	    }
	    
	    public final Builder setNeutralButton(CharSequence text, OnClickListener listener) {
	        mNeutralButtonText = text;
	        mNeutralButtonListener = listener;
	        return this;
	    }
	    	    
	    public final Builder setNeutralButton(int id, OnClickListener listener) {
	        return setNeutralButton(mContext.getText(id), listener);
	    }
	    
	    public final Builder setNegativeButton(CharSequence text, OnClickListener listener) {
	        mNegativeButtonText = text;
	        mNegativeButtonListener = listener;
	        return this;
	    }
	    
	    public final Builder setNegativeButton(int id, OnClickListener listener) {
	        return setNegativeButton(mContext.getText(id), listener);
	    }

	    public final Builder setCuatroButton(CharSequence text, OnClickListener listener) {
	    	mCuatroButtonText = text;
	    	mCuatroButtonListener = listener;
	    	return this;
	    }
	    
	    public final Builder setCuatroButton(int id, OnClickListener listener) {
	    	return setCuatroButton(mContext.getText(id), listener);
	    }	    
	    
		/**
		 * Returns nothing, unlike the other setters, so it cannot be chained.
		 */
		public void setTextSize(int textSize) {
			mMessageTextSize = textSize;
		}
		
		public final Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			mOnCancelListener = onCancelListener;
			return this;
		}
		
		/**
		 * Creates a {@link RennoraAlertDialog} with the arguments supplied to this builder. It does not
		 * {@link Dialog#show()} the dialog. This allows the user to do any additional processing then
		 * finally call {@link Dialog#show()} themselves.
		 */
		public final RennoraAlertDialog create() {
			RennoraAlertDialog dialog = new RennoraAlertDialog(mContext);			
			dialog.setMessage(mMessage);                
			// Always applied, so without setCancelable(true) the dialog is made non-cancelable.
			dialog.setCancelable(mCancelable);
			dialog.setPositiveClickListener(mPositiveButtonListener);
			dialog.setPositiveButtonText(mPositiveButtonText);
			dialog.setNeutralClickListener(mNeutralButtonListener);
			dialog.setNeutralButtonText(mNeutralButtonText);
			dialog.setNegativeClickListener(mNegativeButtonListener);
			dialog.setNegativeButtonText(mNegativeButtonText);
			dialog.setCuatroClickListener(mCuatroButtonListener);
			dialog.setCuatroButtonText(mCuatroButtonText);
			dialog.setTextSize(mMessageTextSize);	
			// This listener also runs when a button without its own listener is clicked, since
			// that click calls cancel().
			dialog.setOnCancelListener(mOnCancelListener);
			
			// Skipping setTitle for a null title keeps the dialog's mTitle null, which makes
			// onCreate hide the title area.
			if (mTitle != null)	{
				dialog.setTitle(mTitle);
			}

			return dialog;
		}
	}
}
