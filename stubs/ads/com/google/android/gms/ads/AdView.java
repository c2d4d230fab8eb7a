/*
 * Stand-in for the Google Mobile Ads SDK's AdView (an ad service, not rebuilt here): a plain view
 * of its AdSize's size in dp that shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
  private String adUnitId;
  private AdSize adSize;
  private AdListener listener;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    AdRequest.answer(adUnitId, new Runnable() {
      public void run() {
        if (listener != null) listener.onAdLoaded();
      }
    }, new Runnable() {
      public void run() {
        if (listener != null) listener.onAdFailedToLoad(1);
      }
    });
  }

  public void destroy() {
    listener = null;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    int width = adSize.width < 0 ? getResources().getDisplayMetrics().widthPixels : (int) (adSize.width * density);
    setMeasuredDimension(width, (int) (adSize.height * density));
  }
}
