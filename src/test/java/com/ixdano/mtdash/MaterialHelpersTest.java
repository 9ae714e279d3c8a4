/*
 * Exercises two Material Components internal helpers directly in a plain Robolectric activity.
 * EdgeToEdgeUtils sets system bar colours and light or dark bar appearance. TextPaintHelper caches
 * measured text width and pushes a text appearance into its paint while notifying a delegate. The
 * edge-to-edge calls run in sequence on one window, so each group of assertions depends on the
 * state the previous call left.
 */
package com.ixdano.mtdash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.internal.EdgeToEdgeUtils;
import com.google.android.material.internal.TextPaintHelper;
import com.google.android.material.resources.TextAppearance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialHelpersTest {
    @Test
    public void systemBarColours() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup so the activity is created with AppTheme, whose bar
        // colours are read below.
        controller.get().setTheme(R.style.AppTheme);
        Activity activity = controller.setup().get();
        Window window = activity.getWindow();
        // The theme's own bar colours are captured before any change so the disabled case can be
        // compared with them.
        TypedArray theme = activity.obtainStyledAttributes(new int[] {android.R.attr.statusBarColor, android.R.attr.navigationBarColor});
        int themeStatus = theme.getColor(0, 0), themeNavigation = theme.getColor(1, 0);
        theme.recycle();
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());

        // Enabled, both bars become transparent, and the light appearance follows the backgrounds:
        // on for the white status bar, off for the black navigation bar.
        EdgeToEdgeUtils.applyEdgeToEdge(window, true, Color.WHITE, Color.BLACK);
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());

        // Disabling restores the theme's colours, and neither bar keeps the light appearance even
        // though both colours passed are white.
        EdgeToEdgeUtils.applyEdgeToEdge(window, false, Color.WHITE, Color.WHITE);
        assertEquals(themeStatus, window.getStatusBarColor());
        assertEquals(themeNavigation, window.getNavigationBarColor());
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());

        // A null status colour with a transparent navigation colour still gives both bars the
        // light appearance.
        EdgeToEdgeUtils.applyEdgeToEdge(window, true, null, Color.TRANSPARENT);
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void textWidthCacheAndAppearance() {
        int[] state = {android.R.attr.state_pressed};
        List<String> told = new ArrayList<>();
        TextPaintHelper.TextDrawableDelegate delegate = new TextPaintHelper.TextDrawableDelegate() {
            public int[] getState() {
                return state;
            }

            public boolean onStateChange(int[] given) {
                // The identity test records whether the helper passed the very array getState
                // returned or some other array.
                told.add(given == state ? "state" : "other state");
                return false;
            }

            public void onTextSizeChange() {
                told.add("changed");
            }
        };
        // The helper holds its delegate weakly, so the test keeps it reachable to the end.
        TextPaintHelper helper = new TextPaintHelper(delegate);
        // Width is cached: until marked dirty, measuring a longer string returns the width
        // measured for "ab".
        float two = helper.getTextWidth("ab");
        assertEquals(two, helper.getTextWidth("abcdefgh"), 0);
        helper.setTextWidthDirty(true);
        float eight = helper.getTextWidth("abcdefgh");
        assertTrue(eight > two);

        TextAppearance big = new TextAppearance(RuntimeEnvironment.getApplication(), R.style.TextAppearance_AppCompat_Display4);
        // A new appearance copies its size and the delegate's state into the paint and notifies
        // size change before state. The width is measured afresh afterwards, as the next check
        // shows.
        helper.setTextAppearance(big, RuntimeEnvironment.getApplication());
        assertEquals(big.textSize, helper.getTextPaint().getTextSize(), 0);
        assertArrayEquals(state, helper.getTextPaint().drawableState);
        assertEquals(List.of("changed", "state"), told);
        assertTrue(helper.getTextWidth("abcdefghijkl") > eight);

        // Applying the same appearance again sends no callbacks; applying null sends both again
        // but keeps the text size.
        helper.setTextAppearance(big, RuntimeEnvironment.getApplication());
        assertEquals(2, told.size());
        helper.setTextAppearance(null, RuntimeEnvironment.getApplication());
        assertEquals(List.of("changed", "state", "changed", "state"), told);
        assertEquals(big.textSize, helper.getTextPaint().getTextSize(), 0);
        Reference.reachabilityFence(delegate);
    }
}
