/*
 * Lets the signed-in user edit their profile and save it to the server. onCreateView wires the
 * views. onActivityCreated fills them from the current user. onActivityResult takes a photo picked
 * in AfcwActivity. The Save button validates the name and email, copies the field values into the
 * user object, and saves it. If a photo was picked, it is uploaded first. On success the saved
 * user goes back to the host as a parcelable result and the screen closes. Failures show a message
 * and turn the button back on.
 */
package com.rennora.rennora.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.AfcwActivity;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.RennoraBaseActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.SaveUserCommand;
import com.rennora.rennora.commands.UploadImageCommand;
import com.rennora.rennora.events.ChangePasswordEvent;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.BusProvider;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.RoundImageView;

import java.io.File;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing the current user's profile. Back finishes EditProfileActivity with
 * RESULT_CANCELED. A successful save finishes it with RESULT_OK and the saved user as the
 * "profile" parcelable extra. Hosted in MainActivity, both return to the screen below.
 */
public class EditProfileFragment extends BaseFragment {

  private EditText mFirstNameField;
  private EditText mEmailField;
  private EditText mBioField;
  /**
   * Null until the profile supplies a birthdate or the user picks one, and a null value is saved
   * as is.
   */
  private DateTime mBirthdate;
  private TextView mBirthdateField;
  private TextView mMaleText;
  private TextView mFemaleText;
  /**
   * Progress 1 means male and 0 means female, both when displaying and when saving.
   */
  private SeekBar mGender;
  private View mView;
  private RoundImageView mProfileImage;
  /**
   * Non-null only after a photo has been picked, and this is what decides whether saving uploads
   * an image first.
   */
  private File mPhotoFile;
  private Button mSaveButton;

  /**
   * Only used when there is no birthdate yet, so the picker opens on today's month and day in that
   * year.
   */
  private static final int INITIAL_YEAR = 2000;

  public static EditProfileFragment newInstance() {
    // The arguments bundle is empty; the fragment reads everything from the current user instead.
    Bundle arguments = new Bundle();
    EditProfileFragment fragment = new EditProfileFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = FontUtil.inflate(inflater, R.layout.edit_profile_fragment, container, false);

    FocusListener listener = new FocusListener();

    TextView title = (TextView)mView.findViewById(R.id.actionBarText);
    title.setText(R.string.edit_profile);

    mSaveButton = (Button)mView.findViewById(R.id.actionBarNextButton);
    mSaveButton.setText("Save");

    View backButton = mView.findViewById(R.id.actionBarBackButton);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().onBackPressed();
      }
    });

    mFirstNameField = (EditText)mView.findViewById(R.id.edit_profile_firstname);
    mFirstNameField.setOnFocusChangeListener(listener);

    mBioField = (EditText)mView.findViewById(R.id.edit_profile_bio);

    mEmailField = (EditText)mView.findViewById(R.id.edit_profile_email);
    mEmailField.setOnFocusChangeListener(listener);

    mBirthdateField = (TextView)mView.findViewById(R.id.edit_profile_birthdate);
    mBirthdateField.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        DateTime initialDate;
        if (mBirthdate == null) {
          initialDate = new DateTime().withYear(INITIAL_YEAR);
        } else {
          initialDate = mBirthdate;
        }

        // DatePicker months are zero-based, Joda months start at 1
        DatePickerDialog dialog = new BirthdateDatePickerDialog(
            getActivity(),
            new DatePickerDialog.OnDateSetListener() {
              public void onDateSet(DatePicker view, int year, int month, int day) {
                // Example: the picker reports (1990, 4, 15), which becomes May 15, 1990. new
                // DateTime() keeps the current time of day.
                mBirthdate = new DateTime().withDate(year, month + 1, day);
                updateBirthdateField();
              }
            },
            initialDate.getYear(), initialDate.getMonthOfYear() - 1, initialDate.getDayOfMonth());

        dialog.setTitle("Birthdate");
        dialog.show();
      }
    });

    mMaleText = (TextView)mView.findViewById(R.id.edit_profile_male);
    mMaleText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mGender.setProgress(1);
      }

    });
    mFemaleText = (TextView)mView.findViewById(R.id.edit_profile_female);
    mFemaleText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mGender.setProgress(0);
      }

    });
    mGender = (SeekBar)mView.findViewById(R.id.edit_profile_gender);
    mGender.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
        // The selected side shows its own hint as text and the other side is blanked, so only one
        // label is visible at a time.
        if (progress == 0) {
          mMaleText.setText("");
          mFemaleText.setText(mFemaleText.getHint());
        } else {
          mFemaleText.setText("");
          mMaleText.setText(mMaleText.getHint());
        }
      }

      public void onStartTrackingTouch(SeekBar seek) { }
      public void onStopTrackingTouch(SeekBar seek) { }
    });

    mProfileImage = (RoundImageView)mView.findViewById(R.id.edit_profile_image);
    mProfileImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UIUtils.hideKeyboard(getActivity());
        selectProfilePhoto();
      }
    });

    View changePasswordView = mView.findViewById(R.id.edit_profile_change_password);
    changePasswordView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BusProvider.post(new ChangePasswordEvent());
      }
    });

    // The save handler captures this user object and writes the field values into it before any
    // request is sent.
    setupSaveButton(RennoraApplication.getCurrentUser());

    return mView;
  }

  private void setupSaveButton(final User user) {
    mSaveButton.setVisibility(View.VISIBLE);
    mSaveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UIUtils.hideKeyboard(getActivity());
        if (!validateFields()) {
          return;
        }

        // The button stays disabled until a success closes the screen or a failure handler turns
        // it back on, which blocks double submits.
        showProgress();
        mSaveButton.setEnabled(false);
        user.setFirstName(mFirstNameField.getText().toString());
        user.setBio(mBioField.getText().toString());
        user.setEmail(mEmailField.getText().toString());
        // Mirrors the seek bar convention: progress 1 saves as male and anything else as female.
        user.setIsMale(mGender.getProgress() == 1 ? true : false);
        user.setBirthdate(mBirthdate);

        // A newly picked photo is uploaded first, then the profile is saved
        if (mPhotoFile != null) {
          user.setPhotoLocation(mPhotoFile);
          // The image currently shown is uploaded along with the file. If it has no bitmap, the
          // profile is saved without an upload, even though the photo location was already set on
          // the user.
          BitmapDrawable drawable = (BitmapDrawable)mProfileImage.getDrawable();
          Bitmap bitmap = drawable.getBitmap();
          if (bitmap != null) {
            new UploadImageCommand(bitmap, "user", user.getImageBase(), user.getId(), mPhotoFile) {

              public void onSuccess(String cacheKey, String id) {
                // The old cached image under the returned key is cleared so the new photo is not
                // served from cache. The key is then stored as the image base before the profile
                // save.
                ImageUtil.clearImageFromCache(cacheKey, null);
                user.setImageBase(cacheKey);
                updateUser();
              }

              public void onFailure(Throwable error, String body) {
                // This uses the fragment's own dialog-based showErrorMessage, not the toast
                // version inside the save command.
                EditProfileFragment.this.showErrorMessage("Failed to upload image");
                mSaveButton.setEnabled(true);
                EditProfileFragment.this.hideProgress();
              }

            }.executeOnValidNetwork(getActivity());
          } else {
            updateUser();
          }
        } else {
          updateUser();
        }
      }

      private void updateUser() {
        new SaveUserCommand(user, null, false) {

          public void onSuccess(String id) {
          }

          // A profile fetch that succeeds and one that fails both end in continueLoading, so the
          // screen closes either way once the save itself has gone through.
          public void onProfileSuccess(User user) {
            continueLoading(user);
          }

          protected void continueLoading(final User user) {
            runOnActivity(new ActivityAction() {
              public void execute(FragmentActivity activity) {
                hideProgress();

                Intent result = new Intent();
                Bundle extras = new Bundle();
                extras.putParcelable("profile", user);
                result.putExtras(extras);

                // The result is set before the back stack is popped, so a finishing activity still
                // carries it.
                activity.setResult(Activity.RESULT_OK, result);
                // In MainActivity this screen sits on the back stack: leave it, not the app.
                if (!activity.getSupportFragmentManager().popBackStackImmediate()) {
                  activity.finish();
                }
              }
            });
          }

          // Every failure path goes through the inner showErrorMessage, which turns the button
          // back on and hides the progress indicator.
          public void onFailure(String error) {
            showErrorMessage("Failed to update user");
          }

          public void onProfileFailure(String error) {
            continueLoading(user);
          }

          // If errorCode is USER_ALREADY_EXISTS, the friendly duplicate-email text is shown;
          // otherwise the server's own message is used. If either key is missing, the
          // JSONException leaves the generic text in place.
          public void onFailure(JSONObject json) {
            String message = "Failed to update user";
            try {
              String errorCode = json.getString("errorCode");
              if (TextUtils.equals("USER_ALREADY_EXISTS", errorCode)) {
                message = "Well, looks like someone's already used that email!  Awkward.  Wanna try another one?";
              } else {
                message = json.getString("message");
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
            showErrorMessage(message);
          }

          public void onFailure(JSONException error) {
            showErrorMessage("Failed to update user");
          }

          // Shadows the fragment's dialog method. It shows a short toast instead and also restores
          // the button and progress state.
          private void showErrorMessage(final String message) {
            runOnActivity(new ActivityAction() {

              public void execute(FragmentActivity activity) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                mSaveButton.setEnabled(true);
                hideProgress();
              }
            });
          }

        }.executeOnValidNetwork(getActivity());
      }

    });
  }

  private boolean validateFields() {
    // Short-circuits: when the first name is invalid, the email is not checked, so its error
    // marker is not refreshed on this attempt.
    return validateFirstName(true) && validateEmail(true);
  }

  private void selectProfilePhoto() {
    // The picker is started from this fragment, so its result comes back through this fragment's
    // onActivityResult.
    Intent intent = new Intent(getActivity(), AfcwActivity.class);
    intent.putExtra("mode", "photo");
    // REQUEST_GET_PHOTO_EDIT_PROFILE must match the check in onActivityResult.
    startActivityForResult(intent, RennoraBaseActivity.REQUEST_GET_PHOTO_EDIT_PROFILE);
    // The slide animation applies to the host activity's transition into the picker.
    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Tags crash reports with the last fragment that was created.
    Crashlytics.setString("FRAGMENT", "EditProfileFragment");

    User user = RennoraApplication.getCurrentUser();

    // Fields are filled here rather than in onCreateView. The views already exist by now, since
    // onCreateView runs first.
    mFirstNameField.setText(user.getFirstName());
    mBioField.setText(user.getBio());
    mEmailField.setText(user.getEmail());
    mBirthdate = user.getBirthdate();
    updateBirthdateField();

    boolean isMale = user.isMale();

    // setProgress calls the listener only when the value changes, so the label text is also set
    // directly below. That covers the case where the current value already matches.
    if (mGender != null) {
      mGender.setProgress(isMale ? 1 : 0);
    }

    if (isMale) {
      mMaleText.setText(R.string.male);
    } else {
      mFemaleText.setText(R.string.female);
    }

    if (user.getImageBase() != null) {
      // The URL is a large thumbnail built from the image base plus its update time.
      mProfileImage.setImageUrl(ImageUtil.largeThumbnail(user.getImageBase(), user.getImageUpdateAt()), RennoraApplication.getImageLoader());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == RennoraBaseActivity.REQUEST_GET_PHOTO_EDIT_PROFILE && resultCode == Activity.RESULT_OK) {
      // The file is kept for upload at save time. The preview only changes when a cache key came
      // back with it.
      mPhotoFile = (File)data.getSerializableExtra("imageFile");
      String imageUrl = data.getStringExtra("imageCacheKey");
      if (imageUrl != null) {
        mProfileImage.setImageUrl(imageUrl, RennoraApplication.getImageLoader());
      }
    }
  }

  private void showErrorMessage(String message) {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      AlertDialog alert = builder.setMessage(message)
          .setCancelable(true)
          .setPositiveButton("OK", null)
          .create();
      alert.show();
    }
  }

  public static boolean isValidEmail(CharSequence target) {
    return target != null && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }

  private boolean validateFirstName(boolean notify) {
    if (notify) {
      mFirstNameField.setError(null);
    }

    // Trimmed before the length check, so a name made only of spaces is rejected.
    String firstNameText = mFirstNameField.getText().toString().trim();
    if (firstNameText.length() == 0) {
      if (notify) {
        mFirstNameField.setError("You must provide a first name.");
      }
      return false;
    } else {
      return true;
    }
  }

  private boolean validateEmail(boolean notify) {
    if (notify) {
      mEmailField.setError(null);
    }

    String emailText = mEmailField.getText().toString();
    if (!isValidEmail(emailText)) {
      if (notify) {
        mEmailField.setError("Email address is not valid.");
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * Validates the first name and email when they lose focus. Passing true makes each check clear
   * and then set the field's error marker.
   */
  private class FocusListener implements View.OnFocusChangeListener {

    public void onFocusChange(View v, boolean hasFocus) {
      if (!hasFocus) {
        if (v == mFirstNameField) {
          validateFirstName(true);
        } else if (v == mEmailField) {
          validateEmail(true);
        }
      }
    }

  }

  private void updateBirthdateField() {
    // A null birthdate leaves whatever text the field already has.
    if (mBirthdate != null) {
      mBirthdateField = (TextView)mView.findViewById(R.id.edit_profile_birthdate);
      // Four or more M's give the full month name, for example "May 15, 1990".
      String dateString = mBirthdate.toString("MMMMM d, yyyy");
      mBirthdateField.setText(dateString);
    }
  }

  public class BirthdateDatePickerDialog extends DatePickerDialog {

    public BirthdateDatePickerDialog(Context context, OnDateSetListener callBack,
        int year, int monthOfYear, int dayOfMonth) {
      super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    // Keeps the title fixed instead of showing the selected date
    @Override
    public void setTitle(CharSequence title) {
      super.setTitle("Birthdate");
    }

  }

}
