/*
 * Turns '@' words typed into this multi-line field into mention spans for users in the current
 * user's mention map. Text edits drive it: onTextChanged reads back from the cursor to the nearest
 * '@' and fills the attached suggestion ListView with users whose keys start with that word.
 * Tapping a suggestion, or typing a space after an exact match, calls createMention. createMention
 * swaps the '@word' for the user's first name and attaches a MentionSpan. Deleting into a span
 * removes the whole mention, and onSelectionChanged keeps the cursor out of spans. Edits are
 * posted to run after the current callback, and mIgnoreChanges silences both callbacks while
 * initWithMention sets text.
 */
package com.rennora.rennora.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rennora.rennora.RennoraApplication;
import com.rennora.rennora.R;
import com.rennora.rennora.model.Mention;
import com.rennora.rennora.model.User;
import com.rennora.rennora.utils.FontUtil;
import com.rennora.rennora.utils.ImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MentionEditText extends EditText {
    private static final String TAG = "MentionEditText";

    /**
     * Maps the keys that typed text is matched against to the values that User.getUser resolves
     * into users.
     */
    private Map<String, String> mMentionUsers = new HashMap<>();
    // UI components
    private ListView mMentionListView;
    // Keeps track of data items in the current mention list
    private List<User> mMatchingUsers;
    // Whether to ignore text change events
    private boolean mIgnoreChanges;

    public MentionEditText(Context context) {
        super(context);
        init();
    }

    public MentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MentionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // In the layout editor this is skipped and the map stays empty, so no suggestions are
        // found there.
        if (!isInEditMode()) {
            mMentionUsers = RennoraApplication.getCurrentUser().getMentionUsers();
        }

        setSingleLine(false);

        //remove the selection action mode callbacks for this view as we're implementing selection purely programmatically
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false stops the selection action mode from being created.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //disable long-clicks so that we can programmatically keep the cursor selection where we want
                return true;
            }
        });
    }

    /**
     * Must be called before typing has any effect, since onTextChanged returns early while no list
     * is set. Tapping row n creates a mention for the n-th matching user, ending at the cursor.
     */
    public void setMentionListView(ListView listView) {
        mMentionListView = listView;
        // Handle click on selected mention user
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = mMatchingUsers.get(position);
                createMention(user, getSelectionStart(), true);
            }
        });
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        Log.d(TAG, String.format("onTextChanged(%s, %d, %d, %d", text, start, lengthBefore, lengthAfter));
        if (mMentionListView == null || mIgnoreChanges)
            return;

        final int selStart = getSelectionStart(), selEnd = getSelectionEnd();
        // Holds the spans that overlap the changed range in the new text. It is copied into an
        // ArrayList because Arrays.asList cannot shrink, and the loop below removes entries.
        final List<MentionSpan> spans = new ArrayList<>(getSpansInSelection(start, lengthAfter));
        // A pure deletion also reports an intact mention that now starts at the deletion point.
        for (int i = spans.size() - 1; lengthAfter == 0 && i >= 0; i--) {
            MentionSpan span = spans.get(i);
            // An intact span still covers exactly the mention's name, for example a 3-character
            // name spanning start to start+3. A span cut short by the deletion has a shorter range
            // and stays in the list.
            if (getText().getSpanStart(span) == start && getText().getSpanEnd(span) - start == span.getMention().name.length())
                spans.remove(i);
        }
        if (lengthBefore != 0 && spans.size() > 0) {
            //if we deleted some text and it contained a MentionSpan, or contained a partial span at the end, delete the mention
            Log.d(TAG, "Found " + spans.size() + " mentions in selection.");
            // Deferred with post, so the spans are removed after this change notification has
            // finished.
            post(new Runnable() {
                @Override
                public void run() {
                    deleteSpans(spans);
                }
            });
        } else if (selStart == selEnd) {
            // Example: typing a space after 'hi @jo' gives start 6 and selStart 7.
            // getMentionText(6) reads back from index 5 to the '@' at 3 and yields '@jo', which
            // matches a user keyed 'jo'.
            if (lengthAfter == 1 && text.charAt(start) == ' ' && mMentionListView.getVisibility() == View.VISIBLE) {
                // Space typed and candidate mention list is shown
                // Get mention candidate then create mention if it matches an existing user
                String candidate = getMentionText(selStart - 1);
                final User user = getMatchingUser(candidate);
                if (user != null) {
                    // Hide list as we've got a match
                    hideMentionList();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The typed space at selStart - 1 is removed first, because
                            // createMention appends its own trailing space when it replaces '@jo'
                            // (indices 3 to 6).
                            getEditableText().delete(selStart - 1, selStart);
                            createMention(user, selStart - 1, true);
                        }
                    });
                    // Skips refreshing the list, which was just hidden.
                    return;
                }
            }

            // A null word (no '@' before the nearest space) already hides the list in
            // getMentionText, and it also yields an empty match list.
            String mention = getMentionText(selStart);
            updateMentionList(mention);
        }
    }

    private void deleteSpans(final List<MentionSpan> spans) {
        final Editable text = getText();
        Log.d(TAG, "Attempting to delete " + spans.size() + " mentions.");
        //the change has already been made so we want to remove whole spans in the new text, last one first
        Collections.sort(spans, new Comparator<MentionSpan>() {
            @Override
            public int compare(MentionSpan lhs, MentionSpan rhs) {
                // Sorted by start in descending order, so removing a later mention never shifts
                // the offsets of an earlier one that is still to be processed.
                return text.getSpanStart(rhs) - text.getSpanStart(lhs);
            }
        });

        for (MentionSpan span : spans) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);

            if (spanStart == -1 || spanEnd == -1) {
                //not attached
                Log.w(TAG, "Span not attached!");
                continue;
            }

            // Check if there's a space after end of span
            boolean hasSpace = spanEnd < text.length() && text.charAt(spanEnd) == ' ';
            text.removeSpan(span);
            // If exists, remove the space after end of span
            text.replace(spanStart, spanEnd + (hasSpace ? 1 : 0), "");
        }
        MentionSpan[] existingSpans = getText().getSpans(0, text.length(), MentionSpan.class);
        Log.d(TAG, existingSpans.length + " spans remaining.");
    }

    /**
     * With length 0, the query returns spans touching the single position start, including ones
     * that begin or end exactly there.
     */
    private List<MentionSpan> getSpansInSelection(int start, int length) {
        MentionSpan[] spans = getText().getSpans(start, start + length, MentionSpan.class);
        return Arrays.asList(spans);
    }

    private void updateMentionList(String mention) {
        if (mMentionListView != null) {
            List<User> matchingUsers = getMatchingUsers(mention);
            // If no match exists hide suggestion list
            if (matchingUsers.size() == 0) {
                hideMentionList();
            } else {
                mMentionListView.setVisibility(View.VISIBLE);
                // A new adapter is built on every call, which also replaces mMatchingUsers.
                mMentionListView.setAdapter(new MentionUsersAdapter(matchingUsers));
            }
        }
    }

    // Returns the user whose key equals the given match string without its leading '@'
    private User getMatchingUser(String matchString) {
        if (matchString == null) {
            return null;
        }
        Set<String> users = mMentionUsers.keySet();
        User user = null;
        // The argument must start with '@'. Only the typed text is lower-cased, so a key is found
        // only when it equals that lower-cased form, and the first equal key ends the scan.
        matchString = matchString.substring(1).toLowerCase();
        for (String userKey : users) {
            if (TextUtils.equals(userKey, matchString)) {
                user = User.getUser(mMentionUsers.get(userKey));
                break;
            }
        }
        return user;
    }

    // Return users starting with matching string
    private List<User> getMatchingUsers(String matchString) {
        List<User> matchingUsers = new ArrayList<>();
        Set<String> usernames = mMentionUsers.keySet();
        if (!TextUtils.isEmpty(matchString)) {
            // A bare '@' lists every user, in the key set's iteration order.
            if (matchString.equals("@")) {
                for (String username: usernames) {
                    matchingUsers.add(User.getUser(mMentionUsers.get(username)));
                }
            } else {
                // '@Jo' becomes 'jo' and matches keys such as 'jo' or 'john' that start with it.
                matchString = matchString.substring(1).toLowerCase();
                for (String username : usernames) {
                    if (username.startsWith(matchString)) {
                        matchingUsers.add(User.getUser(mMentionUsers.get(username)));
                    }
                }
            }
        }
        return matchingUsers;
    }

    private void hideMentionList() {
        if (mMentionListView != null) {
            mMentionListView.setVisibility(View.GONE);
        }
    }

    private void createMention(final User user, final int selection, final boolean appendTrailingSpace ) {
        String text = getText().toString();

        if (selection == 0)
            return;

        int mentionStart = selection - 1;
        while (text.charAt(mentionStart) != '@' && text.charAt(mentionStart) != ' ' && mentionStart != 0)
            mentionStart--;
        // If the backward scan hit a space or index 0 without finding an '@', the text is left
        // unchanged.
        if (text.charAt(mentionStart) == '@') {
            final int mentionStartFinal = mentionStart;
            //only add mention if the '@' was detected, otherwise do nothing
            clearComposingText();
            post(new Runnable() {
                @Override
                public void run() {
                    getEditableText().replace(mentionStartFinal, selection, user.getFirstName() + (appendTrailingSpace ? " " : ""));
                    // The span covers only the name, not the trailing space, which deleteSpans
                    // removes separately.
                    getEditableText().setSpan(new MentionSpan(new Mention(user.getFirstName(), user.getId())), mentionStartFinal, mentionStartFinal + user.getFirstName().length(), 0);
                    setSelection(mentionStartFinal + user.getFirstName().length() + (appendTrailingSpace ? 1 : 0));
                }
            });
        }
    }

    private String getMentionText(int selStart) {
        String text = getText().toString();

        String mention = null;
        if (selStart == 0) {
            hideMentionList();
            return mention;
        }
        int mentionStart = selStart - 1;
        while(text.charAt(mentionStart) != '@' && text.charAt(mentionStart) != ' ' && mentionStart != 0) {
            mentionStart--;
        }
        // An '@' at index 0 still counts, because the loop stops there and this check sees it.
        if (text.charAt(mentionStart) != '@') {
            hideMentionList();
            return mention;
        }
        mention = text.substring(mentionStart, selStart);
        return mention;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        Log.d(TAG, String.format("onSelectionChanged( %d, %d", selStart, selEnd));
        //when the selection changes, make sure it's not within a span, and if it is, move the cursor to the end
        if (selStart != selEnd || mIgnoreChanges)
            return;

        // A cursor sitting at a span's end also finds that span, and the posted move then leaves
        // the cursor where it is.
        List<MentionSpan> spans = getSpansInSelection(selStart, 0);
        //nothing to do if the cursor is not within a span
        if (spans.size() == 0) {
            return;
        }

        //moving the cursor out to the end of the span
        final MentionSpan span = spans.get(0);
        final int spanEnd = getText().getSpanEnd(span);
        if (spanEnd != -1) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The text may have shrunk before this runs, so the move is skipped when
                    // spanEnd is past the current length.
                    if (getText().length() >= spanEnd)
                        setSelection(spanEnd);
                }
            });
        }
    }

    public List<Mention> getMentions() {
        // The HashSet collapses spans whose Mentions are equal under Mention's equals and
        // hashCode, so the returned list has no defined order.
        Set<Mention> mentions = new HashSet<>();
        MentionSpan[] spans = getText().getSpans(0, length(), MentionSpan.class);
        for (MentionSpan span : spans) {
            //MentionSpan contains info about which contact the span represents
            mentions.add(span.getMention());
        }
        return new ArrayList<>(mentions);
    }

    public void initWithMention(Mention mention) {
        //initialize widget with an already existing mention
        SpannableString string = new SpannableString(mention.name + " ");
        string.setSpan(new MentionSpan(mention), 0, mention.name.length(), 0);

        // Set before setText so both change callbacks ignore the resulting events. It is cleared
        // only after a 200 ms delay.
        mIgnoreChanges = true;
        setText(string);
        setSelection(string.length());
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mIgnoreChanges = false;
            }
        }, 200);
    }

    private class MentionUsersAdapter extends BaseAdapter {

        /**
         * Passes the list into the outer mMatchingUsers, which this adapter and the item click
         * handler both read.
         */
        public MentionUsersAdapter(List<User> users) {
            mMatchingUsers = users;
        }

        @Override
        public int getCount() {
            return mMatchingUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return mMatchingUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Uses the host Activity's inflater, so this view's context must be an Activity.
                convertView = FontUtil.inflate((((Activity) getContext()).getLayoutInflater()), R.layout.list_item_mention, null);
                viewHolder.image = (NetworkImageView) convertView.findViewById(R.id.list_item_mention_image);
                viewHolder.name = (TextView) convertView.findViewById(R.id.list_item_mention_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            User user = mMatchingUsers.get(position);
            // NetworkImageView loads the 2x image URL through the app's shared image loader.
            viewHolder.image.setImageUrl(ImageUtil.image2x(user.getImageBase(), null), RennoraApplication.getImageLoader());
            viewHolder.name.setText(user.getFullName());
            return convertView;
        }

        private class ViewHolder {
            NetworkImageView image;
            TextView name;
        }
    }
}
