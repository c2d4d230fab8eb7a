/*
 * Stand-in for the Google Mobile Ads SDK's RewardedVideoAd (an ad service, not rebuilt here):
 * show() plays no video and reports it opened, started, completed, rewarded with one item, and
 * closed.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
  private RewardedVideoAdListener listener;

  public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
    this.listener = listener;
  }

  /** Answers on the main looper: loaded, or failed with code 1 when the ad unit id is empty. */
  public void loadAd(final String adUnitId, AdRequest request) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        if (adUnitId == null || adUnitId.isEmpty()) listener.onRewardedVideoAdFailedToLoad(1);
        else listener.onRewardedVideoAdLoaded();
      }
    });
  }

  public void show() {
    listener.onRewardedVideoAdOpened();
    listener.onRewardedVideoStarted();
    listener.onRewardedVideoCompleted();
    listener.onRewarded(new RewardItem() {});
    listener.onRewardedVideoAdClosed();
  }

  public void destroy(Context context) {
    listener = null;
  }
}
