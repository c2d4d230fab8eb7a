/*
 * Stand-in for the Google Mobile Ads SDK's RewardedVideoAd (an ad service, not rebuilt here):
 * show() plays no video and reports it opened, started, completed, rewarded with one item, and
 * closed.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
  private RewardedVideoAdListener listener;

  public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
    this.listener = listener;
  }

  public void loadAd(String adUnitId, AdRequest request) {
    AdRequest.answer(adUnitId, new Runnable() {
      public void run() {
        listener.onRewardedVideoAdLoaded();
      }
    }, new Runnable() {
      public void run() {
        listener.onRewardedVideoAdFailedToLoad(1);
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
