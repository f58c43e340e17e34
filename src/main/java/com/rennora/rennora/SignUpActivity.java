/*
 * Runs the sign-up screen, where a new account is built from a first name, email, password, gender
 * and profile photo, plus extras the caller put in the intent. Field edits and focus changes feed
 * updateProgress, which counts four checks and enables the Done button only when all of them pass.
 * Done builds a User and hands it to saveUser. saveUser uploads the photo, then saves the user,
 * registers the device, stores the account and fetches the profile, then either returns a result
 * or animates into MainActivity. A Facebook profile passed as JSON prefills the fields and
 * downloads the profile picture into the same mPhotoFile that the photo picker fills.
 */
package com.rennora.rennora;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.rennora.rennora.commands.GetMostRecentFlyerDateCommand;
import com.rennora.rennora.commands.GetUserProfileCommand;
import com.rennora.rennora.commands.RegisterDeviceCommand;
import com.rennora.rennora.commands.SaveUserCommand;
import com.rennora.rennora.commands.UploadImageCommand;
import com.rennora.rennora.model.Interest;
import com.rennora.rennora.model.ParcelableDate;
import com.rennora.rennora.model.RennoraPick;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.RennoraAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableImageView;

public class SignUpActivity extends RennoraBaseActivity  {
	
	private static final String TAG = "SignUpActivity";
	
private static final int INITIAL_YEAR = 2000;

	/**
	 * Number of checks updateProgress counts: first name, email, password and a photo file. Done
	 * is enabled only when all four pass.
	 */
	public static final int NUM_LEVELS = 4;
    
	private DateTime mBirthdate;
    /**
     * Filled either by the photo picker result or by the downloaded Facebook picture. A non-null
     * value is one of the four progress checks and is the file saveUser uploads.
     */
    private File mPhotoFile;
    private EditText mEmailField;
    private EditText mPasswordField;
    private EditText mFirstNameField;
    private String mFacebookId;
    /**
     * Both flags are overwritten by the flyer-date query in animateTransition and read when
     * MainActivity is started. With these defaults, MainActivity gets no startOnYesterday extra.
     */
    private boolean mTodayHasFlyers = true;
    private boolean mYesterdayHasFlyers = false;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// This screen does not require a logged-in user.
		getIntent().putExtra("requireUser", false);
        // The extra is written before super.onCreate, so it is already in the intent when the base
        // activity's onCreate runs.
        super.onCreate(savedInstanceState);

        
        View view = FontUtil.inflate(getLayoutInflater(), R.layout.signup_activity, null);
        setContentView(view);
        
        CacheableImageView signupImage = (CacheableImageView)findViewById(R.id.signup_image);
        signupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	UIUtils.hideKeyboard(SignUpActivity.this);				
                selectProfilePhoto();
            }
        });
	
        Button nextButton = (Button)findViewById(R.id.actionBarNextButton);
        // Starts disabled; the updateProgress call at the end of onCreate and every later edit or
        // focus change set its enabled state.
        nextButton.setEnabled(false);
        nextButton.setText("Done");
        
        TextView title = (TextView)findViewById(R.id.actionBarText);
        title.setText("Sign Up");
    	View backButton = findViewById(R.id.actionBarBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        onBackPressed();				
			}
		});

        TextView termsAndConditions = (TextView)findViewById(R.id.signup_terms_and_conditions);
        termsAndConditions.setText(Html.fromHtml(getResources().getString(R.string.signup_terms_2)));
        termsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

        View progressShade = findViewById(R.id.progress);
        // The empty listener consumes taps on the progress shade so the form beneath cannot be
        // used while a save is running.
        progressShade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Just here to capture clicks.
			}
		});
            
        final FocusListener focusListener = new FocusListener();
        // The Runnable only shows the alert; the filter decides when to call it.
        InputFilter[] nameFilters = new InputFilter[] { 
    			new FontUtil.LeftToRightFilter(new Runnable() {
    				public void run() {
    					new RennoraAlertDialog.Builder(SignUpActivity.this)
    						.setMessage("Please only use English letters for your name.")
    						.setPositiveButton("OK", null)
    						.create().show();
    				}
    			})
    	};
    	mFirstNameField = (EditText)findViewById(R.id.signup_firstname);
    	mFirstNameField.setOnFocusChangeListener(focusListener);
    	mFirstNameField.setFilters(nameFilters);

    	mEmailField = (EditText)findViewById(R.id.signup_email);
    	mEmailField.setOnFocusChangeListener(focusListener);

    	
    	// Initialize the birthdate from the current user, if any.
    	User user = RennoraApplication.getCurrentUser();
    	if (user != null){
    		mBirthdate = user.getBirthdate();
    	}else{
    		mBirthdate = null;
    	}
    	    	
    	mPasswordField = (EditText)findViewById(R.id.signup_password);
    	mPasswordField.setTypeface(FontUtil.getTypeface(this, "Roboto-Light.ttf"));
    	mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
    	mPasswordField.setOnFocusChangeListener(focusListener);

    	View.OnClickListener doneListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passing true shows field errors and, when checks fail, a dialog about the
				// missing photo or birthdate. The user is built only when all four checks pass.
				if (updateProgress(true)) {
					UIUtils.hideKeyboard(SignUpActivity.this);
					
					// Temporary holder
					final User user = new User();
					user.setFirstName(mFirstNameField.getText().toString());
					user.setMale(isGenderRadioMale());
					user.setPassword(mPasswordField.getText().toString());
					// The email text is used as both the username and the email.
					user.setUsername(mEmailField.getText().toString());
					user.setEmail(mEmailField.getText().toString());
					user.setPhotoLocation(mPhotoFile);
					user.setFacebookId(mFacebookId);
					user.setBirthdate(mBirthdate);
				
					// Only interests marked selected in the "interests" extra are kept; a missing
					// extra leaves an empty list.
					ArrayList<String> interestIds = new ArrayList<String>();
					List<Interest> interests = getIntent().getParcelableArrayListExtra("interests");
					if (interests != null) {
						for (Interest interest : interests) {
							if (interest.isSelected()) {
								interestIds.add(interest.getId());
							}
						}
					}
					
					// This replaces the birthdate set from mBirthdate above. The final value is
					// the guest user's birthdate when the current user is a guest; otherwise it is
					// this extra's date, or null when the extra is absent.
					ParcelableDate p = getIntent().getParcelableExtra("birthdate");
					user.setBirthdate((p == null) ? null : p.getBirthday());
					
					// Ids of users behind subscribed picks are appended after the "followIds"
					// extra. For example, followIds [a, b] plus a subscribed pick for c gives [a,
					// b, c]. An id present in both lists is kept twice.
					ArrayList<RennoraPick> picks = getIntent().getParcelableArrayListExtra("picks");
					ArrayList<String> pickIds = new ArrayList<String>();
					if (picks != null) {
						for (RennoraPick pick : picks) {
							if (pick.isSubscribed()) {
								pickIds.add(pick.getUser().getId());
							}
						}
					}

					user.setInterestIds(interestIds);		
					ArrayList<String> followIds = new ArrayList<String>();
					List<String> followFriends = getIntent().getStringArrayListExtra("followIds");
					if (followFriends != null) {
						followIds.addAll(followFriends);
					}
					followIds.addAll(pickIds);
					user.setFollowing(followIds);
					
					// For a guest, the guest's birthdate and interests replace the values taken
					// from the intent.
					User guestUser = RennoraApplication.getCurrentUser();
					if (guestUser !=null && guestUser.isGuest()){
						user.setBirthdate(guestUser.getBirthdate());
						user.setInterestIds(guestUser.getInterestIds());
					}
					
					
					UIUtils.hideKeyboard(SignUpActivity.this);

					// Save after a short delay so the keyboard hides first.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							saveUser(user);
						}
					}, 300);
				}
			}
		};
		nextButton.setOnClickListener(doneListener);
		
    	mFirstNameField.addTextChangedListener(new ProgressWatcher(mFirstNameField));
    	mEmailField.addTextChangedListener(new ProgressWatcher(mEmailField));
    	mPasswordField.addTextChangedListener(new ProgressWatcher(mPasswordField));
    	
    	updateBirthdateField();
    	
    	// If we were passed a facebook profile, populate with that info.
    	String facebookUserJson = getIntent().getStringExtra("facebookUserJson");
    	// isEmpty also covers a missing extra, which comes back as null.
    	if (!TextUtils.isEmpty(facebookUserJson)) {
    		try {
				// A malformed JSON string throws JSONException, which is logged to Crashlytics;
				// the fields then stay as they were.
				GraphUser facebookUser = GraphObject.Factory.create(new JSONObject(facebookUserJson), GraphUser.class);
	    		if (facebookUser != null) {
					mFirstNameField.setText(facebookUser.getFirstName() + " " + facebookUser.getLastName());
					mEmailField.setText((String)facebookUser.getProperty("email"));
					mFacebookId = facebookUser.getId();
					// Only "male" or "female" checks a radio button; any other or missing value
					// leaves the group as it is.
					String gender = (String)facebookUser.getProperty("gender");
			    	Boolean isMale = null;
			    	if (TextUtils.equals(gender, "male")) {
			    		isMale = true;
			    	} else if (TextUtils.equals(gender, "female")) {
			    		isMale = false;
			    	}
			    	if (isMale != null) {
			    		setGenderRadio(isMale);
			    	}
			    	mPasswordField.setHint("Password");
			    	
			    	// The picture is fetched only when no photo is set. getFacebookImage loads it
			    	// asynchronously and fills mPhotoFile when the bitmap arrives.
			    	if (mPhotoFile == null) {
			    		String facebookImageUrl = String.format("http://graph.facebook.com/%s/picture?type=large", mFacebookId);
		    			getFacebookImage(facebookImageUrl);
			    	}
	    		}
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
    	}
    	// Silent pass so that Facebook-prefilled fields can enable Done without error popups.
    	updateProgress(false);
    }
    
    private void setGenderRadio(Boolean isMale) {
    	RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioSex);
    	radioGroup.check(isMale ? R.id.radioMale : R.id.radioFemale);
    }
    
    /**
     * Returns false both when female is checked and when nothing is checked.
     */
    protected boolean isGenderRadioMale() {
    	RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioSex);
    	return radioGroup.getCheckedRadioButtonId() == R.id.radioMale;
    }
        
    /**
     * Adds one for each passing check and returns true only when the total reaches NUM_LEVELS. The
     * button's enabled state is set as a side effect. Example: a valid name and email, a
     * 4-character password and no photo give level 2. Done is disabled and the method returns
     * false, and with setError the dialog shows "A photo is required.", followed directly by the
     * birthdate message if mBirthdate is null. While finishing, no view is touched and the result
     * is false.
     */
    private boolean updateProgress(boolean setError) {
    	boolean satisfied;
    	
    	if (!isFinishing()) {
    		int level = 0;
    		
    		level += validateFirstName(setError) ? 1 : 0;
    		level += validateEmail(setError) ? 1 : 0;
    		level += validatePassword(setError) ? 1 : 0;
    		level += (mPhotoFile != null) ? 1 : 0;
    		
    		String error = "";
    		if (level < NUM_LEVELS && mPhotoFile == null) {
    			error += "A photo is required.";
    		}
    		// Messages are built only when level is below four. The birthdate is not one of the
    		// counted checks, so its message appears only while some other check is also failing.
    		if (level < NUM_LEVELS && mBirthdate == null) {
    			error += "A birthdate is required.";
    		}
    		if (!TextUtils.isEmpty(error) && setError) {
    			showErrorMessage(error);
    		}
    		
    		satisfied = (level == NUM_LEVELS) ? true : false;
    
    		Button nextButton = (Button)findViewById(R.id.actionBarNextButton);
    		nextButton.setEnabled(satisfied);
		} else {
			satisfied = false;
		}
    	
		return satisfied;
    }
    
    /**
     * With setError the old error is cleared first, so a fixed field loses its message.
     * Whitespace-only text counts as empty.
     */
    private boolean validateFirstName(boolean setError) {
    	boolean satisfied;
    	if (setError) {
    		mFirstNameField.setError(null);
    	}
    	if (mFirstNameField.getText().toString().trim().length() == 0) {
			if (setError) {
				mFirstNameField.setError("You must provide a first name.");
			}
			satisfied = false;
    	} else {
    		satisfied = true;
    	}
    	return satisfied;
    }
    
    private boolean validateEmail(boolean setError) {
    	boolean satisfied;
    	if (setError) {
    		mEmailField.setError(null);
    	}
    	if (!isValidEmail(mEmailField.getText().toString())) {
			if (setError) {
				mEmailField.setError("Email address is not valid.");
			}
			satisfied = false;
    	} else {
    		satisfied = true;
    	}
    	return satisfied;
    }
    
    private boolean validatePassword(boolean setError) {
    	boolean satisfied;
    	if (setError) {
    		mPasswordField.setError(null);
    	}
    	// Length is measured after trimming: " abc12 " trims to 5 characters and fails. The Done
    	// handler still stores the untrimmed text.
    	String password = mPasswordField.getText().toString().trim();
    	if (password == null || password.length() == 0) {
			if (setError) {
				mPasswordField.setError("Empty password not allowed.");
			}
			satisfied = false;
   		} else if (password.length() < 6) { 
			if (setError) {
				mPasswordField.setError("Password must be at least 6 characters.");
			}
			satisfied = false;
    	} else {
    		satisfied = true;
    	}
    	return satisfied;
    }
    
    /**
     * Shows the progress shade, then needs a bitmap in the profile image view and a photo file on
     * the user. If either is missing, or the upload fails, the error path runs. Otherwise the
     * image is uploaded, and on success the user is saved.
     */
    private void saveUser(final User user) {
		showProgress();

    	User guestUser = RennoraApplication.getCurrentUser();
    	if (guestUser != null) {
    		// The guest image base is kept for the upload; the id copied here is replaced below by
    		// the "userId" extra, which is null when absent.
    		user.setId(guestUser.getId());
    		user.setImageBase(guestUser.getImageBase());
    	}
    	
		final Bitmap profileBitmap;
		// The drawable comes from the Facebook download or from the NetworkImageView loaded in
		// onActivityResult; no drawable means no bitmap.
		BitmapDrawable d = (BitmapDrawable)((ImageView)findViewById(R.id.signup_image)).getDrawable();
		profileBitmap = d == null ? null : d.getBitmap();
		if (profileBitmap == null) {
			failedToCreateUser();
		} else {
			user.setId(getIntent().getStringExtra("userId"));
			if (user.getPhotoLocation() != null) {
				// The upload reports a new image base and image id on success; the base is put on
				// the user before the save.
				UploadImageCommand uploadImageCommand = new UploadImageCommand(profileBitmap, 
						"user", user.getImageBase(), user.getId(), user.getPhotoLocation()) {
					@Override
					public void onSuccess(String imageBase, String imageId) {
						user.setImageBase(imageBase);
						// The image id for the save: in onboarding the "userId" extra, which the
						// image was uploaded under; otherwise the id the upload returns.
						// SaveUserCommand sends it only when it creates the user; an update goes
						// to the user's own id.
						String currentUserId;
						if(getIntent().getBooleanExtra("onboarding", false)){
							currentUserId = getIntent().getStringExtra("userId");	
						}else{
							currentUserId = imageId;
						}
						
						SaveUserCommand saveUserCommand = new SaveUserCommand(user, currentUserId, getIntent().getBooleanExtra("onboarding", false)) {
							@Override
							public void onSuccess(String id) {
								
					        	// Device registration is started as soon as the save succeeds,
					        	// even if the activity is finishing.
					        	new RegisterDeviceCommand().execute();

								if (!isFinishing()) {
									// The account is stored in the "account_data" preferences with
									// mode 0 before the user becomes the application's current
									// user.
									SharedPreferences settings = getSharedPreferences("account_data", 0);
									user.saveUser(settings);
									user.setImageBase(imageBase);
					            	RennoraApplication.setUser(user);
					            	userCreated();
								}
							}
							
							private void userCreated() {
								// The profile fetch result is not used: success and failure both
								// go to signUpComplete, so a failed fetch does not stop sign-up.
								GetUserProfileCommand getUserProfileCommand = new GetUserProfileCommand(user.getId()) {
									@Override
									public void onSuccess(User user) {
										signUpComplete();
									}
									@Override
									public void onFailure(Throwable e, String response) {
										signUpComplete();
									}
								};
								getUserProfileCommand.execute();
							}
							
							private void signUpComplete() {
								// REQUEST_REG_WALL_FACEBOOK returns RESULT_OK to the caller. Any other code
								// starts MainActivity with a cleared task.
								if (getIntent().getIntExtra("requestCode", 0) == REQUEST_REG_WALL_FACEBOOK) {
				    				setResult(RESULT_OK);
				    				finish();
								} else {
									animateTransition(new Runnable() {
										public void run() {
											Intent intent = new Intent(SignUpActivity.this, MainActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											intent.putExtra("onboarding", true);
					            			// The flags hold whatever the flyer query reported
					            			// before the roughly 2.9-second animation ended; if it
					            			// has not answered, the defaults apply and no extra is
					            			// added.
					            			if (!mTodayHasFlyers && mYesterdayHasFlyers) {
					            				intent.putExtra("startOnYesterday", true);
					            			}
											startActivity(intent);
											overridePendingTransition(R.anim.no_op, R.anim.no_op);
										}
									});	
				        		}
								// Runs right after finish() or right after the animation starts,
								// so the slide-down is requested in both branches.
								overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
							}
							
							@Override
							public void onFailure(String errorMessage) {
								hideProgress();
								showErrorMessage("Couldn't create user. Please try again.");
							}
							
							@Override
							public void onFailure(JSONObject errorJSON) {
								hideProgress();
								String errorMessage = "Couldn't create user. Please try again.";
								try {
									String errorCode = errorJSON.getString("errorCode");
									if (TextUtils.equals("USER_ALREADY_EXISTS", errorCode)) {
										errorMessage = "Well, looks like someone's already used that email!  Awkward.  Wanna try another one?";
									} else {
										errorMessage = errorJSON.getString("message");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								showErrorMessage(errorMessage);
							}
							
							@Override
							public void onFailure(JSONException errorJSON) {
								hideProgress();
								showErrorMessage("Couldn't create user. Please try again.");
							}
						};
						saveUserCommand.execute();
					}
					
					@Override
					public void onFailure(Throwable e, String response) {
						failedToCreateUser();
					}
				};
				uploadImageCommand.execute();
			} else {
				failedToCreateUser();
			}
		}
    }

	/**
	 * Shared error path for a missing bitmap, a missing photo file or a failed upload; hiding the
	 * shade makes the form usable again.
	 */
	protected void failedToCreateUser() {
		hideProgress();
		showErrorMessage("Couldn't create user. Please try again.");
	}

    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    
	private void showErrorMessage(String errorMessage) {
		// No dialog is shown once the activity is finishing.
		if (!isFinishing()) {
			new RennoraAlertDialog.Builder(this)
				.setMessage(errorMessage)
				.setCancelable(true)
				.setPositiveButton("OK", null)
				.create().show();
		}
	}
    
    /**
     * Opens the photo screen; its result comes back to onActivityResult under the same request
     * code.
     */
    private void selectProfilePhoto() {
    	Intent intent = new Intent(this, AfcwActivity.class);
    	intent.putExtra("mode", "photo");
    	startActivityForResult(intent, REQUEST_GET_PHOTO_SIGN_UP);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
    }

	private void getFacebookImage(String facebookImageUrl) {
		// Volley may call onResponse right away with a null bitmap before the download finishes,
		// so both null checks are needed. Load errors are dropped and the photo stays unset.
		RennoraApplication.getImageLoader().get(facebookImageUrl, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Ignored.
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
				if (container.getBitmap() != null) {
					Bitmap b = container.getBitmap().getBitmap();
					if (b != null) {
		    	    	CacheableImageView signupImage = (CacheableImageView)findViewById(R.id.signup_image);
						signupImage.setImageDrawable(new BitmapDrawable(getResources(), b));
						 // The bitmap is written as a JPEG at quality 90 to a temp file, so a
						 // Facebook picture passes the photo check and is uploaded like a picked
						 // one.
						 mPhotoFile = RennoraApplication.createTempImageFile();
						 try {
							 FileOutputStream fos = new FileOutputStream(mPhotoFile.getPath());
							 b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							 fos.close();
						 } catch(IOException e) {
							 Log.e(TAG, "Exception writing Facebook photo.", e);
							 // Clearing the file on a write failure keeps the photo check unmet
							 // even though the image is shown.
							 mPhotoFile = null;
							 Crashlytics.logException(e);
						 }
						 updateProgress(false);
					}
				}
			}
		});
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_GET_PHOTO_SIGN_UP matches selectProfilePhoto.
		if(requestCode == REQUEST_GET_PHOTO_SIGN_UP) {
			if (resultCode == RESULT_OK) {
				// The file is stored whenever the result is OK; the image and the progress are
				// refreshed only when a cache key came back too.
				mPhotoFile = (File)data.getSerializableExtra("imageFile");
				String imageUrl = data.getStringExtra("imageCacheKey");
				if (imageUrl != null) {
		            NetworkImageView portrait = (NetworkImageView)findViewById(R.id.signup_image);
		            portrait.setImageUrl(imageUrl, RennoraApplication.getImageLoader());
		    		updateProgress(false);
				}
			}
		}
    }

    /**
     * Only re-runs the silent progress check when a birthdate is known; no birthdate view is
     * changed.
     */
    private void updateBirthdateField() {
		if (mBirthdate != null) {
			updateProgress(false);
		}
    }
	
    @Override
    public void onBackPressed() {
    	// The result is set before super.onBackPressed finishes the activity, so the caller
    	// receives RESULT_CANCELED.
    	setResult(RESULT_CANCELED);
    	super.onBackPressed();
    	// REQUEST_REG_WALL_SIGN_UP leaves with a slide-down; all others slide right.
    	if(getIntent().getIntExtra("requestCode", 0) == REQUEST_REG_WALL_SIGN_UP){
    		overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
    	}else{
    		overridePendingTransition(R.anim.slide_right_slight_in, R.anim.slide_right_out);
    	}
    }
    
    /**
     * After each edit, clears that field's error and recomputes progress silently; errors come
     * back only on blur or Done.
     */
    private class ProgressWatcher implements TextWatcher {

    	final EditText mView;
    	
    	public ProgressWatcher(EditText view) {
    		mView = view;
    	}
    
		@Override
		public void afterTextChanged(Editable s) {
			// Clear will update this visibly. 
			mView.setError(null);
			updateProgress(false);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Do nothing. 				
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Do nothing. 				
		}
    	
    }
    
    /**
     * When a field loses focus, only that field is validated with a visible error; then overall
     * progress is recomputed without errors.
     */
    private class FocusListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (!hasFocus) {
				if (view == mFirstNameField) {
					validateFirstName(true);
				} else if (view == mEmailField) {
					validateEmail(true);
				} else if (view == mPasswordField) {
					validatePassword(true);
				}
				updateProgress(false);
			}
		}
    	
    }
        
	/**
	 * Starts the flyer-date query alongside a chained animation. The overlay fades in over 600 ms,
	 * then the text fades in over 350 ms, then the blue layer fades out after a 1600 ms delay over
	 * 350 ms. onComplete then runs, about 2900 ms after the start.
	 */
	private void animateTransition(final Runnable onComplete) {
		new GetMostRecentFlyerDateCommand() {
			public void onSuccess(boolean todayHasFlyers, boolean yesterdayHasFlyers) {
    			mTodayHasFlyers = todayHasFlyers;
    			mYesterdayHasFlyers = yesterdayHasFlyers;
			}
		}.execute();

		final View transition = findViewById(R.id.onboarding_transition);
		Animator anim1 = ObjectAnimator.ofFloat(transition, "alpha", 0f, 1f);
		anim1.setDuration(600);
		
		final View transitionText = findViewById(R.id.onboarding_transition_text);
		final Animator anim2 = ObjectAnimator.ofFloat(transitionText, "alpha", 0f, 1f);
		anim2.setDuration(350);
		
		final View transitionBlue = findViewById(R.id.onboarding_transition_blue);
		final Animator anim3 = ObjectAnimator.ofFloat(transitionBlue, "alpha", 1f, 0f);
		anim3.setStartDelay(1600);
		anim3.setDuration(350);
		
		anim1.addListener(new BasicAnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Made visible when the fade starts, while its alpha is still 0, so it appears
				// without a flash.
				transition.setVisibility(View.VISIBLE);
			}
			public void onAnimationEnd(Animator animation) {
				anim2.start();
			}
		});
		
		anim2.addListener(new BasicAnimatorListener() {
			public void onAnimationStart(Animator animation) {
				transitionText.setVisibility(View.VISIBLE);
			}			public void onAnimationEnd(Animator animation) {
				anim3.start();
			}
		});
		
		anim3.addListener(new BasicAnimatorListener() {
			public void onAnimationEnd(Animator animation) {
				if (onComplete != null) {
					onComplete.run();
				}
			}
		});
		
		anim1.start();
	}
    
	/**
	 * Empty callbacks so each chained listener overrides only the events it needs.
	 */
	private class BasicAnimatorListener implements Animator.AnimatorListener {
		public void onAnimationStart(Animator animation) {}
		public void onAnimationEnd(Animator animation) {}
		public void onAnimationCancel(Animator animation) {}
		public void onAnimationRepeat(Animator animation) {}
	}
	
	public class BirthdateDatePickerDialog extends DatePickerDialog {

		public BirthdateDatePickerDialog(Context context,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}
		
		/**
		 * Ignores the title it is given and always shows "Birthdate".
		 */
		public void setTitle(CharSequence title) {
			super.setTitle("Birthdate");
		}
	}

}
