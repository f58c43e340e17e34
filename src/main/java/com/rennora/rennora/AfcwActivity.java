/*
 * Runs the camera screen, which gets a picture, lets the user pick a filter and text, and then
 * either returns a photo or saves a flyer. The camera, the library copy and the image search
 * (loadPicture) all end in setPicture, which stops the camera, builds the filter strip from the
 * new picture and shows it in the zoomable view. The fields mPicture, mPictureChanged and
 * mCameraShown carry that state between the picture sources, selectFilter and onNext. onNext
 * branches on the mode: the photo modes crop the picture and hand back an image-cache key. Edit
 * posts the flyer at once. Create first makes the image to get an id, then goes through
 * PickFollowersActivity, whose result either finishes the screen or is posted from here.
 */
package com.rennora.rennora;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import com.rennora.rennora.commands.CreateImageCommand;
import com.rennora.rennora.fragments.CreateFlyerFragment;
import com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters.GPUImage00sFilter;
import com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters.GPUImage10sFilter;
import com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters.GPUImage50sFilter;
import com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters.GPUImage60sFilter;
import com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters.GPUImage70sFilter;
import com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters.GPUImage90sFilter;
import com.rennora.rennora.imagefilters.imagefilter.GPUImageFilters.GPUImageTodayFilter;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.ImageFilter;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.utils.IoUtil;
import com.rennora.rennora.utils.UIUtils;
import com.rennora.rennora.views.CameraPreviewMaskView;
import com.rennora.rennora.views.CameraView;
import com.rennora.rennora.views.FilterListItemView;
import com.rennora.rennora.views.RennoraAlertDialog;
import com.rennora.rennora.views.ZoomableImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The camera screen. With no "mode" it creates a flyer: a picture from the camera, the library or
 * an image search, a filter, a title and a time; PickFollowersActivity then shares and posts it.
 * "edit" changes the flyer handed in, "photo" answers a profile picture and "discussionPhoto" a
 * captioned picture for a discussion.
 */
public class AfcwActivity extends RennoraBaseActivity {
	/**
	 * Values of the "mode" extra; any other value, or none at all, means a new flyer is being
	 * created.
	 */
	public static final String MODE_EDIT = "edit";
	public static final String MODE_PHOTO = "photo";
	public static final String MODE_DISCUSSION_PHOTO = "discussionPhoto";

	/**
	 * Turned into pixels in buildFilters; at density 3 each preview is 192 px square.
	 */
	private static final int FILTER_PREVIEW_DP = 64;
	/**
	 * Library pictures are decoded down to no less than this on their short side, twice the
	 * 612 px that is uploaded.
	 */
	private static final int MIN_PICTURE_SIDE = 1224;
	/**
	 * How far a flyer picture may be dragged past its top or bottom, as a fraction of the view.
	 */
	private static final float VERTICAL_OVERSCROLL = 0.2f;

	/**
	 * Null when a flyer is being created.
	 */
	private String mMode;
	/**
	 * Filled in by setTime, onNext and pickFollowers, and handed on to PickFollowersActivity or
	 * returned when the flyer is posted.
	 */
	private Flyer mFlyer;
	private CameraView mCameraView;
	private CameraPreviewMaskView mMaskView;
	private ZoomableImageView mImageView;
	private EditText mTextField;
	private LinearLayout mFilterList;
	private TextView mTimeText;
	private Button mCaptureButton;
	private View mFlipButton;

	/**
	 * True while the live preview is shown instead of a picture; it sets the capture button's
	 * label and whether onResume restarts the camera.
	 */
	private boolean mCameraShown;
	/**
	 * The unfiltered picture. Filters are always applied to this and never to the filtered copy on
	 * screen, so switching filters does not stack them.
	 */
	private Bitmap mPicture;
	/**
	 * In edit mode, this decides whether a new cropped image is sent or the flyer keeps its stored
	 * one.
	 */
	private boolean mPictureChanged;
	/**
	 * Kept in the same order as the views in mFilterList, so index 0 is "Normal".
	 */
	private final List<ImageFilter> mFilters = new ArrayList<ImageFilter>();
	/**
	 * The last image-search query, passed back to the next search.
	 */
	private String mSearchText;
	/**
	 * The cropped picture handed to PickFollowersActivity, kept to post from here if it cannot.
	 */
	private Bitmap mFlyerImage;

	/**
	 * Shared by the edit save and by the post made after PickFollowersActivity hands back a
	 * follower choice.
	 */
	private final CreateFlyerFragment.OnFlyerPostedListener mOnFlyerPosted = new CreateFlyerFragment.OnFlyerPostedListener() {
		@Override
		public void onFlyerPosted(Flyer flyer) {
			hideProgress();
			finishWithFlyer(flyer);
		}

		@Override
		public void onFlyerPostFailed(String errorResponse) {
			hideProgress();
			showError("Couldn't save your Adventure. Please try again.");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so it is already in the intent when the base class's onCreate
		// runs.
		getIntent().putExtra("requireUser", false);
		super.onCreate(savedInstanceState);
		mMode = getIntent().getStringExtra("mode");
		setContentView(FontUtil.inflate(getLayoutInflater(), R.layout.afcw_activity, null));

		mFlyer = getIntent().getParcelableExtra("flyer");
		if (mFlyer == null) {
			mFlyer = new Flyer();
		}

		mCameraView = (CameraView) findViewById(R.id.afcw_camera);
		mMaskView = (CameraPreviewMaskView) findViewById(R.id.afcw_mask);
		mImageView = (ZoomableImageView) findViewById(R.id.afcw_image);
		mTextField = (EditText) findViewById(R.id.afcw_text);
		mFilterList = (LinearLayout) findViewById(R.id.afcw_filters);
		mTimeText = (TextView) findViewById(R.id.afcw_time);
		mCaptureButton = (Button) findViewById(R.id.afcw_capture);
		mFlipButton = findViewById(R.id.afcw_flip);

		setupActionBar();
		setupPicture();
		setupButtons();

		// Edit and create mode show the title and time. Both photo modes hide the time and image
		// search, and the profile photo mode hides the caption as well.
		if (isFlyerMode()) {
			mTextField.setHint("Name your Adventure");
			mTextField.setText(mFlyer.getTitle());
			updateTimeText();
		} else {
			mTextField.setHint("Add a caption");
			mTimeText.setVisibility(View.GONE);
			findViewById(R.id.afcw_search).setVisibility(View.GONE);
			if (MODE_PHOTO.equals(mMode)) {
				mTextField.setVisibility(View.GONE);
			}
		}

		// An edited flyer starts on its own picture; the camera waits for "Retake".
		mCameraShown = !MODE_EDIT.equals(mMode);
		showCamera(mCameraShown);
		// If the edited flyer has no image, mPicture stays null; onNext lets edit mode go on
		// without one.
		if (MODE_EDIT.equals(mMode) && mFlyer.getImageBase() != null) {
			// Passes false because this is the flyer's own picture, so it needs no upload until a
			// filter or new picture changes it.
			loadPicture(ImageUtil.image(mFlyer.getImageBase(), mFlyer.getImageUpdatedAt()), false);
		}
	}

	private boolean isFlyerMode() {
		// True for create and edit, so edit goes through the title checks and the flyer save path
		// in onNext.
		return !MODE_PHOTO.equals(mMode) && !MODE_DISCUSSION_PHOTO.equals(mMode);
	}

	private void setupActionBar() {
		View actionBar = findViewById(R.id.rennora_actionbar);
		actionBar.findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView title = (TextView) actionBar.findViewById(R.id.actionBarText);
		Button nextButton = (Button) actionBar.findViewById(R.id.actionBarNextButton);
		// Only the labels differ between modes; every mode's button goes to onNext.
		if (MODE_EDIT.equals(mMode)) {
			title.setText("Edit Adventure");
			nextButton.setText("Save");
		} else if (MODE_PHOTO.equals(mMode)) {
			title.setText("Choose a Photo");
			nextButton.setText(R.string.done);
		} else if (MODE_DISCUSSION_PHOTO.equals(mMode)) {
			title.setText("Add a Photo");
			nextButton.setText(R.string.post);
		} else {
			title.setText("Start your story");
			nextButton.setText("Next");
		}
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNext();
			}
		});
	}

	private void setupPicture() {
		mCameraView.setLogCallback(new CameraView.LogCallback() {
			@Override
			public void logException(Throwable t) {
				Crashlytics.logException(t);
			}
		});
		// Frees room in the app-wide image cache when the camera reports low memory.
		mCameraView.setOnMemoryLow(new Runnable() {
			@Override
			public void run() {
				RennoraApplication.getImageCache().trimMemory();
			}
		});
		// Lets the Snap button turn on once the camera has actually started (see
		// updateCameraButtons).
		mCameraView.setOnCameraStateChanged(new Runnable() {
			@Override
			public void run() {
				updateCameraButtons();
			}
		});
		mCameraView.setOnStartCameraFailed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AfcwActivity.this, "The camera isn't available. Pick a picture from your library.",
						Toast.LENGTH_LONG).show();
			}
		});

		// The square is what the camera keeps and the picture fills, so only it is left clear.
		findViewById(R.id.afcw_square).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				mMaskView.setPreviewRect(new Rect(left, top, right, bottom));
				mMaskView.invalidate();
			}
		});

		mImageView.setDragEnabled(true);
		// Photo-mode pictures are always kept inside the frame; flyer pictures only when the
		// intent asks for it.
		boolean restrict = !isFlyerMode() || getIntent().getBooleanExtra("restrictImageToBounds", false);
		mImageView.setVerticalOverScroll(restrict ? 0f : VERTICAL_OVERSCROLL);
	}

	private void setupButtons() {
		mCaptureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button snaps while the camera shows and otherwise brings the camera
				// back as "Retake".
				if (mCameraShown) {
					takePicture();
				} else {
					showCamera(true);
				}
			}
		});
		mFlipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCameraView.toggleCameraDirection();
			}
		});
		findViewById(R.id.afcw_library).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any app offering images can answer; the picked Uri arrives in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				try {
					startActivityForResult(intent, REQUEST_SELECT_FROM_GALLERY);
				} catch (ActivityNotFoundException e) {
					showError("There is no picture library on this device.");
				}
			}
		});
		findViewById(R.id.afcw_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AfcwActivity.this, ImageSearchActivity.class);
				if (mSearchText != null) {
					intent.putExtra("searchText", mSearchText);
				}
				startActivityForResult(intent, REQUEST_IMAGE_SEARCH);
				overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
			}
		});
		mTimeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AfcwActivity.this, SelectTimeActivity.class);
				intent.putExtra("fromTime", mFlyer.getDateTime());
				intent.putExtra("toTime", mFlyer.getEndTime());
				intent.putExtra("allDay", mFlyer.isAllDay());
				startActivityForResult(intent, REQUEST_SELECT_DURATION);
				overridePendingTransition(R.anim.slide_up_in, R.anim.no_op);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only restarted if it was showing, so a chosen picture is not replaced by the preview on
		// return.
		if (mCameraShown) {
			mCameraView.startCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is shared by the whole device, so it is let go whenever this screen is.
		mCameraView.stopCamera();
	}

	private void showCamera(boolean show) {
		mCameraShown = show;
		// INVISIBLE rather than GONE keeps the views laid out, so the image view keeps its size
		// while hidden.
		mCameraView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		mImageView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		mFilterList.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		if (show) {
			mCameraView.startCamera();
		} else {
			mCameraView.stopCamera();
		}
		updateCameraButtons();
	}

	private void updateCameraButtons() {
		mCaptureButton.setText(mCameraShown ? "Snap" : "Retake");
		// Snap stays off until the camera has started; Retake is always on.
		mCaptureButton.setEnabled(!mCameraShown || mCameraView.isCameraStarted());
		mFlipButton.setVisibility(mCameraShown && mCameraView.hasMultipleCameras() ? View.VISIBLE : View.GONE);
	}

	private void takePicture() {
		// Blocks a second capture while one runs. It is turned back on by updateCameraButtons,
		// either through showCamera(false) on success or directly on failure.
		mCaptureButton.setEnabled(false);
		mCameraView.takePicture(new CameraView.PictureCallback() {
			@Override
			public void onPictureTaken(final Bitmap fullSizeBitmap, final Bitmap croppedBitmap) {
				// Posted to the UI thread because setPicture changes views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The cropped picture is used when there is one, and otherwise the
						// full-size one.
						setPicture(croppedBitmap != null ? croppedBitmap : fullSizeBitmap, true);
					}
				});
			}

			@Override
			public void onFailure(Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateCameraButtons();
						showError("Couldn't take the picture. Please try again.");
					}
				});
			}
		});
	}

	private void loadPicture(String url, final boolean changed) {
		showProgress();
		RennoraApplication.getImageLoader().get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Volley's ImageLoader may first answer at once with no bitmap while the request
				// goes on, so that call is skipped and the progress stays up.
				if (response.getBitmap() != null) {
					hideProgress();
					setPicture(response.getBitmap().getBitmap(), changed);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgress();
				Crashlytics.logException(error);
				showError("Couldn't load the picture.");
			}
		});
	}

	/**
	 * changed is false only for the picture an edited flyer already has, which needs no upload.
	 */
	private void setPicture(Bitmap picture, boolean changed) {
		// Pictures arrive late from the network or the library copy, so nothing is done once the
		// screen is closing.
		if (isFinishing()) {
			return;
		}
		mPicture = picture;
		mPictureChanged = changed;
		showCamera(false);
		buildFilters(picture);
		// A new picture starts unfiltered and unpositioned, matching the "Normal" filter that
		// buildFilters selects.
		showImage(new BitmapDrawable(getResources(), picture), false);
	}

	/**
	 * The view scales a picture to its own size, so it must have been laid out first.
	 */
	private void showImage(final BitmapDrawable drawable, final boolean keepPosition) {
		// A width of 0 means the view has not been laid out yet, as on the first load in edit
		// mode.
		if (mImageView.getWidth() == 0) {
			mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// Removed first so the listener runs only once.
					mImageView.removeOnLayoutChangeListener(this);
					// Posted so the retry runs after the layout pass and not inside the listener.
					mImageView.post(new Runnable() {
						@Override
						public void run() {
							showImage(drawable, keepPosition);
						}
					});
				}
			});
		} else {
			mImageView.setImageDrawable(drawable, keepPosition);
		}
	}

	/**
	 * Rebuilt for each new picture, with one square thumbnail shared by all the previews.
	 */
	private void buildFilters(Bitmap picture) {
		mFilterList.removeAllViews();
		mFilters.clear();
		int size = (int) UIUtils.convertDpToPixel(FILTER_PREVIEW_DP, this);
		// extractThumbnail crops the centre of the picture to a square of this size.
		Bitmap preview = ThumbnailUtils.extractThumbnail(picture, size, size);
		addFilter("Normal", preview, null, size);
		addFilter("Today", preview, new GPUImageTodayFilter(), size);
		addFilter("2010s", preview, new GPUImage10sFilter(), size);
		addFilter("2000s", preview, new GPUImage00sFilter(), size);
		addFilter("1990s", preview, new GPUImage90sFilter(), size);
		addFilter("1970s", preview, new GPUImage70sFilter(), size);
		addFilter("1960s", preview, new GPUImage60sFilter(), size);
		addFilter("1950s", preview, new GPUImage50sFilter(), size);
		// Entry 0 is "Normal", whose filter is null.
		mFilters.get(0).setSelected(true);
	}

	private void addFilter(String name, Bitmap preview, GPUImageTwoInputFilter filter, int size) {
		final ImageFilter imageFilter = new ImageFilter(this, name, preview, filter, size);
		FilterListItemView view = new FilterListItemView(this, imageFilter.getImageDrawable(), name);
		view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFilter(imageFilter);
			}
		});
		imageFilter.setFilterListItemView(view);
		mFilterList.addView(view);
		mFilters.add(imageFilter);
	}

	private void selectFilter(ImageFilter selected) {
		for (ImageFilter filter : mFilters) {
			// Compared by identity, so only the tapped filter ends up selected.
			filter.setSelected(filter == selected);
		}
		// When this yields nothing, the picture on screen and mPictureChanged are left as they
		// were.
		BitmapDrawable filtered = selected.getFlyerFiltered(mPicture);
		if (filtered != null) {
			mPictureChanged = true;
			// Keeps where the user dragged and zoomed the picture to.
			showImage(filtered, mImageView.getDrawable() != null);
		}
	}

	/**
	 * Gives the weekday, month and day, then either "all day" or the start time, with " to" and
	 * the end time when there is one.
	 */
	private void updateTimeText() {
		DateTime from = mFlyer.getDateTime();
		StringBuilder text = new StringBuilder(from.toString("EEE, MMM d"));
		if (mFlyer.isAllDay()) {
			text.append(", all day");
		} else {
			text.append(", ").append(from.toString("h:mm a"));
			if (mFlyer.getEndTime() != null) {
				text.append(" to ").append(mFlyer.getEndTime().toString("h:mm a"));
			}
		}
		mTimeText.setText(text.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only SelectTimeActivity's own result code counts; a cancelled pick leaves the time
		// unchanged.
		if (requestCode == REQUEST_SELECT_DURATION && resultCode == SelectTimeActivity.RESULT_SELECT_DURATION && data != null) {
			setTime((DateTime) data.getSerializableExtra("fromTime"), (DateTime) data.getSerializableExtra("toTime"),
					data.getBooleanExtra("allDay", false));
		} else if (requestCode == REQUEST_IMAGE_SEARCH && resultCode == RESULT_OK && data != null) {
			// Kept even when no picture came back, so the next search reopens on the same query.
			mSearchText = data.getStringExtra("searchText");
			String url = data.getStringExtra("url");
			if (url != null) {
				loadPicture(url, true);
			}
		} else if (requestCode == REQUEST_SELECT_FROM_GALLERY && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			readLibraryPicture(data.getData());
		} else if (requestCode == REQUEST_PICK_FOLLOWERS_AND_POST) {
			// RESULT_POSTED means PickFollowersActivity saved the flyer itself; RESULT_OK with
			// data means it handed the choice back to be posted here with mFlyerImage.
			if (resultCode == PickFollowersActivity.RESULT_POSTED) {
				finishWithFlyer(mFlyer);
			} else if (resultCode == RESULT_OK && data != null) {
				// Only a picture it could not find makes it hand back the choice, so the flyer is
				// posted from here, the way it would have.
				mFlyer.setInvitedFollowers(data.getStringArrayListExtra("followerIds"));
				mFlyer.setPublic(false);
				showProgress();
				CreateFlyerFragment.postFlyer(this, mFlyer, mFlyerImage, mOnFlyerPosted, false);
			}
		}
	}

	private void setTime(DateTime from, DateTime to, boolean allDay) {
		// A result without a start time is ignored.
		if (from == null) {
			return;
		}
		mFlyer.setDateTime(from);
		// An all-day flyer drops its end time.
		mFlyer.setEndTime(allDay ? null : to);
		mFlyer.setAllDay(allDay);
		updateTimeText();
	}

	/**
	 * The content Uri is copied into a temp file first, because decodePicture reads from a file
	 * path.
	 */
	private void readLibraryPicture(Uri uri) {
		final File file = RennoraApplication.createTempImageFile();
		if (file == null) {
			showError("Couldn't open that picture.");
			return;
		}
		IoUtil.copyFromContentUriToFile(this, uri, file, new Action() {
			@Override
			public void execute() {
				Bitmap picture = decodePicture(file);
				// Deleted whether or not it decoded; the Bitmap no longer needs the file.
				file.delete();
				if (picture != null) {
					setPicture(picture, true);
				} else {
					showError("Couldn't open that picture.");
				}
			}
		});
	}

	private static Bitmap decodePicture(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// For 4000 x 3000, the short side is 3000: 3000/2 = 1500 ≥ 1224, so the sample becomes 2;
		// 3000/4 = 750 < 1224 stops, so it decodes at 2000 x 1500. If the bounds cannot be read,
		// outWidth is -1, the loop does not run and the decode returns null.
		while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MIN_PICTURE_SIDE) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	private void onNext() {
		UIUtils.hideKeyboard(this);
		String text = mTextField.getText().toString().trim();
		// The checks run in order: a picture (not needed when editing), then the photo modes,
		// which need no title, then the title.
		if (mPicture == null && !MODE_EDIT.equals(mMode)) {
			showError("Take or pick a picture first.");
		} else if (!isFlyerMode()) {
			finishWithPhoto(text);
		} else if (text.length() == 0) {
			showError("Give your Adventure a title.");
		} else {
			mFlyer.setTitle(text);
			if (MODE_EDIT.equals(mMode)) {
				// An unchanged picture sends null, so the flyer keeps its stored image.
				Bitmap image = mPictureChanged ? mImageView.getCroppedBitmap(true) : null;
				// The invitations were never read from the server, so the edit leaves them out.
				mFlyer.setInvitedFollowers(null);
				showProgress();
				CreateFlyerFragment.postFlyer(this, mFlyer, image, mOnFlyerPosted, true);
			} else {
				pickFollowers();
			}
		}
	}

	/**
	 * The cropped picture goes into the shared image cache, and its key is returned as
	 * "imageCacheKey". The profile photo mode also writes it to a temp file; the discussion photo
	 * mode returns the caption, or null when it is empty.
	 */
	private void finishWithPhoto(String caption) {
		Bitmap picture = mImageView.getCroppedBitmap(false);
		if (picture == null) {
			showError("Couldn't prepare the picture. Please try again.");
			return;
		}
		Intent result = new Intent();
		String cacheKey;
		if (MODE_PHOTO.equals(mMode)) {
			File file = RennoraApplication.createTempImageFile();
			if (file == null) {
				showError("Couldn't prepare the picture. Please try again.");
				return;
			}
			ImageUtil.saveBitmapToFile(picture, file);
			// The callers show the key as an image URL, so a file URL still works once the cache
			// has let the picture go.
			cacheKey = Uri.fromFile(file).toString();
			result.putExtra("imageFile", file);
		} else {
			cacheKey = UUID.randomUUID().toString();
			result.putExtra("caption", caption.length() > 0 ? caption : null);
		}
		RennoraApplication.getImageCache().put(cacheKey, picture, false);
		result.putExtra("imageCacheKey", cacheKey);
		setResult(RESULT_OK, result);
		finish();
		overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
	}

	private void pickFollowers() {
		// Kept in the field so onActivityResult can post it if PickFollowersActivity hands the
		// choice back.
		mFlyerImage = mImageView.getCroppedBitmap(true);
		if (mFlyerImage == null) {
			showError("Couldn't prepare the picture. Please try again.");
		} else if (mFlyer.getId() != null) {
			startPickFollowers();
		} else {
			// The picture's id becomes the flyer's, so making it here lets the posted flyer be
			// answered with its id.
			showProgress();
			new CreateImageCommand("flyer") {
				@Override
				public void onSuccess(String imageBase, String imageId) {
					hideProgress();
					mFlyer.setImageBase(imageBase);
					mFlyer.setId(imageId);
					startPickFollowers();
				}

				@Override
				public void onFailure(Throwable error, String errorResponse) {
					hideProgress();
					showError("Couldn't reach Rennora. Please try again.");
				}
			}.executeOnValidNetwork(this);
		}
	}

	private void startPickFollowers() {
		// The bitmap travels through the image cache under a random key rather than inside the
		// intent.
		String imageKey = UUID.randomUUID().toString();
		RennoraApplication.getImageCache().put(imageKey, mFlyerImage, false);
		Intent intent = new Intent(this, PickFollowersActivity.class);
		intent.putExtra(PickFollowersActivity.BUNDLE_FLYER, mFlyer);
		intent.putExtra(PickFollowersActivity.BUNDLE_IMAGE_ID, imageKey);
		intent.putExtra(PickFollowersActivity.BUNDLE_INVITED_FOLLOWERS, mFlyer.getInvitedFollowers());
		startActivityForResult(intent, REQUEST_PICK_FOLLOWERS_AND_POST);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
	}

	private void finishWithFlyer(Flyer flyer) {
		// Reached when the flyer was posted, either here or by PickFollowersActivity.
		Intent result = new Intent();
		result.putExtra("flyer", flyer);
		setResult(RESULT_OK, result);
		finish();
		overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
	}

	private void showError(String message) {
		// Results can arrive after finish(), and no dialog is shown then.
		if (!isFinishing()) {
			new RennoraAlertDialog.Builder(this)
					.setMessage(message)
					.setPositiveButton("OK", null)
					.create().show();
		}
	}

	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed finishes the screen, so the caller sees a cancel.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
	}
}
