package jp.belnevan.box;

/** Reads back the calls that the engine stand-in (stubs/engine/ndk_main.c) has received. */
final class Engine {
  static {
    System.loadLibrary("ndk_main");
  }

  /** Every call since the last clear(), one line each, as "ndkActivity 0 1". */
  static native String calls();

  static native void clear();
}
