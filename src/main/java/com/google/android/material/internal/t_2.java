package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class t_2 {

  private final TextPaint a = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  private float c;

  private TextAppearance f;

  private final TextAppearanceFontCallback b =
      new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
          t_2.this.d = true;
          WeakReference<b_2> delegateWeak = t_2.this.e;
          b_2 delegate = delegateWeak.get();
          if (delegate != null) {
            delegate.a();
          }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
          // h marks the width dirty and notifies the delegate itself once updateDrawState returns, so only a
          // late (asynchronous) result has to do that here.
          if (fontResolvedSynchronously) {
            return;
          }
          t_2.this.d = true;
          WeakReference<b_2> delegateWeak = t_2.this.e;
          b_2 delegate = delegateWeak.get();
          if (delegate != null) {
            delegate.a();
          }
        }
      };

  private boolean d = true;

  /**
   * Held weakly, so this object does not keep the delegate alive. Every use checks get() for null.
   */
  private WeakReference<b_2> e;

  public interface b_2 {
    int[] getState();
    boolean onStateChange(int[] state);
    void a();
  }

  public t_2(b_2 delegate) {
    this.e = new WeakReference<>(null);
    g(delegate);
  }

  private float c(CharSequence text) {
    return text == null ? 0 : a.measureText(text, 0, text.length());
  }

  public TextAppearance d() {
    return f;
  }

  public TextPaint e() {
    return a;
  }

  // The width is cached until the text is marked dirty again
  public float f(String text) {
    // The argument is ignored while d is false. Passing different text without calling i(true)
    // returns the old width.
    if (d) {
      c = c(text);
      d = false;
    }
    return c;
  }

  public void g(b_2 delegate) {
    e = new WeakReference<>(delegate);
  }

  public void h(TextAppearance textAppearance, Context context) {
    // Setting the same appearance again does nothing. Setting null keeps the paint as it is but
    // still notifies the delegate.
    if (this.f != textAppearance) {
      this.f = textAppearance;
      if (textAppearance != null) {
        textAppearance.updateMeasureState(context, a, b);
        WeakReference<b_2> delegateWeak = e;
        b_2 delegate = delegateWeak.get();
        if (delegate != null) {
          // The delegate's state must be on the paint between the updateMeasureState and updateDrawState calls.
          a.drawableState = delegate.getState();
        }
        textAppearance.updateDrawState(context, a, b);
        d = true;
      }

      WeakReference<b_2> delegateWeak = e;
      b_2 delegate = delegateWeak.get();
      if (delegate != null) {
        delegate.a();
        delegate.onStateChange(delegate.getState());
      }
    }
  }

  public void i(boolean textDirty) {
    this.d = textDirty;
  }

  public void j(Context context) {
    // f must already be set through h with a non-null appearance.
    f.updateDrawState(context, a, b);
  }
}
