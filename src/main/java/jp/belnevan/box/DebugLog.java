package jp.belnevan.box;

import android.util.Log;

//--------------------------------------------------------------------
// デバッグログ出力
//--------------------------------------------------------------------
public final class DebugLog {
  //--------------------------------------------------------------------
  // デバッグログ出力
  //--------------------------------------------------------------------
  public static final void Log(final String msg) {
    StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    // The tag is the last dot-separated part of the class name at stack index 3; for example
    // jp.belnevan.box.AdBanner$1 gives AdBanner$1. A shorter stack gives an empty tag.
    String tag = trace.length <= 3 ? "" : trace[3].getClassName().split("\\.")[trace[3].getClassName().split("\\.").length -1];
    Log.d(tag, msg);
  }
}
