// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package com.google.android.gms.ads;

/**
 * Declares none of the Google Mobile Ads interface's methods, such as getAspectRatio.
 */
public interface MediaContent {
}
