/*
 * Stand-in for the Google Mobile Ads SDK's RewardedVideoAdListener (an ad service, not rebuilt
 * here).
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
  void onRewarded(RewardItem item);
  void onRewardedVideoAdLoaded();
  void onRewardedVideoAdFailedToLoad(int errorCode);
  void onRewardedVideoAdOpened();
  void onRewardedVideoAdClosed();
  void onRewardedVideoAdLeftApplication();
  void onRewardedVideoStarted();
  void onRewardedVideoCompleted();
}
