/*
 * Static helpers for ripple colours built from ColorStateList: a null list is turned into a
 * transparent one, a colour is looked up for a state set and its alpha doubled, and state sets are
 * checked for enabled plus an active state. The state-set constants give callers ready-made
 * combinations, and sanitizeRippleColor uses the enabled-and-pressed set for its warning check.
 */
package ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.graphics.ColorUtils;

/**
 * Utils class for managing states for ripple support.
 *
 */
public class RippleUtils {
  public static final String TAG = RippleUtils.class.getSimpleName();
  public static final int[] PRESSED_STATE_SET = new int[] {android.R.attr.state_pressed};
  public static final int[] SELECTED_PRESSED_STATE_SET =
      new int[] {android.R.attr.state_selected, android.R.attr.state_pressed};
  public static final int[] SELECTED_STATE_SET = new int[] {android.R.attr.state_selected};
  public static final int[] ENABLED_PRESSED_STATE_SET =
      new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed};

 /**
  * Returns the same list unless it is null, in which case it returns a single transparent colour;
  * the warning never changes the result.
  */
 public static ColorStateList sanitizeRippleColor(ColorStateList rippleColor) {
   if (rippleColor != null) {
     // On API 27 and earlier, warn when the default color is fully transparent while the
     // enabled and pressed color is not.
     if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
         && Color.alpha(rippleColor.getDefaultColor()) == 0
         && Color.alpha(rippleColor.getColorForState(ENABLED_PRESSED_STATE_SET, Color.TRANSPARENT))
             != 0) {
       Log.w(
           TAG, "Use a non-transparent color for the default color as it will be used to finish"
               + " ripple animations.");
     }
   } else {
     rippleColor = ColorStateList.valueOf(Color.TRANSPARENT);
   }
   return rippleColor;
 }

 /**
  * Falls back to the list's default colour when no state in the set matches, and to transparent
  * for a null list.
  */
 public static int getRippleColor(ColorStateList rippleColor, int[] stateSet) {
   int rippleColorForStateSet =
       rippleColor != null
           ? rippleColor.getColorForState(stateSet, rippleColor.getDefaultColor())
           : Color.TRANSPARENT;
   int rippleAlphaStrength = Color.alpha(rippleColorForStateSet);
   // Alpha is doubled and capped at 255, e.g. 64 becomes 128 and 200 becomes 255; the red, green
   // and blue values stay unchanged.
   return ColorUtils.setAlphaComponent(
       rippleColorForStateSet,
       Math.min(2 * rippleAlphaStrength, 255));
 }

 /**
  * Returns true only when the set contains state_enabled and at least one of focused, pressed or
  * hovered, in any order; an empty set returns false.
  */
 public static boolean hasEnabledActiveState(int[] stateSet) {
   boolean hasEnabledState = false;
   boolean hasActiveState = false;
   for (int state : stateSet) {
     if (state == android.R.attr.state_enabled) {
       hasEnabledState = true;
       continue;
     }
     if (state == android.R.attr.state_focused
         || state == android.R.attr.state_pressed
         || state == android.R.attr.state_hovered) {
       hasActiveState = true;
       continue;
     }
   }
   return hasEnabledState && hasActiveState;
 }
}
