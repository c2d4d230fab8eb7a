/*
 * A reusable DialogFragment that builds an AlertDialog from the public title, message, button
 * texts and optional custom view set before showing. It records in _state how the dialog ended.
 * The OK and Cancel buttons, the back key and cancellation write Ok or Cancel, and onDismiss then
 * hands the final state to the listener. show() sets the state to Show at once but posts the real
 * fragment show to the main looper.
 */
package jp.belnevan.box;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

//--------------------------------------------------------------------
// シンプルな確認・選択ダイアログ
//--------------------------------------------------------------------
public final class DialogSimple extends DialogFragment{
  public interface Listner {
    void onEvent(final State state);  //ダイアログを閉じる直前に連絡されます
  }
  public enum State {
    None,
    Show,
    Ok,
    Cancel,
  }
  /**
   * These fields are read only in onCreateDialog; a null leaves that element out, and changes
   * after creation do not reach a visible dialog.
   */
  public String title;                      //タイトル文字列
  public String message;                    //メッセージ文字列
  public String ok;                         //OKボタン文字列
  public String cancel;                     //CancelButton文字列
  public View view;                         //マスターなViewデータ
  public Listner listener;                  //受け取り先
  /**
   * The state goes from Show in show() to None in onCreateDialog, then to Ok or Cancel; a
   * dismissal by other means reports None.
   */
  private State _state = State.None;        //ダイアログの状態

  //--------------------------------------------------------------------
  // ダイアログ終了時の状態を得る
  //--------------------------------------------------------------------
  public State getState() {
    return _state;
  }
  public int getStateOrdinal() {
    // The ordinal follows the declaration order: None 0, Show 1, Ok 2, Cancel 3.
    return _state.ordinal();
  }

  //--------------------------------------------------------------------
  // 状態をリセットする
  //--------------------------------------------------------------------
  public void resetState() {
    _state = State.None;
  }

  //--------------------------------------------------------------------
  // 文字を設定
  //--------------------------------------------------------------------
  public void setString(final String _title, final String _message, final String _ok, final String _cancel) {
    title = _title;
    message = _message;
    ok = _ok;
    cancel = _cancel;
  }

  //--------------------------------------------------------------------
  // 生成
  //--------------------------------------------------------------------
  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    // This clears the Show set by show(), so a dismissal without a button, the back key or a
    // cancel reports None.
    _state = State.None;
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    if (title != null) builder.setTitle(title);
    if (message != null) builder.setMessage(message);
    if (view != null) builder.setView(view);
    if (ok != null) builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        _state = State.Ok;
        dialog.dismiss();
      }
    });
    if (cancel != null) builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        _state = State.Cancel;
        dialog.dismiss();
      }
    });

    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back sets Cancel before dismissing and returns false, so default key handling still
        // runs; the search key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          _state = State.Cancel;
          dialog.dismiss();
          return false;
        } else if (keyCode== KeyEvent.KEYCODE_SEARCH) return true;

        return false;
      }
    });
    return builder.create();

  }

  //--------------------------------------------------------------------
  // 取り消し
  //--------------------------------------------------------------------
  public void onCancel(DialogInterface dialog) {
    // A cancel, such as a touch outside, records Cancel before super starts the dismissal, so the
    // listener sees it.
    _state = State.Cancel;
    super.onCancel(dialog);
  }

  //--------------------------------------------------------------------
  // 結果の受け取りのためだけに使うonDismiss
  //--------------------------------------------------------------------
  @Override public void onDismiss(DialogInterface dialog) {
    // The listener runs before the fragment's own dismiss handling, with the state as last set.
    if (listener != null) listener.onEvent(_state);
    super.onDismiss(dialog);
  }

  //--------------------------------------------------------------------
  // 表示のタイミング変更
  //--------------------------------------------------------------------
  public void show(final FragmentManager manager, final String tag) {
    // getState() reports Show immediately, before the posted show has created the dialog.
    _state = State.Show;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        DialogSimple.super.show(manager, tag);
      }
    });
  }
}
