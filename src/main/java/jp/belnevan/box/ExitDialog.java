/*
 * Builds a full-screen, untitled exit confirmation. A horizontal row holds a prompt, a quit button
 * and a cancel button. Above it sits either the rectangle banner borrowed from
 * AdBanner.rect_static or a grey placeholder of the same size. Quit finishes the activity, or from
 * Jelly Bean on the activity and those below it with the same affinity; cancel or a touch outside
 * dismisses, and the back and search keys are swallowed. On detach, the borrowed ad view is
 * removed from the dialog's layout, leaving it free for another parent.
 */
package jp.belnevan.box;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

//--------------------------------------------------------------------
// 終了確認ダイアログ
//--------------------------------------------------------------------
public final class ExitDialog extends DialogFragment {
  /**
   * The framework needs the public no-argument constructor to re-create the fragment.
   */
  public ExitDialog() {}

  //--------------------------------------------------------------------
  // 生成
  //--------------------------------------------------------------------
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final FragmentActivity activity = getActivity();
    // This is an exact match with ja_JP, so a plain "ja" locale with no country gets the English
    // text.
    final boolean japan = Locale.JAPAN.equals(Locale.getDefault());

    // テキストとボタンをまとめた横レイアウト
    final LinearLayout linearLayout = new LinearLayout(activity);
    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

    // (1)テキスト
    final TextView textView = new TextView(activity);
    textView.setText(japan ? "\u7d42\u4e86\u3057\u307e\u3059\u304b\uff1f" : "Quit?");
    textView.setTextColor(Color.LTGRAY);
    textView.setGravity(Gravity.CENTER);
    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // The text has weight 1.0 and each button 1.02, so the three share the row width almost
    // equally.
    lp.weight = 1.0f;
    linearLayout.addView(textView, lp);

    // (2)OKボタン
    final Button button1 = new Button(activity);
    button1.setText(japan ? "\u7d42\u4e86" : "Quit");
    button1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          getActivity().finishAffinity();
        } else {
          getActivity().finish();
        }
        dismiss();
      }
    });
    final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lparams.weight = 1.02f;
    linearLayout.addView(button1, lparams);

    // (3)Cancelボタン
    final Button button2 = new Button(activity);
    button2.setText(japan ? "\u30ad\u30e3\u30f3\u30bb\u30eb" : "Cancel");
    button2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    linearLayout.addView(button2, lparams);

    // 縦レイアウト
    final LinearLayout vertLayout = new LinearLayout(activity);
    vertLayout.setOrientation(LinearLayout.VERTICAL);

    // The shared rectangle is read each time the dialog is built; getViewExclusive detaches it
    // from any earlier parent before it is added here.
    AdBanner bn = AdBanner.rect_static;
    if (bn != null) {
      final LinearLayout.LayoutParams adparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      vertLayout.addView(bn.getViewExclusive(), adparams);
    } else {
      // 広告のダミー
      Resources res = getResources();
      final float density = res.getDisplayMetrics().density;
      final TextView textAd = new TextView(activity);
      textAd.setText("no ads");
      textAd.setTextSize((int)(6 * density));
      textAd.setTextColor(Color.GRAY);
      textAd.setBackgroundColor(Color.DKGRAY);
      textAd.setGravity(Gravity.CENTER);
      // The placeholder is 300x250 dp, the same size as the MEDIUM_RECTANGLE slot, so the layout
      // does not change when no rectangle exists.
      final LinearLayout.LayoutParams adparams = new LinearLayout.LayoutParams((int)(300 * density), (int)(250 * density));
      vertLayout.addView(textAd, adparams);
    }

    vertLayout.addView(linearLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    Dialog dialog = new Dialog(getActivity());
    // requestFeature must be called before setContentView, or the window rejects it.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
    dialog.setContentView(vertLayout);
    // A touch outside still cancels, even though the key listener below swallows back.
    dialog.setCanceledOnTouchOutside(true);

    // 戻るボタンによる理不尽な離脱を制禁
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        //戻るボタンと検索ボタンのイベントを消費する
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          // Returning true consumes both the down and up events, so back never closes the dialog.
          return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
          return true;
        }
        return false;
      }
    });
    return dialog;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Only the view is detached; the banner's state and its rect_static entry are left as they
    // are.
    AdBanner bn = AdBanner.rect_static;
    if (bn != null) bn.removeView();
  }

}
