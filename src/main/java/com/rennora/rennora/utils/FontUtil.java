/*
 * Applies custom fonts to views as they are inflated. Each TextView's String tag names a font
 * asset, and the ".ttf" suffix is appended. Typefaces are loaded once and cached in a static map
 * shared by all callers. The file also provides an input filter that rejects text containing
 * anything other than left-to-right characters and whitespace.
 */
package com.rennora.rennora.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class FontUtil {

  public static final String FONT_SUFFIX = ".ttf";
  private static final HashMap<String, Typeface> TYPEFACES = new HashMap<String, Typeface> ();
  public static View inflate(LayoutInflater inflater, int resId, ViewGroup root) {
    // When a root is given, the view is attached to it.
    return inflate(inflater, resId, root, root != null);
  }
  public static View inflate(LayoutInflater inflater, int resource, ViewGroup root, boolean attachToRoot) {
    View result = inflater.inflate(resource, root, attachToRoot);
    // Font setup is skipped in the layout editor's edit mode.
    if (!result.isInEditMode()) {
      setupFontsForView(result);
    }
    return result;
  }

  public static class LeftToRightFilter implements InputFilter {
    private final Runnable mOnError;

    public LeftToRightFilter(Runnable onError) {
      mOnError = onError;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
      // A single disallowed character rejects the whole inserted range: the callback runs and ""
      // is returned. Digits and punctuation count too, since their directionality is not strong
      // left-to-right.
      for (int i = start; i < end; i++) {
        if (Character.getDirectionality(source.charAt(i)) != Character.DIRECTIONALITY_LEFT_TO_RIGHT &&
                ! Character.isWhitespace(source.charAt(i))) {
          if (mOnError != null) {
            mOnError.run();
          }
          return "";
        }
      }
      // Returning null accepts the input unchanged.
      return null;
    }
  }

  public static void setupFontsForView(View view, String defaultFont) {
    if (view instanceof ViewGroup) {
      for (int i = 0, n = ((ViewGroup) view).getChildCount(); i < n; i++) {
        setupFontsForView(((ViewGroup) view).getChildAt(i), defaultFont);
      }
    } else if (view instanceof TextView) {
      TextView tv = (TextView) view;
      // A TextView's tag must be a String or null, or this cast fails. A tag of "Foo" loads the
      // asset "Foo.ttf".
      String tag = (String) tv.getTag();
      if (tag != null) {
        tv.setTypeface(getTypeface(view.getContext(), tag + FONT_SUFFIX));
      } else if (defaultFont != null) {
        tv.setTypeface(getTypeface(view.getContext(), defaultFont + FONT_SUFFIX));
      }
    }
  }
  public static void setupFontsForView(View view) {
    setupFontsForView(view, null);
  }

  public static Typeface getTypeface(Context context, String fontName) {
    Typeface font;
    // Cache keys include the suffix, so the first call per file name reads the asset and later
    // calls reuse that Typeface.
    if (TYPEFACES.containsKey(fontName)) {
      font = TYPEFACES.get(fontName);
    } else {
      font = Typeface.createFromAsset(context.getAssets(), fontName);
      TYPEFACES.put(fontName, font);
    }
    return font;
  }

}
