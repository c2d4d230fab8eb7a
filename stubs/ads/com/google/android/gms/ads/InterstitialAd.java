/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (an ad service, not rebuilt here):
 * show() reports the ad opened, then closed, and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
  private String adUnitId;
  private AdListener listener;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    AdRequest.answer(adUnitId, new Runnable() {
      public void run() {
        listener.onAdLoaded();
      }
    }, new Runnable() {
      public void run() {
        listener.onAdFailedToLoad(1);
      }
    });
  }

  public void show() {
    listener.onAdOpened();
    listener.onAdClosed();
  }
}
