/*
 * Wraps one Google Mobile Ads AdView, a banner or medium rectangle, in a small state machine that
 * callers poll. The constructor posts view creation and a single load request to the main looper.
 * The listener then moves the state from requesting to loaded or failed. show, hide,
 * getViewExclusive and destroy attach, detach or release the view on the UI thread, except
 * getViewExclusive and removeView, which act on the caller's thread. The latest rectangle is
 * published in rect_static, so the exit dialog can borrow its view with getViewExclusive and
 * detach it again with removeView.
 */
package jp.belnevan.box;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

//バナー広告用クラス
public final class AdBanner {
  //--- パブリック定数 ---//
  public static AdBanner rect_static = null;  //最後に生成されたレクタングルインスタンス(終了ダイアログ用)

  //--- プライベート定数 ---//
  private static final int ST_IDLE = 0;       //待機状態
  /**
   * The state moves from ST_REQ to ST_LOADED or ST_FAILED through the listener, to ST_SHOW in
   * show, to ST_USED in hide or getViewExclusive, and to ST_IDLE in destroy; show() still accepts
   * ST_USED, so a hidden banner can be shown again.
   */
  private static final int ST_REQ = 1;        //リクエスト中
  private static final int ST_LOADED = 2;     //ロード済み
  private static final int ST_FAILED = 3;     //ロード失敗
  private static final int ST_SHOW = 4;       //表示中
  private static final int ST_USED = 5;       //使用済（再利用不可）

  //--- プライベート変数 ---//
  private AdView adview = null;               //広告View
  private int state = ST_IDLE;                //情報状態
  /**
   * Bound to the main looper, so every posted runnable runs on the UI thread whichever thread
   * calls into this class.
   */
  private Handler handler;                    //ハンドラー

  private FragmentActivity activity;          //表示するアクティビティ
  private String type;                        //デバッグ用タイプ表示

  //==================================================================================================
  // コンストラクタ
  //==================================================================================================
  public AdBanner(final FragmentActivity _activity, final String ad_id, int _type) {
    // Out-of-range types fall back to BANNER; for example, _type 9 becomes 2 and is logged as
    // "Banner".
    if (_type < 0 || _type > 6) _type = 2;
    final AdSize[] adsizes = new AdSize[] {
      AdSize.SMART_BANNER,              //type=0   画面幅にあった自動サイズ
      AdSize.SMART_BANNER,              //type=1   同上
      AdSize.BANNER,                    //type=2
      AdSize.LARGE_BANNER,              //type=3
      AdSize.FULL_BANNER,               //type=4
      AdSize.LEADERBOARD,               //type=5
      AdSize.MEDIUM_RECTANGLE,          //type=6   レクタングル（終了ダイアログ用）
    };
    final AdSize adsize = adsizes[_type];
    this.type = _type == 6 ? "Rectangle" : "Banner";
    // Only a type-6 instance registers itself here; a later rectangle overwrites the reference,
    // and only the registered instance clears it in destroy().
    if (_type == 6) rect_static = this;

    handler = new Handler(Looper.getMainLooper());
    activity = _activity;
    // The state is ST_REQ before the post runs, so isLoading() is already true while adview is
    // still null.
    state = ST_REQ;
    DebugLog.Log(String.format("Admob %s New & Request", this.type));

    // メインスレッドで生成
    handler.post(new Runnable(){
      public void run(){
        // The AdView is built inside the posted runnable, on the main thread, with the captured
        // ad_id and adsize.
        adview = new AdView(activity);
        adview.setAdUnitId(ad_id);
        adview.setAdSize(adsize);
        adview.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            // These callbacks only record the outcome; callers learn of it by polling isLoaded()
            // or isFailed().
            state = ST_LOADED;
            DebugLog.Log(String.format("Admob %s Loaded", type));
          }
          @Override
          public void onAdFailedToLoad(int errorCode) {
            state = ST_FAILED;
            DebugLog.Log(String.format("Admob %s Failed", type));
          }
          @Override public void onAdOpened(){}
          @Override public void onAdLeftApplication(){}
          @Override public void onAdClosed(){}
        });
        // Each instance sends exactly one request; no method here reloads.
        adview.loadAd(new AdRequest.Builder().build());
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
  // 破棄
  //==================================================================================================
  public void destroy(){
    // If the posted creation has not run yet, nothing is released and the state is left unchanged.
    if (adview == null) return;
    // The view work goes to the UI thread, but the state and the log below change at once on the
    // calling thread, before that work runs.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        ViewGroup parent = (ViewGroup)adview.getParent();
        if (parent != null) parent.removeView(adview);
        adview.destroy();
        adview = null;
        // Only the rectangle itself clears the shared rectangle reference.
        if (rect_static == AdBanner.this) rect_static = null;
      }
    });

    state = ST_IDLE;
    DebugLog.Log(String.format("Admob %s Release", type));
  }

  //==================================================================================================
  // 表示
  // 【layout】 下位4bitが横位置、上位4bitが縦位置
  // 横: 0=中央, 2=右, 3=中央(右に画面幅1/4の余白), 4=中央(左に画面幅1/4の余白), それ以外=左
  // 縦: 0x00=中央, 0x20=下, 0x30=中央(下に画面高1/4の余白), 0x40=中央(上に画面高1/4の余白), それ以外=上
  // 【ox、oy】
  // 1. 中央寄せの方向では/2されてからマージンに加算されます
  // 2. それ以外の場合、ox, oy は直接加算されます
  //==================================================================================================
  public void show(final int layout, final float ox, final float oy){
    // Does nothing until the posted constructor runnable has created the AdView.
    if (adview == null) return;

    // Only loaded or previously hidden banners are shown; ST_SHOW is set before posting, so a
    // second call before hide() posts nothing.
    if (state == ST_LOADED || state == ST_USED) {
      state = ST_SHOW;
      handler.post(new Runnable() {
        public void run() {
          // destroy() may have run since this was posted.
          if (adview == null) return;
          // Detaching from any old parent first lets the same view be re-added, because addView
          // rejects a child that already has a parent.
          ViewGroup parent = (ViewGroup)adview.getParent();
          if (parent != null) parent.removeView(adview);

          FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          param.gravity = Gravity.CENTER;
          // The low nibble is horizontal and the high nibble vertical; for example, 0x23 gives
          // horz 3 and vert 0x20.
          int horz = layout & 0x0f;
          int vert = layout & 0xf0;
          int mleft = 0;
          int mtop = 0;
          int mright = 0;
          int mbottom = 0;

          Display disp = activity.getWindowManager().getDefaultDisplay();
          Point size = new Point();
          disp.getSize(size);

          // Codes 3/4 and 0x30/0x40 become a quarter-screen margin on one side and are then
          // treated as centred; on a 1080-pixel-wide screen, horz 3 gives mright 270 with centred
          // gravity.
          if (horz == 3) {
            mright = size.x / 4;
            horz = 0;
          }
          if (horz == 4) {
            mleft = size.x / 4;
            horz = 0;
          }
          if (vert == 0x30) {
            mbottom = size.y / 4;
            vert = 0;
          }
          if (vert == 0x40) {
            mtop = size.y / 4;
            vert = 0;
          }

          // After the remap, vertical 0x00 is centre and 0x20 is bottom, and anything else, such
          // as 0x10, is top; horizontal 0 is centre and 2 is right, and anything else is left.
          int valign = vert == 0x00 ? Gravity.CENTER_VERTICAL : vert == 0x20 ? Gravity.BOTTOM : Gravity.TOP;
          int halign = horz == 0 ? Gravity.CENTER_HORIZONTAL : horz == 2 ? Gravity.RIGHT : Gravity.LEFT;
          param.gravity = valign | halign;

          try {
            // A centred axis uses half the offset because x is added to one margin and subtracted
            // from the opposite one; for example, ox 40 when centred gives +20 and -20.
            int x = (int)((param.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? ox / 2 : ox);
            // Here oy is cast before halving and ox after, so both truncate; for example, 5.0
            // gives 2 in either case.
            int y = (param.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? (int)oy / 2 : (int)oy;
            param.setMargins(mleft + x, mtop + y, mright - x, mbottom - y);
          } catch (Exception e){}

          // The fade-in lasts 500 ms; setFillAfter keeps the view at full alpha after the
          // animation ends.
          AlphaAnimation anmShow = new AlphaAnimation(0, 1);
          anmShow.setDuration(500);
          anmShow.setFillAfter(true);
          // This local layout shadows the int parameter; the params are FrameLayout.LayoutParams,
          // so gravity and margins apply as laid out by a FrameLayout container.
          ViewGroup layout = MainActivity.getLayout();
          layout.addView(adview, param);
          adview.requestLayout();
          adview.setVisibility(View.VISIBLE);
          adview.setBackgroundColor(Color.BLACK);
          adview.startAnimation(anmShow);
          adview.invalidate();
          DebugLog.Log(String.format("Admob %s Show", type));
        }
      });
    }
  }

  //==================================================================================================
  // 隠す
  //==================================================================================================
  public void hide(){
    if (adview == null) return;

    // The state becomes ST_USED even if the banner was never shown, so show() will accept it
    // later; a banner that failed to load stays failed.
    if (state != ST_FAILED) state = ST_USED;
    // Removal happens on the UI thread and checks adview again, because destroy() may have cleared
    // it in the meantime.
    handler.post(new Runnable() {
      public void run() {
        if (adview == null) return;
        final ViewGroup parent = (ViewGroup)adview.getParent();
        // A view that is already detached is skipped, and nothing is logged.
        if (parent == null) return;
        parent.removeView(adview);
        DebugLog.Log(String.format("Admob %s Hide", type));
      }
    });
  }

  //==================================================================================================
  // Viewを取得（取得と同時にパレント指定をはずします）
  //==================================================================================================
  public View getViewExclusive(){
    // Runs on the caller's thread and uses adview directly, so it needs a created AdView and the
    // UI thread, as in ExitDialog.onCreateDialog.
    removeView();
    // Only a banner that was showing becomes ST_USED; a loaded banner that was never shown keeps
    // ST_LOADED.
    if (state == ST_SHOW) state = ST_USED;
    adview.requestFocus();
    adview.requestLayout();
    adview.setVisibility(View.VISIBLE);
    adview.setBackgroundColor(Color.BLACK);
    AlphaAnimation anmShow = new AlphaAnimation(0, 1);
    // This fade-in is 250 ms, half the length of the one in show().
    anmShow.setDuration(250);
    anmShow.setFillAfter(true);
    adview.startAnimation(anmShow);

    return adview;
  }

  //==================================================================================================
  // ViewGroupから自身の参照を外す
  //==================================================================================================
  public void removeView() {
    // Detaches immediately on the calling thread, unlike hide(), and leaves the state untouched.
    if (adview == null) return;
    ViewGroup parent = (ViewGroup)adview.getParent();
    if (parent != null) parent.removeView(adview);
  }

}
