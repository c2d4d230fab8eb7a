/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds (an ad service, not rebuilt here): only the
 * members that the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
  /** Like the SDK, refuses to start without the application id from the manifest. */
  public static void initialize(Context context, String applicationId) {
    if (applicationId == null || applicationId.isEmpty()) {
      throw new IllegalArgumentException("no APPLICATION_ID meta-data");
    }
  }

  public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
    return new RewardedVideoAd();
  }
}
