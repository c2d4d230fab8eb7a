/*
 * Drives a rewarded video ad fetched from MobileAds.getRewardedVideoAdInstance, with this object
 * registered as its listener. The SDK callbacks therefore update state and the public rewarded
 * flag directly. The constructor posts the fetch and the load request to the main looper. After
 * onRewardedVideoAdLoaded, isPrepared() becomes true and play() posts show. The opened, closed and
 * left-app callbacks then move the state to ST_SHOWN and finally ST_USED. rewarded is set by
 * onRewarded on its own schedule, separately from state, and nothing in this class resets it.
 */
package jp.belnevan.box;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

//リワード広告用クラス
public final class AdReward implements RewardedVideoAdListener {
  //--- パブリック定数 ---//
  public final int ST_IDLE = 0;       //待機状態
  public final int ST_REQ = 1;        //リクエスト中
  public final int ST_LOADED = 2;     //ロード済み
  public final int ST_FAILED = 3;     //ロード失敗
  public final int ST_SHOWN = 4;      //表示中
  public final int ST_USED = 5;       //使用済（再利用不可）

  //--- プライベート変数 ---//
  private RewardedVideoAd ad;        //広告
  private FragmentActivity activity;          //表示するアクティビティ
  private int state = ST_IDLE;                //情報状態
  private Handler handler;                    //ハンドラー
  /**
   * Set to true only in onRewarded; it stays true for the life of the instance unless a caller
   * writes false.
   */
  public boolean rewarded = false;            //報酬がもらえるか

  //==================================================================================================
  // コンストラクタ
  //==================================================================================================
  public AdReward(final FragmentActivity _activity, final String adid) {
    // The activity is kept because destroy() needs it, both for runOnUiThread and for
    // ad.destroy(activity).
    activity = _activity;
    handler = new Handler(Looper.getMainLooper());

    // メインスレッドで生成
    handler.post(new Runnable(){
      public void run(){
        // If the SDK returns null, nothing is loaded: ad stays null and the state stays ST_IDLE,
        // so play() and destroy() return early.
        ad = MobileAds.getRewardedVideoAdInstance(activity);
        if (ad == null) return;
        // getInstance() gives the outer AdReward; a plain this inside the Runnable would refer to
        // the Runnable.
        ad.setRewardedVideoAdListener(getInstance());
        ad.loadAd(adid, new AdRequest.Builder().build());
        DebugLog.Log("Admob Reward New & Request");
      }
    });

  }

  //==================================================================================================
  // 破棄
  //==================================================================================================
  public void destroy(){
    if (ad == null) return;
    // The SDK release runs on the UI thread, while the state reset and log below happen at once on
    // the calling thread.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        ad.destroy(activity);
        ad = null;
      }
    });

    state = ST_IDLE;
    DebugLog.Log("Admob Reward Release");
  }

  //==================================================================================================
  // ムービーの再生
  //==================================================================================================
  public void play(){
    // Shows only in ST_LOADED; play() does not change the state itself, because the move to
    // ST_SHOWN comes from onRewardedVideoAdOpened.
    if (ad == null) return;
    if (!isPrepared()) return;
    handler.post(new Runnable() {
      public void run() {
        ad.show();
        DebugLog.Log("Admob Reward Show");
      }
    });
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
  public boolean isPrepared(){
    return state == ST_LOADED;
  }

  //==================================================================================================
  // 状態が「ロード失敗」か？
  //==================================================================================================
  public boolean isFailed(){
    return state == ST_FAILED;
  }

  //==================================================================================================
  // 状態が「使用済」か？
  //==================================================================================================
  public boolean isUsed(){
    return state == ST_USED;
  }

  //==================================================================================================
  // 通知：報酬獲得
  //==================================================================================================
  @Override
  public void onRewarded(RewardItem item) {
    // Set whenever the reward callback fires, whatever the state, so callers check this flag apart
    // from isUsed().
    rewarded = true;
    DebugLog.Log("Admob Reward Rewarded");
  }

  //==================================================================================================
  // 通知：ロードした
  //==================================================================================================
  @Override
  public void onRewardedVideoAdLoaded() {
    state = ST_LOADED;
    DebugLog.Log("Admob Reward Loaded");
  }

  //==================================================================================================
  // 通知：ロード失敗
  //==================================================================================================
  @Override
  public void onRewardedVideoAdFailedToLoad(int errorCode){
    state = ST_FAILED;
    DebugLog.Log("Admob Reward Failed");
  }

  //==================================================================================================
  // 通知：ビデオを開いた
  //==================================================================================================
  @Override
  public void onRewardedVideoAdOpened(){
    // Opening marks the ad as showing; after that, no method brings the state back to ST_LOADED.
    state = ST_SHOWN;
    DebugLog.Log("Admob Reward Show");
  }

  //==================================================================================================
  // 通知：ビデオを閉じた
  //==================================================================================================
  @Override
  public void onRewardedVideoAdClosed(){
    // Closing the video and leaving the app both end in ST_USED, the final state before destroy().
    state = ST_USED;
    DebugLog.Log("Admob Reward Used");
  }

  //==================================================================================================
  // 通知：アプリから離脱した
  //==================================================================================================
  @Override
  public void onRewardedVideoAdLeftApplication(){
    state = ST_USED;
    DebugLog.Log("Admob Reward Used");
  }

  //==================================================================================================
  // 通知：ビデオが始まった
  //==================================================================================================
  @Override
  public void onRewardedVideoStarted(){}

  //==================================================================================================
  // 通知：ビデオが完了した
  //==================================================================================================
  @Override
  public void onRewardedVideoCompleted(){}

  //==================================================================================================
  // インスタンスの取得
  //==================================================================================================
  private AdReward getInstance(){ return this; }

}
