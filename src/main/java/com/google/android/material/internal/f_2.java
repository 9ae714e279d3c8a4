package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;

import com.google.android.material.color.MaterialColors;

public abstract class f_2 {

  public static void a(
      Window window,
      boolean forceLightNavigationBar,
      @Nullable Integer providedStatusBarColor,
      @Nullable Integer providedNavigationBarColor) {
    // Window.setStatusBarColor and setNavigationBarColor exist only from Lollipop on, so earlier
    // versions leave the bars untouched.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }

    boolean isLegacyLightStatusBarEnabled =
        providedStatusBarColor == null || providedStatusBarColor == Color.TRANSPARENT;
    boolean isLegacyDarkNavigationBarColorEnabled =
        providedNavigationBarColor == null
            || providedNavigationBarColor == Color.TRANSPARENT;

    // Missing or transparent colors fall back to the theme's background color
    if (isLegacyLightStatusBarEnabled || isLegacyDarkNavigationBarColorEnabled) {
      int colorBackground =
          MaterialColors.getColor(
              window.getContext(), android.R.attr.colorBackground, Color.BLACK);

      if (isLegacyLightStatusBarEnabled) {
        providedStatusBarColor = colorBackground;
      }
      if (isLegacyDarkNavigationBarColorEnabled) {
        providedNavigationBarColor = colorBackground;
      }
    }

    WindowCompat.setDecorFitsSystemWindows(window, !forceLightNavigationBar);

    int statusBarDefaultColor = c(window.getContext(), forceLightNavigationBar);
    int navigationBarDefaultColor =
        b(window.getContext(), forceLightNavigationBar);
    // The bars are always painted with the defaults from c and b. The provided colors never reach
    // the window and only decide light or dark appearance below.
    window.setStatusBarColor(statusBarDefaultColor);
    window.setNavigationBarColor(navigationBarDefaultColor);

    boolean isLightStatusBarDefaultColor =
        d(
            statusBarDefaultColor, MaterialColors.isColorLight(providedStatusBarColor));
    boolean isLightNavigationBarColor =
        d(
            navigationBarDefaultColor, MaterialColors.isColorLight(providedNavigationBarColor));
    f(window, isLightStatusBarDefaultColor);
    e(window, isLightNavigationBarColor);
  }

  private static int b(Context context, boolean forceLightNavigationBar) {
    // Transparent is returned only from O_MR1 on. Earlier versions with a forced light bar get the
    // theme's navigationBarColor passed through with 128.
    if (forceLightNavigationBar && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
      return ColorUtils.setAlphaComponent(
          MaterialColors.getColor(context, android.R.attr.navigationBarColor, Color.BLACK),
          128);
    }
    if (forceLightNavigationBar) {
      return Color.TRANSPARENT;
    }
    return MaterialColors.getColor(context, android.R.attr.navigationBarColor, Color.BLACK);
  }

  private static int c(Context context, boolean forceLightStatusBar) {
    // Same rule as b, with M as the cut-off: a forced light status bar is transparent only from M
    // on.
    if (forceLightStatusBar && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return ColorUtils.setAlphaComponent(
          MaterialColors.getColor(context, android.R.attr.statusBarColor, Color.BLACK),
          128);
    }
    if (forceLightStatusBar) {
      return Color.TRANSPARENT;
    }
    return MaterialColors.getColor(context, android.R.attr.statusBarColor, Color.BLACK);
  }

  // A bar counts as light if its own color is light, or if it is transparent over a light color
  private static boolean d(int systemBarColor, boolean isLegacyLightSystemBar) {
    return MaterialColors.isColorLight(systemBarColor)
        || systemBarColor == Color.TRANSPARENT && isLegacyLightSystemBar;
  }

  public static void e(Window window, boolean isLightNavigationBar) {
    WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(isLightNavigationBar);
  }

  public static void f(Window window, boolean isLightStatusBar) {
    WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(isLightStatusBar);
  }
}
