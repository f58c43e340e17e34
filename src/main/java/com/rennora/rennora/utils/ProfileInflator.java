/*
 * Binds a profile's photo into a list item's round image view. With an image URL it loads the 2x
 * variant, built from the URL and the image update time, through the application's shared image
 * loader; otherwise it shows the default drawable. A null profile is reported to Crashlytics and
 * then handled like a profile with no image.
 */
package com.rennora.rennora.utils;

import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.model.Profile;
import com.rennora.rennora.views.RoundImageView;

public class ProfileInflator {
    public static void bind(View itemView, Profile profileUser) {
        final RoundImageView profileImageView = (RoundImageView) itemView.findViewById(R.id.profileListImageView);
        // Logging does not stop the method; the null checks below keep the null profile from
        // throwing.
        if (profileUser == null)
            Crashlytics.logException(new Exception("profileUser == null"));
        String profileImageUrl = profileUser == null ? null : profileUser.getImageBase();
        String imageUpdatedAt = profileUser == null ? null : profileUser.getImageUpdateAt();

        String userId = profileUser == null ? null : profileUser.getId();
        if (profileImageUrl != null) {
            profileImageView.setProfileImageUrl(userId, ImageUtil.image2x(profileImageUrl, imageUpdatedAt), RennoraApplication.getImageLoader());
        } else {
            profileImageView.setDefaultImageResId(R.drawable.profilephotodefault);
        }
        profileImageView.setTag("Profile Header");
    }
}
