/*
 * Holds a user mention, a display name and a user id, and turns mention lists into styled
 * clickable text or a compact string. applyMentions marks each mention's name in a text with a
 * MentionSpan plus a click span that opens ProfileActivity for that user. pack and unpack convert
 * a list to and from a "name,id;name,id" string. On click, the span looks the user up through
 * User.getUser and fetches the profile with GetUserProfileCommand when none is found.
 */
package com.rennora.rennora.model;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.rennora.rennora.ProfileActivity;
import com.rennora.rennora.R;
import com.rennora.rennora.commands.GetUserProfileCommand;
import com.rennora.rennora.views.MentionSpan;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Mention {

    private static final String TAG = "Mention";

    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";

    public String name;
    public String id;

    public Mention(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Reads fields until END_OBJECT. Any exception, including a parser error, is logged and
     * swallowed, so a partly read mention can be left with a null name or id.
     */
    public Mention(JsonParser jp) {
        try {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();

                if (TextUtils.equals(fieldName, FIELD_NAME)) {
                    name = jp.getText();
                } else if (TextUtils.equals(fieldName, FIELD_ID)) {
                    id = jp.getText();
                } else if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                    jp.skipChildren();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Mention parse no worky", ex);
        }
    }

    /**
     * Returns an empty SpannableString when the list is null or the text is empty; mentions with
     * an empty name are passed over.
     */
    public static SpannableString applyMentions(Activity activity, String str, List<Mention> mentionableWords) {
        SpannableString newStr;
        if (mentionableWords != null && !TextUtils.isEmpty(str)) {
            newStr = new SpannableString(str);
            for (Mention mentionableWord : mentionableWords) {
                if (!TextUtils.isEmpty(mentionableWord.name)) {
                    // indexOf finds only the first occurrence, so a name that appears twice is
                    // linked once. A short name can also match inside a longer word, as "Al" does
                    // at 0 in "Alan".
                    int index = str.indexOf(mentionableWord.name);
                    if (index != -1) {
                        // Both spans cover the same range; for example, the name "Ann" found at
                        // index 4 spans 4 to 7.
                        newStr.setSpan(new MentionSpan(mentionableWord), index, index + mentionableWord.name.length(), 0);
                        newStr.setSpan(new UserLinkSpan(activity, mentionableWord.id), index, index + mentionableWord.name.length(), 0);
                    }
                }
            }
        } else {
            newStr = new SpannableString("");
        }
        return newStr;
    }

    /**
     * Drops mentions with an empty name or id and joins the rest as name,id separated by ";". For
     * example Ann/12 and Bo/7 give "Ann,12;Bo,7", and an empty list gives "". The list must not be
     * null.
     */
    public static String pack(List<Mention> mentions) {
        StringBuilder str = new StringBuilder(32);
        for (Mention mention : mentions) {
            if (!TextUtils.isEmpty(mention.name) && !TextUtils.isEmpty(mention.id)) {
                if (str.length() > 0) {
                    str.append(";");
                }                str.append(mention.name);
                str.append(',');
                str.append(mention.id);
            }
        }

        return str.toString();
    }

    /**
     * Reverses pack: "Ann,12;Bo,7" gives two mentions, and a null or empty string gives an empty
     * list. A piece that does not split into exactly two non-empty parts is dropped, so a name or
     * id containing "," or ";" does not survive the round trip.
     */
    public static List<Mention> unpack(String mentions) {
        List<Mention> list = new ArrayList<Mention>();

        if (!TextUtils.isEmpty(mentions)) {

            String[] pieces = mentions.split(";");

            for (String piece : pieces) {
                String[] mention = piece.split(",");
                if (mention.length == 2 && !TextUtils.isEmpty(mention[0]) && !TextUtils.isEmpty(mention[1])) {
                    list.add(new Mention(mention[0], mention[1]));
                }
            }
        }

        return list;
    }

    /**
     * Opens the mentioned user's profile on click. It holds the activity weakly so that text
     * keeping the span does not also keep a finished activity alive.
     */
    private static class UserLinkSpan extends ClickableSpan {
        private final WeakReference<Activity> mActivity;
        private final String mUserId;

        public UserLinkSpan(Activity activity, String userId) {
            mActivity = new WeakReference<Activity>(activity);
            mUserId = userId;
        }

        /**
         * Left empty so the text keeps its paint as given, without ClickableSpan's default link
         * color and underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        @Override
        public void onClick(View widget) {
            // The click does nothing if the activity has already been collected.
            final Activity activity = mActivity.get();
            if (activity != null) {
                User user = User.getUser(mUserId);
                // When the local lookup finds no user, the profile is fetched first and the screen
                // opens from onSuccess.
                if (user == null) {
                    new GetUserProfileCommand(mUserId) {
                        @Override
                        public void onSuccess(User user) {
                            Intent intent = new Intent(activity, ProfileActivity.class);
                            intent.putExtra("profile", user);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                        }
                    }.execute();
                } else {
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("profile", User.getUser(mUserId));
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_slight_out);
                }
            }
        }
    }
}
