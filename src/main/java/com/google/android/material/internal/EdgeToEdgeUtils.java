package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;

import com.google.android.material.color.MaterialColors;

public abstract class EdgeToEdgeUtils {

  public static void applyEdgeToEdge(
      Window window,
      boolean edgeToEdgeEnabled,
      @Nullable Integer providedStatusBarColor,
      @Nullable Integer providedNavigationBarColor) {
    // Window.setStatusBarColor and setNavigationBarColor exist only from Lollipop on, so earlier
    // versions leave the bars untouched.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }

    boolean useBackgroundForStatusBar =
        providedStatusBarColor == null || providedStatusBarColor == Color.TRANSPARENT;
    boolean useBackgroundForNavigationBar =
        providedNavigationBarColor == null
            || providedNavigationBarColor == Color.TRANSPARENT;

    // Missing or transparent colors fall back to the theme's background color
    if (useBackgroundForStatusBar || useBackgroundForNavigationBar) {
      int colorBackground =
          MaterialColors.getColor(
              window.getContext(), android.R.attr.colorBackground, Color.BLACK);

      if (useBackgroundForStatusBar) {
        providedStatusBarColor = colorBackground;
      }
      if (useBackgroundForNavigationBar) {
        providedNavigationBarColor = colorBackground;
      }
    }

    WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdgeEnabled);

    int statusBarDefaultColor = getStatusBarColor(window.getContext(), edgeToEdgeEnabled);
    int navigationBarDefaultColor =
        getNavigationBarColor(window.getContext(), edgeToEdgeEnabled);
    // The bars are always painted with the defaults from getStatusBarColor and
    // getNavigationBarColor. The provided colors never reach the window and only decide light or
    // dark appearance below.
    window.setStatusBarColor(statusBarDefaultColor);
    window.setNavigationBarColor(navigationBarDefaultColor);

    boolean isLightStatusBarDefaultColor =
        isUsingLightSystemBar(
            statusBarDefaultColor, MaterialColors.isColorLight(providedStatusBarColor));
    boolean isLightNavigationBarColor =
        isUsingLightSystemBar(
            navigationBarDefaultColor, MaterialColors.isColorLight(providedNavigationBarColor));
    setLightStatusBar(window, isLightStatusBarDefaultColor);
    setLightNavigationBar(window, isLightNavigationBarColor);
  }

  private static int getNavigationBarColor(Context context, boolean edgeToEdgeEnabled) {
    // Transparent is returned only from O_MR1 on. Earlier versions edge to edge get the
    // theme's navigationBarColor passed through with 128.
    if (edgeToEdgeEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
      return ColorUtils.setAlphaComponent(
          MaterialColors.getColor(context, android.R.attr.navigationBarColor, Color.BLACK),
          128);
    }
    if (edgeToEdgeEnabled) {
      return Color.TRANSPARENT;
    }
    return MaterialColors.getColor(context, android.R.attr.navigationBarColor, Color.BLACK);
  }

  private static int getStatusBarColor(Context context, boolean edgeToEdgeEnabled) {
    // Same rule as getNavigationBarColor, with M as the cut-off: the status bar is transparent only
    // from M on.
    if (edgeToEdgeEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return ColorUtils.setAlphaComponent(
          MaterialColors.getColor(context, android.R.attr.statusBarColor, Color.BLACK),
          128);
    }
    if (edgeToEdgeEnabled) {
      return Color.TRANSPARENT;
    }
    return MaterialColors.getColor(context, android.R.attr.statusBarColor, Color.BLACK);
  }

  // A bar counts as light if its own color is light, or if it is transparent over a light color
  private static boolean isUsingLightSystemBar(int systemBarColor, boolean isProvidedColorLight) {
    return MaterialColors.isColorLight(systemBarColor)
        || systemBarColor == Color.TRANSPARENT && isProvidedColorLight;
  }

  public static void setLightNavigationBar(Window window, boolean isLightNavigationBar) {
    WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(isLightNavigationBar);
  }

  public static void setLightStatusBar(Window window, boolean isLightStatusBar) {
    WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(isLightStatusBar);
  }
}
