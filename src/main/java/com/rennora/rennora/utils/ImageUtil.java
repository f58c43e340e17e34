/*
 * Static helpers for bitmaps: saving to the gallery or a file, watermarking, Base64 decoding,
 * bounds-clamped cropping and rendering views into bitmaps. Image keys are built from a base, a
 * density-specific sub-type suffix and an optional "?imageUpdatedAt=" timestamp. The preCache
 * methods store scaled copies under these keys in the application's BitmapLruCache, and
 * clearImageFromCache removes them, so both sides must use the same timestamp. createFlyerSnapshot
 * inflates a flyer card, sets its flyer image and then its user image from the cache or the Volley
 * ImageLoader, and only then calls createViewSnapshot. performSafeBitmapAction retries an action
 * once after trimming the cache on OutOfMemoryError.
 */
package com.rennora.rennora.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.views.RennoraAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class ImageUtil {

	private static final String TAG = "ImageUtil";
	
	/**
	 * Writes the bitmap as filename + ".png" into the application's gallery directory, overwriting
	 * any file of that name. Only when compress ran without a FileNotFoundException does it ask
	 * the media scanner to index the file. A null bitmap does nothing.
	 */
	public static void saveImageToGallery(final Activity activity, String filename, Bitmap bitmap) {
		File imageFile = new File(RennoraApplication.getGalleryDirectory(), filename + 
				".png");
		boolean success = false;
		FileOutputStream fos = null;
		if (bitmap != null) {
			try {
				fos = new FileOutputStream(imageFile);
				// PNG is lossless, so the quality argument 0 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
				success = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				// Runs whether or not compress finished; fos is null only when the file could not
				// be opened.
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (success) {
				updateGalleryDb(activity, imageFile);
			}
		}
	}

	/**
	 * Broadcasts a media-scan request for the file URI so the gallery picks up the new image.
	 */
	private static void updateGalleryDb(Activity activity, File imageFile) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(imageFile);
		intent.setData(uri);
		activity.sendBroadcast(intent);
	}

	/**
	 * Draws the user's name and the watermark logo into the bottom-right corner of the bitmap in
	 * place, so the bitmap must be mutable for the Canvas to draw on it. Spacing scales with
	 * bitmap height: at height 1000, baseOffset and text size are 45 and edgeOffset is 25. The
	 * logo's top is then at 919 and the text baseline at 955.
	 */
	public static void applyWatermark(Bitmap mBitmap, String userFullName) {
		if (mBitmap == null) {
			return;
		}
		if (!mBitmap.isMutable()) {
			Log.e(TAG, "Attempted to watermark immutable bitmap");
		}
		Canvas canvas = new Canvas(mBitmap);
		final int height = mBitmap.getHeight();
		final int width = mBitmap.getWidth();
		float baseOffset = 0.045f * height; // Padding from baseline
		float edgeOffset = 0.025f * height; // Padding from edge 
		float watermarkSize = baseOffset; // Size of watermark text
		float imageSize = 56.0f; // Size of watermark logo
		// The logo is a fixed 56 px square and is not scaled with the bitmap.
		float left = width - imageSize - edgeOffset;
		float top = height - imageSize - edgeOffset;
		Context context = RennoraApplication.getContext();
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(watermarkSize);
		paint.setTypeface(FontUtil.getTypeface(RennoraApplication.getContext(), "Roboto-Light.ttf"));
		paint.setShadowLayer(UIUtils.convertDpToPixel(4.0f, context), 
				0.0f, 0.0f, 
				context.getResources().getColor(R.color.watermark_text_shadow));
		paint.setAntiAlias(true);
		// Room for text is the width left of the logo minus three edge gaps.
		float maxWidth = width - imageSize - (edgeOffset * 3.0f);
		// A null name falls back to the app name string.
		String userName = userFullName == null ? "Rennora" : userFullName;
		float textWidth = paint.measureText(userName);
		int charCount = userName.length();
		// Drops one trailing character at a time until the measured prefix fits maxWidth.
		while (textWidth  > maxWidth) {
			textWidth = paint.measureText(userName.substring(0, --charCount));
		}
		// When truncated, one more character is removed to make room for the ellipsis: if the
		// first 6 characters fit, the text becomes the first 5 followed by an ellipsis.
		if (charCount < userName.length()) {
			userName = userName.substring(0, charCount - 1) + "\u2026";
			textWidth = paint.measureText(userName);
		}
		// Right-aligns the text so it ends one edgeOffset left of the logo: the text ends at width
		// - imageSize - 2*edgeOffset, while the logo starts at width - imageSize - edgeOffset.
		canvas.drawText(userName, width - imageSize - textWidth - (edgeOffset * 2.0f), 
				height - baseOffset, paint);
		Bitmap logo = BitmapFactory.decodeResource(
				RennoraApplication.getContext().getResources(), R.drawable.watermark);
		// Scales the whole logo resource into the 56 px destination square, whatever its pixel
		// size.
		Rect src = new Rect(0, 0, logo.getWidth(), logo.getHeight());
		RectF dst = new RectF(left, top, left + imageSize, top + imageSize);
		canvas.drawBitmap(logo, src, dst, null);
	}
	
	/**
	 * Returns null when the string is not valid Base64 or when the decoded bytes are not an image
	 * BitmapFactory can read.
	 */
	public static Bitmap decodeBase64Bitmap(String base64) {
		Bitmap bitmap = null;
		try {
			byte[] data = Base64.decode(base64, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IllegalArgumentException e) {
			// Not valid Base64
		}
		return bitmap;
	}
	
	/**
	 * Removes the 1x, 2x and 3x image and the thumbnail entries for one image base. Keys include the
	 * timestamp suffix, so timeStamp must match the one used when caching. Failures are only
	 * logged, never thrown.
	 */
	public static void clearImageFromCache(String imageBase, String timeStamp) {
		if (!TextUtils.isEmpty(imageBase)) {
			try {
				BitmapLruCache imageCache = RennoraApplication.getImageCache();
				// Keys are built the same way the preCache methods and URL helpers build them
				// (base + sub-type + optional timestamp), so an entry stored with a different
				// timestamp is not removed.
				String lowResStamped = appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_IMAGE_1X);
				String highResStamped = appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_IMAGE_2X);
				String largeThumbnailLowResStamped = appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_LARGE_THUMBNAIL_1X);
				String largeThumbnailHighResStamped = appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_LARGE_THUMBNAIL_2X);
				String smallThumbnailLowResStamped = appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_SMALL_THUMBNAIL_1X);
				String smallThumbnailHighResStamped = appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_SMALL_THUMBNAIL_2X);
				String extraHighResStamped = appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_IMAGE_3X);
				imageCache.remove(lowResStamped);
				imageCache.remove(highResStamped);
				imageCache.remove(largeThumbnailLowResStamped);
				imageCache.remove(largeThumbnailHighResStamped);
				imageCache.remove(smallThumbnailLowResStamped);
				imageCache.remove(smallThumbnailHighResStamped);
				imageCache.remove(extraHighResStamped);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
	}
	
	/**
	 * Stores a flyer bitmap and two scaled thumbnails under density-specific keys. On high-dpi
	 * devices the unscaled bitmap goes under the 3x key, with thumbnails of 216×141 and 108×70.
	 * Otherwise the 1x image is 306×200, with thumbnails of 108×70 and 54×35. The timestamp must
	 * match the one later given to image, largeThumbnail and smallThumbnail for these entries to
	 * be found.
	 */
	public static void preCacheFlyerImages(String imageBase, Bitmap cacheBitmap, 
			String timeStamp) {
		BitmapLruCache imageCache = RennoraApplication.getImageCache();
		if (RennoraApplication.isHighDpi()) {
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_IMAGE_3X),
					cacheBitmap, false);
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_LARGE_THUMBNAIL_2X), 
					Bitmap.createScaledBitmap(cacheBitmap, 216, 141, true), false);
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_SMALL_THUMBNAIL_2X), 
					Bitmap.createScaledBitmap(cacheBitmap, 108, 70, true), false);
		} else {
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_IMAGE_1X),
					Bitmap.createScaledBitmap(cacheBitmap, 306, 200, true), false);
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_LARGE_THUMBNAIL_1X), 
					Bitmap.createScaledBitmap(cacheBitmap, 108, 70, true), false);
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_SMALL_THUMBNAIL_1X), 
					Bitmap.createScaledBitmap(cacheBitmap, 54, 35, true), false);
		}
	}

	/**
	 * Same scheme for square photos. On high-dpi devices the unscaled bitmap goes under the 2x key
	 * with a 108×108 large thumbnail; otherwise the sizes are 306×306 and 54×54. No small
	 * thumbnail is cached here.
	 */
	public static void preCachePhotoImages(String imageBase, Bitmap cacheBitmap, 
			String timeStamp) {
		BitmapLruCache imageCache = RennoraApplication.getImageCache();
		if (RennoraApplication.isHighDpi()) {
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_IMAGE_2X),
					cacheBitmap, false);
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_LARGE_THUMBNAIL_2X), 
					Bitmap.createScaledBitmap(cacheBitmap, 108, 108, true), false);
		} else {
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_IMAGE_1X),
					Bitmap.createScaledBitmap(cacheBitmap, 306, 306, true), false);
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_LARGE_THUMBNAIL_1X), 
					Bitmap.createScaledBitmap(cacheBitmap, 54, 54, true), false);
		}
	}
	
	/**
	 * User images: on high-dpi devices the unscaled bitmap goes under the 3x key with 108×108 and
	 * 72×72 thumbnails. Otherwise the sizes are 170×170, 54×54 and 36×36. All of these keys are
	 * among those clearImageFromCache removes.
	 */
	public static void preCacheUserImages(String imageBase, Bitmap cacheBitmap, 
			String timeStamp) {
		BitmapLruCache imageCache = RennoraApplication.getImageCache();
		if (RennoraApplication.isHighDpi()) {
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_IMAGE_3X),
					cacheBitmap, false);
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_LARGE_THUMBNAIL_2X), 
					Bitmap.createScaledBitmap(cacheBitmap, 108, 108, true), false);
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_SMALL_THUMBNAIL_2X), 
					Bitmap.createScaledBitmap(cacheBitmap, 72, 72, true), false);
		} else {
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_IMAGE_1X),
					Bitmap.createScaledBitmap(cacheBitmap, 170, 170, true), false);
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_LARGE_THUMBNAIL_1X), 
					Bitmap.createScaledBitmap(cacheBitmap, 54, 54, true), false);
			imageCache.put(appendTimeStamp(timeStamp, imageBase + IMAGE_SUB_TYPE_SMALL_THUMBNAIL_1X), 
					Bitmap.createScaledBitmap(cacheBitmap, 36, 36, true), false);
		}
	}
	
	/**
	 * Sub-type suffixes appended to an image base to form both the URL and the cache key; each
	 * ends in .jpg, including the GIF one.
	 */
	public static final String IMAGE_SUB_TYPE_IMAGE_1X = "image_1x.jpg";
	public static final String IMAGE_SUB_TYPE_IMAGE_2X = "image_2x.jpg";
	public static final String IMAGE_SUB_TYPE_IMAGE_3X = "image_3x.jpg";
	public static final String IMAGE_SUB_TYPE_IMAGE_2X_GIF = "gif.jpg";
	public static final String IMAGE_SUB_TYPE_LARGE_THUMBNAIL_1X = "largeThumbnail_1x.jpg";
	public static final String IMAGE_SUB_TYPE_LARGE_THUMBNAIL_2X = "largeThumbnail_2x.jpg";
	public static final String IMAGE_SUB_TYPE_SMALL_THUMBNAIL_1X = "smallThumbnail_1x.jpg";
	public static final String IMAGE_SUB_TYPE_SMALL_THUMBNAIL_2X = "smallThumbnail_2x.jpg";

	
	/**
	 * Picks the full-size key for this density: image_3x.jpg on high-dpi devices, else
	 * image_2x.jpg, then the timestamp. A null base gives null. Example: base "abc/" with
	 * timestamp "42" on a low-dpi device gives "abc/image_2x.jpg?imageUpdatedAt=42".
	 */
	public static String image(String base, String timeStamp) {
		String image = null;
		if (base != null) {
			image = base + (RennoraApplication.isHighDpi() ? IMAGE_SUB_TYPE_IMAGE_3X : 
				IMAGE_SUB_TYPE_IMAGE_2X);
			image = appendTimeStamp(timeStamp, image);
		}
		return image;
	}
	
	/**
	 * Always the 2x image, whatever the density; a null base gives null.
	 */
	public static String image2x(String base, String timeStamp) {
		String image = null;
		if (base != null) {
			image = base + IMAGE_SUB_TYPE_IMAGE_2X;
			image = appendTimeStamp(timeStamp, image);
		}
		return image;
	}
	
	/**
	 * Large thumbnail: the 2x key on high-dpi devices, the 1x key otherwise; smallThumbnail below
	 * follows the same rule.
	 */
	public static String largeThumbnail(String base, String timeStamp) {
		String image = null;
		if (base != null) {
			image = base + (RennoraApplication.isHighDpi() ? IMAGE_SUB_TYPE_LARGE_THUMBNAIL_2X : 
				IMAGE_SUB_TYPE_LARGE_THUMBNAIL_1X);
			image = appendTimeStamp(timeStamp, image);
		}
		return image;
	}
	
	public static String smallThumbnail(String base, String timeStamp) {
		String image = null;
		if (base != null) {
			image = base + (RennoraApplication.isHighDpi() ? IMAGE_SUB_TYPE_SMALL_THUMBNAIL_2X : 
				IMAGE_SUB_TYPE_SMALL_THUMBNAIL_1X);
			image = appendTimeStamp(timeStamp, image);
		}
		return image;
	}
	
	/**
	 * The GIF variant has one density-independent suffix.
	 */
	public static String gif(String base, String timeStamp) {
		String image = null;
		if (base != null) {
			image = base + IMAGE_SUB_TYPE_IMAGE_2X_GIF;
			
			image = appendTimeStamp(timeStamp, image);
		}
		return image;
	}
	
	/**
	 * A null timestamp leaves the key unchanged. Otherwise the query parameter is appended, so
	 * each timestamp makes a separate cache entry.
	 */
	public static String appendTimeStamp(String timeStamp, String image) {
		if (timeStamp != null) {
			image += "?imageUpdatedAt=" + timeStamp;
		}
		return image;
	}
	
	/**
	 * Recycles only when the application's recycle policy allows it and the bitmap is non-null and
	 * not yet recycled, so repeated calls do nothing further.
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (RennoraApplication.RECYCLE_POLICY.canRecycle() && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		
	}
	
	/**
	 * Attempt to execute an Action that involves image loading. Tries once to
	 * execute within a try {} catch (OutOfMemoryError) {} and then trims the
	 * image cache and runs System.gc(). Tries again and, if an activity and a
	 * message are given, shows a dialog on failure.
	 */
	public static boolean performSafeBitmapAction(Action action) {
		return performSafeBitmapAction(action, null, null);
	}
	
	/**
	 * Runs the action; on OutOfMemoryError it trims the image cache, requests garbage collection
	 * and runs the action once more. Returns true if either attempt completes. After a second
	 * failure it logs the error, shows an OK dialog when both activity and message are non-null,
	 * and returns false. Only OutOfMemoryError is caught, and the action may run twice, so it must
	 * tolerate a partial first run.
	 */
	public static boolean performSafeBitmapAction(Action action, Activity activity, String alertMessage) {
		boolean result = true;
		try {
			action.execute();
		} catch (OutOfMemoryError e) {
			RennoraApplication.getImageCache().trimMemory();
			System.gc();
			try {
				action.execute();
			} catch (OutOfMemoryError e1) {
				Crashlytics.logException(e1);
				if (activity != null && alertMessage != null) {
					RennoraAlertDialog.Builder builder = new RennoraAlertDialog.Builder(activity);
					builder.setMessage(alertMessage).setPositiveButton("OK", null).create().show();
				}
				result = false;
			}
		}
		return result;
	}
	
    /**
     * Get the uri of the photo associated to the contactId 
     */
    public static Uri getPhotoUriFromContactId(String contactId, Context context) {
        Cursor cursor = null;
        Uri uri = null;
         
        try {      
            // Looks only for a photo data row of this contact; the contact id is bound as a
            // selection argument.
            cursor = context.getContentResolver().query(
                    Data.CONTENT_URI, 
                    null,
                    Data.CONTACT_ID
                        + "=? AND "
                        + Data.MIMETYPE
                        + "='"
                        + Photo.CONTENT_ITEM_TYPE
                        + "'", new String[] { contactId }, null);
                    
            if (cursor == null) {
                return null;
            }
            // Only the existence of a row is checked; nothing is read from it.
            if (!cursor.moveToFirst()) {
                return null; // no photo
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Also runs on the early returns inside try, so the cursor is closed on every path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
 
        // The returned URI is the contact's photo sub-directory under Contacts.CONTENT_URI, built
        // from the numeric contact id rather than from the queried row.
        long userId = Long.parseLong(contactId);
        Uri contactPhotoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, userId);
        uri = Uri.withAppendedPath(contactPhotoUri, Contacts.Photo.CONTENT_DIRECTORY);
        return uri; 
    }

	/**
	 * Writes the bitmap as PNG, where the quality 85 has no effect; I/O errors are printed, not
	 * thrown.
	 */
	public static void saveBitmapToFile(Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders a flyer card off screen into a size×size bitmap. Steps run in order: the flyer
	 * image, then the user image, then the snapshot. This way the snapshot is taken only after
	 * both images are set, have no URL or failed to load.
	 */
	public static void createFlyerSnapshot(final Activity activity, final Flyer flyer, final int size, final Action1<Bitmap> onSnapshotReady) {
		// The card is never attached to a window; createViewSnapshot measures and lays it out by
		// hand.
		LayoutInflater inflater = activity.getLayoutInflater();
		final View flyerView = FontUtil.inflate(inflater, R.layout.day_flyer, null);
		((TextView)flyerView.findViewById(R.id.flyer_title)).setText(flyer.getTitle());
		((TextView)flyerView.findViewById(R.id.flyer_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		((TextView)flyerView.findViewById(R.id.flyer_location)).setText(flyer.getLocationTitle());
		((TextView)flyerView.findViewById(R.id.flyer_post_count)).setText(String.valueOf(flyer.getFullPostCount()) + " Posts");
		((TextView)flyerView.findViewById(R.id.flyer_user_name)).setText(flyer.getUserFullName());
		// Menu and location are hidden so they do not appear in the snapshot.
		flyerView.findViewById(R.id.flyer_menu).setVisibility(View.GONE);
		flyerView.findViewById(R.id.flyer_location).setVisibility(View.GONE);
		// Final step: lays the card out at the screen width, renders it into a size×size bitmap
		// and passes that to the callback if one was given.
		final Runnable completeSnapshot = new Runnable() {
			@Override
			public void run() {
				Display display = activity.getWindowManager().getDefaultDisplay();
				Point sizePoint = new Point();
				display.getSize(sizePoint);
				int width = sizePoint.x;
				Bitmap bitmap = createViewSnapshot(flyerView, width, size);
				if (onSnapshotReady != null) {
					onSnapshotReady.execute(bitmap);
				}
			}
		};
		final NetworkImageView userImage = (NetworkImageView)flyerView.findViewById(R.id.flyer_user_image);
		// Second step: sets the user's small thumbnail from the cache or through the ImageLoader.
		// completeSnapshot then runs on success, on error, or when there is no user image URL.
		final Runnable setImage = new Runnable() {
			@Override
			public void run() {
				String userImageUrl = ImageUtil.smallThumbnail(flyer.getUserImageBase(), null);
				if (userImageUrl != null) {
					// The URL has no timestamp, so only entries cached without one match here.
					Drawable drawable = RennoraApplication.getImageCache().get(userImageUrl);
					if (drawable == null) {
						RennoraApplication.getImageLoader().get(userImageUrl, new ImageLoader.ImageListener() {
							@Override
							public void onResponse(ImageLoader.ImageContainer response,
									boolean isImmediate) {
								// ImageLoader calls back immediately with a null bitmap when the
								// image is not in memory. Returning here waits for the later
								// network response, so completeSnapshot runs once.
								if (isImmediate && response.getBitmap() == null) {
									return;
								}
								userImage.setImageDrawable(response.getBitmap());
								completeSnapshot.run();
							}
							
							@Override
							public void onErrorResponse(VolleyError error) {
								completeSnapshot.run();
							}
						});
					} else {
						userImage.setImageDrawable(drawable);
						completeSnapshot.run();
					}
				} else {
					completeSnapshot.run();
				}
			}
		};
		final NetworkImageView flyerImage = (NetworkImageView)flyerView.findViewById(R.id.flyer_image);
		// First step: the flyer image is resolved the same way, and every outcome moves on to
		// setImage.
		String flyerImageUrl = ImageUtil.image(flyer.getImageBase(), null);
		if (flyerImageUrl != null) {
			Drawable drawable = RennoraApplication.getImageCache().get(flyerImageUrl);
			if (drawable == null) {
				RennoraApplication.getImageLoader().get(flyerImageUrl, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response,
							boolean isImmediate) {
						if (isImmediate && response.getBitmap() == null) {
							return;
						}
						flyerImage.setImageDrawable(response.getBitmap());
						setImage.run();
					}
					
					@Override
					public void onErrorResponse(VolleyError error) {
						setImage.run();
					}
				});
			} else {
				flyerImage.setImageDrawable(drawable);
				setImage.run();
			}
		} else {
			setImage.run();
		}
		// A card with unread posts gets the new-activity badge behind the post count.
		if (flyer.getUnreadPostCount() > 0) {
			flyerView.findViewById(R.id.flyer_post_count).setBackgroundDrawable(
					activity.getResources().getDrawable(R.drawable.new_activity_badge));
		} else {
			flyerView.findViewById(R.id.flyer_post_count).setBackgroundDrawable(null);	
		}
	}

	/**
	 * Lays the view out and draws it into a new ARGB_8888 bitmap. A view with no width yet and a
	 * non-zero size is measured at an exact width (width, or size when width is 0) and its natural
	 * height; otherwise its current size is kept. With size 0 the bitmap matches the view.
	 * Otherwise it is size×size and the canvas is scaled by size / view width: a 1080 px wide view
	 * and size 540 give scale 0.5, so content below 1080 view pixels is cut off.
	 */
	public static Bitmap createViewSnapshot(View view, int width, int size) {
		int measureSpecWidth = 0;
		int measureSpecHeight = 0;
		if (size != 0 && view.getWidth() == 0) {
			measureSpecWidth = View.MeasureSpec.makeMeasureSpec(width == 0 ? size : width, View.MeasureSpec.EXACTLY);
			measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		} else {
			measureSpecWidth = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
			measureSpecHeight = View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY);
		}
		view.measure(measureSpecWidth, measureSpecHeight);
		// The original position is saved because the layout call below moves the view to 0,0; it
		// is restored after drawing.
		int x = view.getLeft();
		int y = view.getTop();
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap;
		Canvas canvas; 
		if (size == 0) {
			bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		} else {
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			float scale = (float)size / (float)view.getWidth();
			canvas.scale(scale, scale);
		}
		// Offsets any scroll so the visible content lands at the bitmap origin.
		canvas.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(canvas);
		view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
		return bitmap;
	}

    /**
     * Crops a region, moving or shrinking it to stay inside the bitmap; r.right and r.bottom are
     * used as width and height, not as edges. Each adjustment is logged to Crashlytics. Example:
     * in a 100 px tall bitmap, top 80 with height 40 overflows, so top becomes 60 and height stays
     * 40, giving rows 60 to 99.
     */
    public static Bitmap safeCrop(Bitmap bm, Rect r, Matrix m, boolean filter) {
        int l = r.left;
        int t = r.top;
        int w = r.right;
        int h = r.bottom;
        // Overflow past the bottom shifts the region up rather than shrinking it, unless the
        // region is taller than the bitmap.
        if ((t + h) > bm.getHeight()) {
            t = Math.max(bm.getHeight() - h, 0);
            h = Math.min(bm.getHeight(), h);
            logBitmapBoundsException(r.left, r.top, r.right, r.bottom);        	
        } else if (t < 0) {
            t = 0;
            h = Math.min(h, bm.getHeight());
            logBitmapBoundsException(r.left, r.top, r.right, r.bottom);
        }    
        // Horizontal bounds follow the same rules as vertical ones.
        if ((l + w) > bm.getWidth()) {
            l = Math.max(bm.getWidth() - w, 0);
            w = Math.min(bm.getWidth(), w);
            logBitmapBoundsException(r.left, r.top, r.right, r.bottom);        	
        } else if (l < 0) {
            l = 0;
            w = Math.min(w, bm.getWidth());
            logBitmapBoundsException(r.left, r.top, r.right, r.bottom);        	
        }
        return Bitmap.createBitmap(bm, l, t, w, h, m, filter);
    }
    
    /**
     * Records a non-fatal Crashlytics report with the requested rect; nothing is thrown to the
     * caller.
     */
    public static void logBitmapBoundsException(int left, int top, int right, int bottom) {
    	Rect r = new Rect(left, top, right, bottom);
    	Crashlytics.logException(new BitmapBoundsException(r.toString()));
    }
    
    /**
     * Checked exception type used only to label these reports.
     */
    @SuppressWarnings("serial")
	private static class BitmapBoundsException extends Exception {
    	public BitmapBoundsException(String string) {
			super(string);
		}
    }
}
