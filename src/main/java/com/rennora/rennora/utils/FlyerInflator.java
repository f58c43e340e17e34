/*
 * Builds and fills the header view for a flyer. inflateFlyerHeaderView inflates the layout through
 * FontUtil so custom fonts are applied, wraps its child views in a FlyerHeaderViewHolder stored as
 * a keyed tag, then hands off to setupFlyerHeaderViewFromModel. That method can also refill an
 * existing header from its holder, setting the name, a post-count bubble and a thumbnail loaded
 * through the app's image loader. Two dp-to-pixel helpers convert sizes, one from a given context
 * and one from the application context.
 */
package com.rennora.rennora.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.model.FlyerHeaderViewHolder;
import com.rennora.rennora.views.RoundImageView;

public class FlyerInflator {
  public static View inflateFlyerHeaderView(FragmentActivity activity, ViewGroup parent, Flyer flyer) {
    FlyerHeaderViewHolder flyerHeaderViewHolder;
    // attachToRoot is false, so the caller must add the returned view to a parent itself.
    View flyerHeaderView = FontUtil.inflate(activity.getLayoutInflater(), R.layout.flyer_header, parent, false);
    flyerHeaderView.setId(R.id.flyerHeader);
    flyerHeaderViewHolder = new FlyerHeaderViewHolder(
            (TextView) flyerHeaderView.findViewById(R.id.flyerHeaderName),
            (TextView) flyerHeaderView.findViewById(R.id.postCount),
            (TextView) flyerHeaderView.findViewById(R.id.flyerHeaderBuddiesDownCount),
            (RoundImageView) flyerHeaderView.findViewById(R.id.flyerHeaderThumbnailImage),
            (TextView) flyerHeaderView.findViewById(R.id.flyer_header_youre_invited));
    // The holder goes under a keyed tag so that the plain tag, set to the Flyer later, does not
    // overwrite it.
    flyerHeaderView.setTag(R.id.flyerHeaderViewHolder, flyerHeaderViewHolder);
    setupFlyerHeaderViewFromModel(flyerHeaderView, flyerHeaderViewHolder, flyer);
    return flyerHeaderView;
  }
  public static float convertDpToPixel(float dp, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // Scales by densityDpi over the 160 dpi baseline: at 480 dpi, 10 dp gives 10 * 3 = 30 px.
    float px = dp * (metrics.densityDpi / 160f);
    return px;
  }
  private static void setFlyerImage(String id, Flyer flyer, RoundImageView image, String imageUrl) {
    Log.d("setFlyerImage", flyer.getTitle() + ":" + imageUrl);
    // A null URL clears the drawable so the image does not keep a thumbnail from an earlier flyer.
    if (imageUrl != null) {
      String originalUrl = imageUrl;
      String correctedUrl = ProfileImageUtil.getCorrectedUrl(id, imageUrl);
      // The corrected URL is used only when it is non-null and differs from the input; otherwise
      // the original URL is kept.
      if (correctedUrl != null && !correctedUrl.equals(originalUrl)) {
        imageUrl = correctedUrl;
      }
      image.setProfileImageUrl(id, imageUrl, RennoraApplication.getImageLoader());
    } else {
      image.setImageDrawable(null);
    }
  }
  public static void setupFlyerHeaderViewFromModel(
          View view,
          FlyerHeaderViewHolder flyerHeaderView,
          Flyer flyer
  ) {
    TextView headerName = flyerHeaderView.getHeaderName();
    headerName.setText(flyer.getUserFullName());
    TextView postCount = flyerHeaderView.getFlyerPostCount();
    int unreadPostCount = flyer.getUnreadPostCount();
    // Unread posts switch the bubble to the active style with white text; with none, the total
    // post count is shown in black at alpha 153, about 60% opacity.
    if (unreadPostCount > 0) {
      postCount.setText(Integer.toString(unreadPostCount));
      postCount.setTextColor(Color.rgb(255, 255, 255));
      postCount.setBackgroundResource(R.drawable.discussion_post_bubble_active);
    } else {
      postCount.setText(Integer.toString(flyer.getPostCount()));
      postCount.setTextColor(Color.argb(153, 0, 0, 0));
      postCount.setBackgroundResource(R.drawable.discussion_post_bubble);
    }
    // Bottom padding of 14 dp is set on both branches, after the background change.
    postCount.setPadding(0, 0, 0, (int) convertDpToPixels(14));
    headerName.invalidate();
    RoundImageView thumbnailImage = flyerHeaderView.getThumbnailImage();
    String userId = flyer.getUserId();
    String imageUrl = ImageUtil.smallThumbnail(flyer.getUserImageBase(), flyer.getUserImageUpdatedAt());
    setFlyerImage(userId, flyer, thumbnailImage, imageUrl);
    // The Flyer goes in the plain tag so the caller can get the model back from the view.
    view.setTag(flyer);
  }
  static float convertDpToPixels(int dp) {
    Resources resources = RennoraApplication.getContext().getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // applyDimension multiplies by metrics.density, so at density 2.0, 14 dp becomes 28 px.
    // Metrics come from the application context, not from the view.
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    return px;
  }

}
