/*
 * Loads the people who ballooned a flyer or post by running a GetBalloonersCommand with the
 * intent's "flyerId" and "postId" extras, then shows them in a list. The only shared state is
 * mBallooners. The command's success callback refills it, BalloonerAdapter draws rows from it by
 * position, and the item click listener reads the tapped entry at that same position. Progress
 * shows before the command runs and hides in either callback. On failure the empty view is reused
 * to show an error message.
 */
package com.rennora.rennora;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennora.rennora.commands.GetBalloonersCommand;
import com.rennora.rennora.model.Ballooner;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;
import com.rennora.rennora.views.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Lists who ballooned a flyer, or one post of it when "postId" is given. A row opens that
 * person's profile at the day of the ballooned item ("dateTime").
 */
public class BalloonerListActivity extends RennoraBaseActivity {
    /**
     * Final and refilled in place, so the adapter, the click listener and the callback always work
     * on one and the same list.
     */
    private final List<Ballooner> mBallooners = new ArrayList<Ballooner>();
    private BalloonerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FontUtil.inflate(getLayoutInflater(), R.layout.ballooner_list_activity, null));
        ((TextView) findViewById(R.id.actionBarText)).setText("Balloons");

        findViewById(R.id.actionBarBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ListView listView = (ListView) findViewById(R.id.ballooner_list);
        mAdapter = new BalloonerAdapter();
        // The adapter starts with an empty list, so no rows show until the command's success
        // callback fills it.
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position here is the adapter's index into mBallooners, because no header
                // rows are added to this list.
                openProfile(mBallooners.get(position));
            }
        });

        showProgress();
        new GetBalloonersCommand(getIntent().getStringExtra("flyerId"), getIntent().getStringExtra("postId")) {
            @Override
            public void onSuccess(List<Ballooner> ballooners) {
                // The callback can arrive after the user has left, so a closing activity skips all
                // of its view updates.
                if (!isFinishing()) {
                    hideProgress();
                    // Clearing before addAll makes the list hold only the latest response, so
                    // repeated deliveries never duplicate rows.
                    mBallooners.clear();
                    mBallooners.addAll(ballooners);
                    // Without this call the ListView keeps its old count and never asks for the
                    // new rows.
                    mAdapter.notifyDataSetChanged();
                    // The empty view depends only on the response size: zero ballooners makes it
                    // VISIBLE, and three ballooners makes it GONE.
                    findViewById(R.id.ballooner_empty).setVisibility(ballooners.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onFailure() {
                if (!isFinishing()) {
                    hideProgress();
                    TextView emptyText = (TextView) findViewById(R.id.ballooner_empty);
                    // The empty view's own text is overwritten, so after a failure it shows the
                    // error message instead of its usual text.
                    emptyText.setText("Couldn't load the balloons. Please try again.");
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    private void openProfile(Ballooner ballooner) {
        // The "dateTime" extra may be absent, which is why the next step falls back to the current
        // time.
        DateTime date = (DateTime) getIntent().getSerializableExtra("dateTime");
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("profile", ballooner.getProfile());
        // With no item date given, the profile opens at the current moment, because new DateTime()
        // is now.
        intent.putExtra("date", date == null ? new DateTime() : date);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The list slid up in, so it slides down out.
        overridePendingTransition(R.anim.no_op, R.anim.slide_down_out);
    }

    private class BalloonerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBallooners.size();
        }

        @Override
        public Object getItem(int position) {
            return mBallooners.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, so ids are not tied to any particular ballooner.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A row is inflated only when the list has no recycled row to reuse. Every field below
            // is then set on each call, so nothing from an earlier person remains.
            if (row == null) {
                row = FontUtil.inflate(getLayoutInflater(), R.layout.ballooner_row, parent, false);
            }
            Ballooner ballooner = mBallooners.get(position);

            RoundImageView imageView = (RoundImageView) row.findViewById(R.id.ballooner_image);
            // A recycled row must not show the previous person's photo while the new one loads.
            imageView.setImageResource(0);
            imageView.setDefaultImageResId(R.drawable.profile_photo_default_thumbnail_36);
            imageView.setProfileImageUrl(ballooner.getUserId(),
                    ImageUtil.smallThumbnail(ballooner.getUserImageBase(), ballooner.getImageUpdatedAt()),
                    RennoraApplication.getImageLoader());

            ((TextView) row.findViewById(R.id.ballooner_name)).setText(ballooner.getUserFullName());
            DateTime balloonedAt = ballooner.getCreateTime();
            ((TextView) row.findViewById(R.id.ballooner_time)).setText(balloonedAt == null ? "" : balloonedAt.toString("MMM d h:mm aa"));
            return row;
        }
    }
}
