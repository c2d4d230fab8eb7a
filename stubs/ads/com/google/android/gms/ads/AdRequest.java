/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (an ad service, not rebuilt here): a request
 * with nothing in it.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
  public static class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }

  /**
   * Answers on the main looper as the SDK does: loaded, or failed to load with code 1 (an invalid
   * request) when the ad unit id is empty. Every ad type of this stand-in loads through it.
   */
  public static void answer(final String adUnitId, final Runnable loaded, final Runnable failed) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        if (adUnitId == null || adUnitId.isEmpty()) failed.run();
        else loaded.run();
      }
    });
  }
}
