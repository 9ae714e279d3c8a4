package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextPaintHelper {

  private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  private float textWidth;

  private TextAppearance textAppearance;

  private final TextAppearanceFontCallback fontCallback =
      new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
          textWidthDirty = true;
          TextDrawableDelegate delegate = TextPaintHelper.this.delegate.get();
          if (delegate != null) {
            delegate.onTextSizeChange();
          }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
          // setTextAppearance marks the width dirty and notifies the delegate itself once
          // updateDrawState returns, so only a late (asynchronous) result has to do that here.
          if (fontResolvedSynchronously) {
            return;
          }
          textWidthDirty = true;
          TextDrawableDelegate delegate = TextPaintHelper.this.delegate.get();
          if (delegate != null) {
            delegate.onTextSizeChange();
          }
        }
      };

  private boolean textWidthDirty = true;

  /**
   * Held weakly, so this object does not keep the delegate alive. Every use checks get() for null.
   */
  private WeakReference<TextDrawableDelegate> delegate;

  public interface TextDrawableDelegate {
    int[] getState();
    boolean onStateChange(int[] state);
    void onTextSizeChange();
  }

  public TextPaintHelper(TextDrawableDelegate delegate) {
    this.delegate = new WeakReference<>(null);
    setDelegate(delegate);
  }

  private float calculateTextWidth(CharSequence text) {
    return text == null ? 0 : textPaint.measureText(text, 0, text.length());
  }

  public TextAppearance getTextAppearance() {
    return textAppearance;
  }

  public TextPaint getTextPaint() {
    return textPaint;
  }

  // The width is cached until the text is marked dirty again
  public float getTextWidth(String text) {
    // The argument is ignored while textWidthDirty is false. Passing different text without
    // calling setTextWidthDirty(true) returns the old width.
    if (textWidthDirty) {
      textWidth = calculateTextWidth(text);
      textWidthDirty = false;
    }
    return textWidth;
  }

  public void setDelegate(TextDrawableDelegate delegate) {
    this.delegate = new WeakReference<>(delegate);
  }

  public void setTextAppearance(TextAppearance textAppearance, Context context) {
    // Setting the same appearance again does nothing. Setting null keeps the paint as it is but
    // still notifies the delegate.
    if (this.textAppearance != textAppearance) {
      this.textAppearance = textAppearance;
      if (textAppearance != null) {
        textAppearance.updateMeasureState(context, textPaint, fontCallback);
        TextDrawableDelegate delegate = this.delegate.get();
        if (delegate != null) {
          // The delegate's state must be on the paint between the updateMeasureState and updateDrawState calls.
          textPaint.drawableState = delegate.getState();
        }
        textAppearance.updateDrawState(context, textPaint, fontCallback);
        textWidthDirty = true;
      }

      TextDrawableDelegate delegate = this.delegate.get();
      if (delegate != null) {
        delegate.onTextSizeChange();
        delegate.onStateChange(delegate.getState());
      }
    }
  }

  public void setTextWidthDirty(boolean textDirty) {
    this.textWidthDirty = textDirty;
  }

  public void updateTextPaintDrawState(Context context) {
    // textAppearance must already be set through setTextAppearance with a non-null appearance.
    textAppearance.updateDrawState(context, textPaint, fontCallback);
  }
}
