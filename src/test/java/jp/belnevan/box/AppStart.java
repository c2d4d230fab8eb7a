package jp.belnevan.box;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does: MainActivity under Robolectric from the launcher intent
 * through onResume, with the engine stand-in printing its calls and DebugLog's lines shown.
 * Not a test: the README's start command runs it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() {
    ShadowLog.stream = System.out;
    Robolectric.buildActivity(MainActivity.class, TestSupport.LAUNCHER).setup();
  }
}
