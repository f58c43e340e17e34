package com.rennora.rennora.views;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import com.rennora.rennora.model.Mention;

/**
 * Marks the text of a mention and colours it. It is not parcelable, so copies of the text made
 * through a Parcel drop it rather than keep a span without its Mention.
 */
public class MentionSpan extends CharacterStyle implements UpdateAppearance {

    /** The app's blue (R.color.blue); spans are built without a Context. */
    private static final int MENTION_COLOR = 0xFF1E88E5;

    private final Mention mMention;

    public MentionSpan(Mention mention) {
        mMention = mention;
    }

    public Mention getMention() {
        return mMention;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(MENTION_COLOR);
    }
}
