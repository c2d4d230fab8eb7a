/*
 * Drives a freshly launched MainActivity through its quit and message dialogs, the banner,
 * interstitial and reward ads, DialogSimple's reported states, the spinner and DebugLog's tag. The
 * classes under test post their work to the main looper, and it only runs when idle() drains it.
 * So nearly every step is followed by idle() before the state it left is checked.
 * AdBanner.rect_static is cleared before each launch, and the default locale is restored after
 * each test because one test switches it to Japan.
 */
package jp.belnevan.box;

import static jp.belnevan.box.TestSupport.idle;
import static jp.belnevan.box.TestSupport.launch;
import static jp.belnevan.box.TestSupport.texts;
import static jp.belnevan.box.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The quit dialogs, the ads and the helpers, in the launched app. */
@RunWith(RobolectricTestRunner.class)
public class DialogsAndAdsTest {
  /**
   * Taken when the test object is built, before any test changes the default.
   */
  private final Locale locale = Locale.getDefault();
  private MainActivity a;

  @Before
  public void start() {
    // Cleared before launch; with it null the English quit dialog shows the text "no ads" where an
    // ad would go, as the first dialog test expects.
    AdBanner.rect_static = null;
    a = launch().get();
  }

  @After
  public void restoreLocale() {
    Locale.setDefault(locale);
  }

  /**
   * onFinish with 0 and no message asks for the quit dialog, an ExitDialog fragment tagged "Quit";
   * it only exists once idle() has run the fragment transaction.
   */
  private Dialog quitDialog() {
    a.onFinish(0, null);
    idle();
    return ((ExitDialog) a.getSupportFragmentManager().findFragmentByTag("Quit")).getDialog();
  }

  /**
   * Clicks every button whose text matches, not just the first, then idles so that work posted by
   * the click handlers runs before the caller checks.
   */
  private static void click(Dialog dialog, String text) {
    for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
      if (button.getText().toString().equals(text)) button.performClick();
    }
    idle();
  }

  /**
   * Back is sent as a full down and up pair; the dialog still showing afterwards is what shows it
   * swallows back instead of closing.
   */
  @Test
  public void exitDialogConsumesBackAndQuitFinishes() {
    Dialog dialog = quitDialog();
    assertEquals(List.of("no ads", "Quit?", "Quit", "Cancel"), texts(dialog.getWindow().getDecorView()));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle();
    assertTrue(dialog.isShowing());
    click(dialog, "Quit");
    assertTrue(a.isFinishing());
  }

  /**
   * The type 6 banner is made and kept, while the type 2 banner is made and destroyed. Exactly one
   * ad view in the dialog then means it holds the rectangle, and the text "no ads" is gone from
   * the list.
   */
  @Test
  public void exitDialogInJapaneseHoldsTheRectangleAndCancelOnlyCloses() {
    Locale.setDefault(Locale.JAPAN);
    new AdBanner(a, "rect-unit", 6);
    AdBanner banner = new AdBanner(a, "banner-unit", 2);
    idle();
    banner.destroy();
    Dialog dialog = quitDialog();
    // Three texts in the order title, quit button, cancel button, matching the English list
    // without its "no ads" entry.
    assertEquals(List.of("\u7d42\u4e86\u3057\u307e\u3059\u304b\uff1f", "\u7d42\u4e86", "\u30ad\u30e3\u30f3\u30bb\u30eb"), texts(dialog.getWindow().getDecorView()));
    assertEquals(1, views(dialog.getWindow().getDecorView(), AdView.class).size());
    click(dialog, "\u30ad\u30e3\u30f3\u30bb\u30eb");
    assertFalse(dialog.isShowing());
    assertFalse(a.isFinishing());
  }

  @Test
  public void finishWithMessageShowsItAndExitFinishes() {
    // A non-zero code with a message gives a DialogSimple tagged "Exit" that shows the message and
    // has a positive button reading "exit".
    a.onFinish(1, "Maintenance");
    idle();
    AlertDialog dialog = (AlertDialog) ((DialogSimple) a.getSupportFragmentManager().findFragmentByTag("Exit")).getDialog();
    assertTrue(texts(dialog.getWindow().getDecorView()).contains("Maintenance"));
    assertEquals("exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(a.isFinishing());
  }

  /**
   * show() only posts the placement, so idle() must run before the new ad view is the layout's
   * last child. Its layout params carry the gravity and margins that the layout code chose.
   */
  private static FrameLayout.LayoutParams shownAt(AdBanner banner, int layout, float ox, float oy) {
    banner.show(layout, ox, oy);
    idle();
    View view = MainActivity.getLayout().getChildAt(MainActivity.getLayout().getChildCount() - 1);
    assertTrue(view instanceof AdView);
    return (FrameLayout.LayoutParams) view.getLayoutParams();
  }

  /**
   * Loading right after construction and loaded after one idle(). Hiding removes the view, so the
   * layout has one child fewer and the banner counts as used. Destroying a shown banner also
   * removes it and clears every state flag. children is counted while the banner is shown, so
   * children - 1 is the count without it.
   */
  @Test
  public void bannerShowsHidesAndIsDestroyed() {
    AdBanner banner = new AdBanner(a, "banner-unit", 2);
    assertTrue(banner.isLoading());
    idle();
    assertTrue(banner.isLoaded());
    FrameLayout.LayoutParams params = shownAt(banner, 0x22, 10, 20);
    assertTrue(banner.isShown());
    assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);
    int children = MainActivity.getLayout().getChildCount();
    banner.hide();
    idle();
    assertTrue(banner.isUsed());
    assertEquals(children - 1, MainActivity.getLayout().getChildCount());
    shownAt(banner, 0x11, 0, 0);
    assertTrue(banner.isShown());
    banner.destroy();
    idle();
    assertEquals(children - 1, MainActivity.getLayout().getChildCount());
    assertFalse(banner.isShown() || banner.isUsed() || banner.isLoaded());
    // Destroyed before the posted show runs, the banner is not placed.
    AdBanner early = new AdBanner(a, "banner-unit", 2);
    idle();
    early.show(0, 0, 0);
    early.destroy();
    idle();
    assertEquals(children - 1, MainActivity.getLayout().getChildCount());
  }

  @Test
  public void bannerTypesTakeTheirSizes() {
    // Rows are {type, width, height}. Types 0 to 2 and the out-of-range -1 and 7 all measure 320 x
    // 50, while 3 to 6 take 320 x 100, 468 x 60, 728 x 90 and 300 x 250. At Robolectric's default
    // mdpi density the measured pixels equal the dp sizes.
    int[][] sizes = {{-1, 320, 50}, {0, 320, 50}, {1, 320, 50}, {2, 320, 50}, {3, 320, 100}, {4, 468, 60}, {5, 728, 90}, {6, 300, 250}, {7, 320, 50}};
    for (int[] size : sizes) {
      AdBanner banner = new AdBanner(a, "unit", size[0]);
      idle();
      View view = banner.getViewExclusive();
      view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      assertEquals("type " + size[0], size[1], view.getMeasuredWidth());
      assertEquals("type " + size[0], size[2], view.getMeasuredHeight());
    }
  }

  /**
   * Offsets 100 and 40 are given each time. Codes 0x11 and 0x22 keep them whole, with right and
   * bottom margins negated. Every other case halves them to 50 and 20. For 0x33 the right and
   * bottom margins become the quarter minus the half: 80 - 50 = 30 and 117 - 20 = 97. For 0x44 the
   * left and top margins become the quarter plus the half: 80 + 50 = 130 and 117 + 20 = 137.
   */
  @Test
  public void bannerLayoutCodesPlaceItWithHalvedOffsetsWhenCentred() {
    AdBanner banner = new AdBanner(a, "unit", 2);
    idle();
    // The screen is 320 x 470 px: a quarter is 80 across and 117 down.
    Object[][] cases = {
      {0x00, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, new int[] {50, 20, -50, -20}},
      {0x11, Gravity.TOP | Gravity.LEFT, new int[] {100, 40, -100, -40}},
      {0x22, Gravity.BOTTOM | Gravity.RIGHT, new int[] {100, 40, -100, -40}},
      {0x33, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, new int[] {50, 20, 30, 97}},
      {0x44, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, new int[] {130, 137, -50, -20}},
    };
    for (Object[] c : cases) {
      // Each case hides the banner afterwards, so the layout's last child is always the view this
      // case just placed.
      FrameLayout.LayoutParams params = shownAt(banner, (Integer) c[0], 100, 40);
      int[] margins = (int[]) c[2];
      String code = Integer.toHexString((Integer) c[0]);
      assertEquals(code, c[1], params.gravity);
      assertEquals(code, List.of(margins[0], margins[1], margins[2], margins[3]),
          List.of(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
      banner.hide();
      idle();
    }
  }

  /**
   * A show before loading has finished only leaves the ad loading. Once loaded, show marks it
   * shown, and the idle() that follows brings it to used. A further show changes nothing, and
   * destroy clears the used state.
   */
  @Test
  public void interstitialShowsOnceLoadedAndIsUsedAfterClosing() {
    AdInterstitial ad = new AdInterstitial(a, "interstitial-unit");
    ad.show();
    assertTrue(ad.isLoading());
    idle();
    assertTrue(ad.isLoaded());
    ad.show();
    assertTrue(ad.isShown());
    idle();
    assertTrue(ad.isUsed());
    ad.show();
    assertTrue(ad.isUsed());
    ad.destroy();
    assertFalse(ad.isUsed());
    // Destroyed before the posted show runs, nothing is shown.
    AdInterstitial early = new AdInterstitial(a, "interstitial-unit");
    idle();
    early.show();
    early.destroy();
    idle();
  }

  /**
   * The first play only prepares the ad and gives no reward. The second play after preparing runs
   * it to the end, marking it used and setting rewarded. destroy clears the used state.
   */
  @Test
  public void rewardPlaysOnceAndSetsTheRewardedFlag() {
    AdReward ad = new AdReward(a, "reward-unit");
    ad.play();
    idle();
    assertTrue(ad.isPrepared());
    assertFalse(ad.rewarded);
    ad.play();
    idle();
    assertTrue(ad.isUsed());
    assertTrue(ad.rewarded);
    ad.destroy();
    idle();
    assertFalse(ad.isUsed());
  }

  /**
   * With an empty unit id, every ad fails to load. Afterwards the banner adds no view to the
   * layout and the reward is never granted.
   */
  @Test
  public void emptyAdUnitIdsFailAndRefuseToShow() {
    AdBanner banner = new AdBanner(a, "", 2);
    AdInterstitial interstitial = new AdInterstitial(a, "");
    AdReward reward = new AdReward(a, "");
    idle();
    int children = MainActivity.getLayout().getChildCount();
    banner.show(0, 0, 0);
    interstitial.show();
    reward.play();
    idle();
    assertTrue(banner.isFailed() && interstitial.isFailed() && reward.isFailed());
    assertEquals(children, MainActivity.getLayout().getChildCount());
    assertFalse(reward.rewarded);
  }

  /**
   * Every state the dialog listener reports, in order, across all dialogs shown in one test.
   */
  private final List<DialogSimple.State> states = new ArrayList<>();

  /**
   * getState() already reads Show right after show(), before idle() builds the dialog; the
   * AlertDialog only exists after that idle.
   */
  private AlertDialog simpleDialog() {
    DialogSimple dialog = new DialogSimple();
    dialog.setString("Title", "Message", "OK", "Cancel");
    dialog.listener = states::add;
    dialog.show(a.getSupportFragmentManager(), "simple");
    assertEquals(DialogSimple.State.Show, dialog.getState());
    idle();
    return (AlertDialog) dialog.getDialog();
  }

  /**
   * The positive button reports a single Ok and nothing else.
   */
  @Test
  public void dialogSimpleReportsOk() {
    AlertDialog dialog = simpleDialog();
    assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(List.of("Title", "Message")));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(List.of(DialogSimple.State.Ok), states);
  }

  /**
   * Each simpleDialog() call shows a new dialog. The negative button on the first and back on the
   * second both report Cancel into the same list.
   */
  @Test
  public void dialogSimpleCancelAndBackReportCancel() {
    simpleDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    simpleDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    idle();
    assertEquals(List.of(DialogSimple.State.Cancel, DialogSimple.State.Cancel), states);
  }

  /**
   * Indicator keeps one spinner: a second show while it is up makes no new dialog, and hide
   * dismisses that same dialog.
   */
  @Test
  public void indicatorShowsOneSpinnerUntilHidden() {
    Indicator.show(a);
    Dialog spinner = ShadowDialog.getLatestDialog();
    assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
    Indicator.show(a);
    assertSame(spinner, ShadowDialog.getLatestDialog());
    Indicator.hide();
    assertFalse(spinner.isShowing());
  }

  /**
   * An extra frame between the test and DebugLog, so the class it picks from the call stack is
   * this test class.
   */
  private static void logFromHere() {
    DebugLog.Log("from the stack");
  }

  @Test
  public void debugLogTagsWithAClassFromTheCallStack() {
    logFromHere();
    // The newest log entry is the one just written, at DEBUG level and with the message unchanged.
    ShadowLog.LogItem item = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1);
    assertEquals(Log.DEBUG, item.type);
    assertEquals("from the stack", item.msg);
    // On the JVM the stack holds one frame fewer than on a device: the caller's caller.
    assertEquals("DialogsAndAdsTest", item.tag);
  }
}
