/*
 * Pairs one two-input GPUImage filter with a preview drawable and a text description. The
 * constructor renders a preview of the given bitmap through the filter at the given size, or wraps
 * the bitmap unchanged when the filter is null. getFlyerFiltered later applies a fresh instance of
 * the same filter to a full bitmap. Both paths build their GPUImage through getGPUImage, which
 * decodes the filter's image resource as the second input and tries to reuse one static bitmap for
 * that decode. setFilterListItemView must be called before setSelected.
 */
package com.rennora.rennora.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jp.co.cyberagent.android.gpuimage.GPUImage;
import com.jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.utils.Action;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.views.FilterListItemView;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ImageFilter {
	private GPUImageTwoInputFilter mFilter;
	private final Context mContext;
	private final CacheableBitmapDrawable mBitmapDrawable;
	private final String mTextDescription;
	private final int size;
	/**
	 * Static across all instances: the first decode is stored here, and later decodes pass it as
	 * inBitmap so the decoder can write into it instead of allocating.
	 */
	private static Bitmap mReused;
	private FilterListItemView mFilterListItemView;

	public ImageFilter(Context context, String textDescription, final Bitmap bitmapDrawable, GPUImageTwoInputFilter filter, int size) {
		mTextDescription = textDescription;
		mFilter = filter;
		mContext = context;
		this.size = size;

		// With no filter the source bitmap itself is wrapped, without rendering.
		if (filter != null) {
			filter.setPreviewSize(size);
			final GPUImage gpuImage = getGPUImage(context, bitmapDrawable, filter);

			mBitmapDrawable = new CacheableBitmapDrawable(
				cloneResultingBitmap(gpuImage),
				RennoraApplication.RECYCLE_POLICY);
		} else {
			mBitmapDrawable = new CacheableBitmapDrawable(
				bitmapDrawable,
				RennoraApplication.RECYCLE_POLICY);
		}
	}

	private Bitmap cloneResultingBitmap(final GPUImage gpuImage) {
		return gpuImage.getBitmapWithFilterApplied();
	}

	/**
	 * Decodes the filter's image resource at full scale (inSampleSize 1) and sets it as the
	 * filter's second input. It then builds a GPUImage holding the filter and the source bitmap;
	 * rendering is left to the caller.
	 */
	private GPUImage getGPUImage(Context context, Bitmap bitmapDrawable, GPUImageTwoInputFilter filter) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inMutable keeps the first decode mutable, which reusing it as inBitmap requires.
		options.inMutable = true;
		options.inSampleSize = 1;

		// The first call stores its decode in mReused; later calls hand mReused to the decoder as
		// inBitmap.
		if (mReused == null) {
			mReused = bitmap = BitmapFactory.decodeResource(context.getResources(), filter.getImageResourceId(), options);
		} else {
			options.inBitmap = mReused;
			bitmap = BitmapFactory.decodeResource(context.getResources(), filter.getImageResourceId(), options);
		}

		filter.setBitmap(bitmap);

		final GPUImage gpuImage = new GPUImage(context);
		gpuImage.setFilter(filter);
		gpuImage.setImage(bitmapDrawable);
		return gpuImage;
	}

	public String getTextDescription() {
		return mTextDescription;
	}

	public CacheableBitmapDrawable getImageDrawable() {
		return mBitmapDrawable;
	}

	/**
	 * Works on a new instance of the filter, so the preview filter is not reconfigured, and uses
	 * the bitmap's width as the preview size. The result is read back from a one-element array, so
	 * it is null if the action never assigns it.
	 */
	public CacheableBitmapDrawable getFlyerFiltered(final Bitmap bitmap) {
		if (mFilter != null) {
			final GPUImageTwoInputFilter newInstance = mFilter.createNewInstance();
			newInstance.setPreviewSize(bitmap.getWidth());
			final GPUImage gpuImage = getGPUImage(mContext, bitmap, newInstance);

			// A one-element array lets the anonymous Action hand back a result, since captured
			// locals must be final.
			final CacheableBitmapDrawable[] cacheableBitmapDrawable = new CacheableBitmapDrawable[1];
			ImageUtil.performSafeBitmapAction(new Action() {
				@Override
				public void execute() {
					cacheableBitmapDrawable[0] = new CacheableBitmapDrawable(
						cloneResultingBitmap(gpuImage),
						RennoraApplication.RECYCLE_POLICY);
				}
			});

			return cacheableBitmapDrawable[0];
		} else {
			// Without a filter, the bitmap passes through Bitmap.createBitmap unfiltered and is
			// wrapped the same way.
			final CacheableBitmapDrawable[] cacheableBitmapDrawable = new CacheableBitmapDrawable[1];
			ImageUtil.performSafeBitmapAction(new Action() {
				@Override
				public void execute() {
					cacheableBitmapDrawable[0] = new CacheableBitmapDrawable(
						Bitmap.createBitmap(bitmap),
						RennoraApplication.RECYCLE_POLICY);
				}
			});
			return cacheableBitmapDrawable[0];
		}
	}

	public void setFilterListItemView(FilterListItemView filterListItemView) {
		mFilterListItemView = filterListItemView;
	}

	public FilterListItemView getFilterListItemView() {
		return mFilterListItemView;
	}

	/**
	 * Forwards to the list item view, so setFilterListItemView must have been called first or this
	 * throws NullPointerException.
	 */
	public void setSelected (boolean isSelected) {
		mFilterListItemView.setSelected(isSelected);
	}
}
