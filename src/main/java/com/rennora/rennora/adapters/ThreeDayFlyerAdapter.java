/*
 * Supplies a single-section, headerless data source for a FreeFlow grid of flyers. update replaces
 * the section's contents, and getItemView binds each position through a view holder, picking
 * between a flyer tile and the GetMore or FollowMore placeholders from ThreeDayFlyerLayout. The
 * section counts as present only when it has data, and every cell uses one LinearLayout view type.
 */
package com.rennora.rennora.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.core.SectionedAdapter;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.layouts.ThreeDayFlyerLayout;
import com.rennora.rennora.model.Flyer;
import com.rennora.rennora.utils.ImageUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import org.joda.time.LocalDate;

public class ThreeDayFlyerAdapter implements SectionedAdapter {

    public static final String TAG = "ThreeDayFlyerAdapter";
    /**
     * Held weakly; getItemView inflates through it and needs it still alive.
     */
    private WeakReference<Context> mContext;
    private Section mSection;

    /**
     * currentDate is accepted but not stored.
     */
    public ThreeDayFlyerAdapter(Context context, LocalDate currentDate) {
        mContext = new WeakReference<Context>(context);

        mSection = new Section();
        mSection.setSectionTitle("Pics");
    }

    /**
     * Clears first, so calling again with a new list replaces rather than appends; the layout
     * objects for GetMore and FollowMore can be passed in alongside flyers.
     */
    public void update(List<Flyer> flyers) {
        mSection.getData().clear();

        for (Flyer flyer : flyers) {
            mSection.getData().add(flyer);
        }
    }

    @Override
    public long getItemId(int sectionIndex, int position) {
        // Unique while a section holds under 1000 items; for example section 0, position 7 gives
        // id 7.
        return (sectionIndex * 1000) + position;

    }

    @Override
    public View getItemView(int sectionIndex, int position, View convertView, ViewGroup parent) {

        View view;
        FlyerViewHolder viewHolder;
        // Inflates and caches child views once; recycled views reuse the holder stored in their
        // tag.
        if (convertView == null) {
            view = LayoutInflater.from(mContext.get()).inflate(R.layout.threeday_flyer, parent, false);
            viewHolder = new FlyerViewHolder();
            viewHolder.image = (NetworkImageView)view.findViewById(R.id.flyer_image);
            viewHolder.title = (TextView)view.findViewById(R.id.flyer_title);
            viewHolder.postCount = (TextView)view.findViewById(R.id.flyer_post_count);
            viewHolder.flyerContainer = view.findViewById(R.id.flyer_container);
            viewHolder.getMoreContainer = view.findViewById(R.id.get_more_container);
            viewHolder.followMoreContainer = view.findViewById(R.id.follow_more_container);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (FlyerViewHolder)convertView.getTag();
        }

        Object data = mSection.getData().get(position);

        // Each branch sets all three containers, because a recycled view may still show whatever
        // the previous item left visible.
        if (data instanceof ThreeDayFlyerLayout.GetMore) {
            viewHolder.flyerContainer.setVisibility(View.GONE);
            viewHolder.followMoreContainer.setVisibility(View.GONE);
            viewHolder.getMoreContainer.setVisibility(View.VISIBLE);
        } else if (data instanceof ThreeDayFlyerLayout.FollowMore) {
            viewHolder.flyerContainer.setVisibility(View.GONE);
            viewHolder.followMoreContainer.setVisibility(View.VISIBLE);
            viewHolder.getMoreContainer.setVisibility(View.GONE);
        } else {
            viewHolder.flyerContainer.setVisibility(View.VISIBLE);
            viewHolder.followMoreContainer.setVisibility(View.GONE);
            viewHolder.getMoreContainer.setVisibility(View.GONE);
            Flyer flyer = (Flyer)data;

            // Image URL is built from the flyer's base with a null second argument and loaded by
            // the app-wide Volley image loader.
            viewHolder.image.setImageUrl(ImageUtil.image(flyer.getImageBase(), null), RennoraApplication.getImageLoader());
            viewHolder.title.setText(flyer.getTitle());
            // The badge appears only when unread posts exist, yet it shows the full post count,
            // not the unread count.
            if (flyer.getUnreadPostCount() > 0) {
                viewHolder.postCount.setVisibility(View.VISIBLE);
                viewHolder.postCount.setText(String.valueOf(flyer.getFullPostCount()));
            } else {
                viewHolder.postCount.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public View getHeaderViewForSection(int sectionIndex, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getNumberOfSections() {
        // Reports no sections while empty, so the grid draws nothing rather than an empty section.
        return mSection.getData().size() == 0 ? 0 : 1;
    }

    @Override
    public Section getSection(int index) {
        // The same section is returned for any index.
        return mSection;
    }

    @Override
    public Class[] getViewTypes() {
        // One view type for every cell, matching getViewType below, so any recycled view fits any
        // item.
        return new Class[] { LinearLayout.class };
    }

    @Override
    public boolean shouldDisplaySectionHeaders() {
        return false;
    }

    @Override
    public Class getViewType(FreeFlowItem proxy) {
        return LinearLayout.class;
    }

    /**
     * Cached child views for one cell, filled once at inflation and read back through the view
     * tag.
     */
    private class FlyerViewHolder {
        public NetworkImageView image;
        public TextView title;
        public TextView postCount;
        public View flyerContainer;
        public View getMoreContainer;
        public View followMoreContainer;
    }
}
