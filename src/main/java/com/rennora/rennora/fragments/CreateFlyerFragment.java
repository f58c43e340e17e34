package com.rennora.rennora.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.commands.CreateFlyerCommand;
import com.rennora.rennora.commands.UploadImageCommand;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.utils.ImageUtil;

import java.io.File;

/**
 * Posts a flyer made on the create screen (AfcwActivity) or shared from PickFollowersActivity. The
 * form itself lives in AfcwActivity, so this holds no UI.
 */
public final class CreateFlyerFragment {

	public interface OnFlyerPostedListener {
		/**
		 * The flyer carries the id the server gave it.
		 */
		void onFlyerPosted(Flyer flyer);

		void onFlyerPostFailed(String errorResponse);
	}

	private CreateFlyerFragment() {
	}

	/**
	 * Uploads the image, then saves the flyer under that image's id. A null image keeps the
	 * flyer's picture and skips the upload. isUpdate false POSTs a new flyer, which the server
	 * files under its image id; true PUTs the existing flyer. Without a listener a failure is
	 * shown as a toast, because the calling screen may be gone by then.
	 */
	public static void postFlyer(final Activity activity, final Flyer flyer, Bitmap image,
			final OnFlyerPostedListener listener, final boolean isUpdate) {
		// Flyer does not parcel its saved state, so the caller says which request is meant.
		flyer.setSaved(isUpdate);
		if (image == null) {
			saveFlyer(flyer, flyer.getId(), listener, isUpdate);
			return;
		}

		File file = RennoraApplication.createTempImageFile();
		if (file == null) {
			reportFailure(listener, "bad file");
			return;
		}
		// With only one of the two known, the command makes both afresh.
		String base = flyer.getImageBase();
		String id = flyer.getId();
		if (base == null || id == null) {
			base = null;
			id = null;
		}
		new UploadImageCommand(image, "flyer", base, id, file) {
			@Override
			public void onSuccess(String imageBase, String imageId) {
				if (isUpdate) {
					// Same address, new picture: drop the old one so screens fetch it again.
					ImageUtil.clearImageFromCache(imageBase, flyer.getImageUpdatedAt());
					RennoraApplication.getImageCache().remove(ImageUtil.image(imageBase, flyer.getImageUpdatedAt()));
				}
				flyer.setImageBase(imageBase);
				saveFlyer(flyer, imageId, listener, isUpdate);
			}

			@Override
			public void onFailure(Throwable throwable, String response) {
				reportFailure(listener, response);
			}
		}.executeOnValidNetwork(activity);
	}

	private static void saveFlyer(final Flyer flyer, String imageId, final OnFlyerPostedListener listener,
			final boolean isUpdate) {
		new CreateFlyerCommand(flyer, imageId) {
			@Override
			public void onSuccess(String flyerId) {
				// An update answers with the flyer body, not its id.
				if (!isUpdate && !TextUtils.isEmpty(flyerId)) {
					flyer.setId(flyerId);
				}
				flyer.setSaved(true);
				if (listener != null) {
					listener.onFlyerPosted(flyer);
				}
			}

			@Override
			public void onFailure(Throwable error, String errorResponse) {
				reportFailure(listener, errorResponse);
			}
		}.execute();
	}

	private static void reportFailure(OnFlyerPostedListener listener, String errorResponse) {
		if (listener != null) {
			listener.onFlyerPostFailed(errorResponse);
		} else {
			Toast.makeText(RennoraApplication.getContext(), "Couldn't post your Adventure. Please try again.",
					Toast.LENGTH_LONG).show();
		}
	}
}
