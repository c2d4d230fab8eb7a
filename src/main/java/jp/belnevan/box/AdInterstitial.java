/*
 * Wraps one full-screen InterstitialAd in the same poll-driven state machine as the banner class.
 * The constructor posts creation and a single load request to the main looper. The listener
 * records loaded, failed or used, and show() posts ad.show() only in the loaded state. After the
 * ad closes or the user leaves the app, the instance stays ST_USED, so showing another ad takes a
 * new instance.
 */
package jp.belnevan.box;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

//インターステイシャル広告用クラス
public final class AdInterstitial {
  //--- プライベート定数 ---//
  private static final int ST_IDLE = 0;       //待機状態
  private static final int ST_REQ = 1;        //リクエスト中
  private static final int ST_LOADED = 2;     //ロード済み
  private static final int ST_FAILED = 3;     //ロード失敗
  private static final int ST_SHOW = 4;       //表示中
  private static final int ST_USED = 5;       //使用済（再利用不可）

  //--- プライベート変数 ---//
  private InterstitialAd ad = null;           //広告
  /**
   * The state moves from ST_REQ to ST_LOADED or ST_FAILED, then to ST_SHOW in show(), then to
   * ST_USED through the listener, and to ST_IDLE in destroy().
   */
  private int state = ST_IDLE;                //情報状態
  private Handler handler;                    //ハンドラー

  //==================================================================================================
  // コンストラクタ
  //==================================================================================================
  public AdInterstitial(final FragmentActivity activity, final String ad_id) {
    // ST_REQ is set before the post, so isLoading() is true even while ad is still null.
    state = ST_REQ;
    DebugLog.Log("Admob Interstitial New & Request");
    handler = new Handler(Looper.getMainLooper());

    // メインスレッドで生成
    handler.post(new Runnable(){
      public void run(){
        // Created inside the posted runnable, so the SDK object is built on the main thread with
        // the activity as its context.
        ad = new InterstitialAd(activity);
        ad.setAdUnitId(ad_id);
        ad.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            state = ST_LOADED;
            DebugLog.Log("Admob Interstitial Loaded");
          }
          @Override
          public void onAdFailedToLoad(int errorCode) {
            state = ST_FAILED;
            DebugLog.Log("Admob Interstitial Failed");
          }
          @Override public void onAdOpened(){}
          // Leaving the app and closing the ad both end the instance, because show() accepts only
          // ST_LOADED.
          @Override public void onAdLeftApplication(){ state = ST_USED; }
          @Override public void onAdClosed(){ state = ST_USED; }
        });
        ad.loadAd(new AdRequest.Builder().build());
      }
    });

  }

  //==================================================================================================
  // 破棄
  //==================================================================================================
  public void destroy(){
    // Only the reference and the state are dropped, on the calling thread; no method is called on
    // the ad object itself.
    ad = null;
    state = ST_IDLE;
    DebugLog.Log("Admob Interstitial Release");
  }

  //==================================================================================================
  // 状態が「リクエスト中」か？
  //==================================================================================================
  public boolean isLoading(){
    return state == ST_REQ;
  }

  //==================================================================================================
  // 状態が「ロード済み」か？
  //==================================================================================================
  public boolean isLoaded(){
    return state == ST_LOADED;
  }

  //==================================================================================================
  // 状態が「ロード失敗」か？
  //==================================================================================================
  public boolean isFailed(){
    return state == ST_FAILED;
  }

  //==================================================================================================
  // 状態が「表示中」か？
  //==================================================================================================
  public boolean isShown(){
    return state == ST_SHOW;
  }

  //==================================================================================================
  // 状態が「使用済」か？
  //==================================================================================================
  public boolean isUsed(){
    return state == ST_USED;
  }

  //==================================================================================================
  // 表示
  //==================================================================================================
  public void show() {
    // ST_SHOW is set before posting, so a second call before the ad closes does nothing; the state
    // then stays ST_SHOW until onAdClosed or onAdLeftApplication.
    if (ad != null && isLoaded()) {
      state = ST_SHOW;
      DebugLog.Log("Admob Interstitial Show");
      handler.post(new Runnable() {
        public void run() {
          // destroy() may have run since this was posted.
          if (ad != null) ad.show();
        }
      });
    }
  }

}
