/*
 * Launches MainActivity under Robolectric and checks two things: what it reports to the engine,
 * read back through Engine.calls(), and the services it offers the engine. Those services cover
 * screen setup, lifecycle, touch, keys, accelerometer, rendering, the URL scheme, assets and
 * bitmaps, text drawing, music, files, sleep, web pages, the browser, locale, time and rotation.
 * launch() clears the recorded calls, and tests clear them again after launching when only the
 * calls from the step under test should remain. TABLET and LANDSCAPE are static, so they are reset
 * before each test; the default locale is restored after it.
 */
package jp.belnevan.box;

import static jp.belnevan.box.TestSupport.idle;
import static jp.belnevan.box.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** MainActivity as Android starts it, and the services it offers the engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Locale locale = Locale.getDefault();

  @Before
  public void reset() {
    // Launch writes TABLET, and tests set LANDSCAPE before launching, so values left by an earlier
    // test would leak into the next.
    MainActivity.TABLET = false;
    MainActivity.LANDSCAPE = false;
  }

  @After
  public void restoreLocale() {
    Locale.setDefault(locale);
  }

  @Test
  public void launchShowsTheLaunchImageThenLetsTheEngineDraw() {
    // 360 x 640 dp at xxhdpi, three pixels per dp, gives the 1080 x 1920 px checked below, with
    // width_dp back at 360.
    RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
    MainActivity a = launch().get();
    assertTrue(Engine.calls().startsWith("ndkActivity 0 0\nndkActivity 0 1\n"));
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertFalse(MainActivity.TABLET);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
    assertEquals(1080, MainActivity.width_px);
    assertEquals(1920, MainActivity.height_px);
    assertEquals(360f, MainActivity.width_dp, 0.01f);
    // Right after launch the GL surface is the first child and the launch image lies over it as
    // the second, with flag_launch set.
    assertTrue(a.layout.getChildAt(0) instanceof GLSurfaceView);
    assertTrue(((ImageView) a.layout.getChildAt(1)).getDrawable() != null);
    assertTrue(a.flag_launch);

    // After three seconds of main-looper time the image is removed and flag_launch cleared,
    // leaving only the surface.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertFalse(a.flag_launch);
    assertEquals(1, a.layout.getChildCount());
  }

  @Test
  public void tabletAndLandscapeSettingsShapeTheSurface() {
    // A smallest width of 600 dp makes the device a tablet. With LANDSCAPE set before launch,
    // width_px takes the longer side, 960, and height_px the shorter, 600, at mdpi's one pixel per
    // dp.
    RuntimeEnvironment.setQualifiers("sw600dp-w600dp-h960dp-mdpi");
    MainActivity.LANDSCAPE = true;
    MainActivity a = launch().get();
    assertTrue(MainActivity.TABLET);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    assertEquals(960, MainActivity.width_px);
    assertEquals(600, MainActivity.height_px);
  }

  @Test
  public void lifecycleReachesTheEngine() {
    ActivityController<MainActivity> controller = launch();
    // Pause, stop and destroy after launch add five more engine calls, in exactly the order
    // listed.
    controller.pause().stop().destroy();
    assertEquals("ndkActivity 0 0\nndkActivity 0 1\nndkActivity 5 0\nndkActivity 3 0\n"
        + "ndkActivity 2 0\nndkActivity 4 0\nndkActivity 1 0\n", Engine.calls());
  }

  @Test
  public void touchSendsEachPointerInDp() {
    // xhdpi has two pixels per dp, so the pointer at 20, 40 px reaches the engine as 10.0, 20.0.
    RuntimeEnvironment.setQualifiers("xhdpi");
    MainActivity a = launch().get();
    Engine.clear();
    MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    properties[0].id = 0;
    properties[1].id = 1;
    MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
    coords[0].x = 20; coords[0].y = 40; coords[1].x = 60; coords[1].y = 80;
    // A move sends one call per pointer, as action 2, the pointer id and its dp position.
    a.layout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    // Pointer index 1 is shifted into the action's index bits; only that pointer is then sent, as
    // action 5 with the index bits removed.
    int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    a.layout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, secondDown, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    assertEquals("ndkTouchEvent 2 0 10.0 20.0\nndkTouchEvent 2 1 30.0 40.0\nndkTouchEvent 5 1 30.0 40.0\n", Engine.calls());
  }

  @Test
  public void backIsConsumedAndEveryKeyUpIsSent() {
    MainActivity a = launch().get();
    Engine.clear();
    assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    a.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    // Back's down is sent as key code 4 and A's up as key code 29, while A's down sends nothing;
    // the second field tells the two apart.
    assertEquals("ndkKeyEvent 0 0 4\nndkKeyEvent 0 1 29\n", Engine.calls());
  }

  @Test
  public void accelerometerReadingsReachTheEngineOnlyWhileStarted() {
    MainActivity a = launch().get();
    SensorManager manager = (SensorManager) a.getSystemService(Activity.SENSOR_SERVICE);
    // With no accelerometer present, start registers no listener, so stop has nothing to remove.
    a.accele_start(1 / 60f);
    a.accele_stop();
    assertTrue(shadowOf(manager).getListeners().isEmpty());

    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(manager).addSensor(sensor);
    a.accele_start(1 / 60f);
    Engine.clear();
    shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensor).setValues(new float[] {1, 2, 3}).setTimestamp(42).build());
    // The event's timestamp passes through unchanged and each value is written with two decimals.
    assertEquals("ndkAcceleEvent 42 1.00 2.00 3.00\n", Engine.calls());
    a.accele_stop();
    assertTrue(shadowOf(manager).getListeners().isEmpty());
  }

  @Test
  public void sensorDelayFollowsTheInterval() {
    MainActivity a = launch().get();
    shadowOf((SensorManager) a.getSystemService(Activity.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    float[] intervals = {0.005f, 0.01f, 0.04f, 0.13f};
    // Intervals in seconds map to delays as traced: 0.005 to fastest, 0.01 to game, 0.04 to UI and
    // 0.13 to normal. SensorDelayShadow keeps the rate of the latest registration.
    int[] delays = {SensorManager.SENSOR_DELAY_FASTEST, SensorManager.SENSOR_DELAY_GAME, SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_NORMAL};
    for (int i = 0; i < intervals.length; i++) {
      a.accele_start(intervals[i]);
      assertEquals(delays[i], SensorDelayShadow.delay);
    }
  }

  @Test
  public void rendererDrawsOnlyWhenFocusedAndTheLaunchImageHasGone() throws Exception {
    MainActivity a = launch().get();
    Engine.clear();
    // The GL thread: onSurfaceCreated may come twice on it, and prepares its Looper once.
    Executors.newSingleThreadExecutor().submit(() -> {
      a.onSurfaceCreated(null, null);
      a.onSurfaceCreated(null, null);
      a.onSurfaceChanged(null, 320, 480);
      return null;
    }).get();
    // While the launch image is still up, drawing sends nothing.
    a.onDrawFrame(null);
    a.flag_launch = false;
    a.onWindowFocusChanged(false);
    // With the image gone but the window unfocused, drawing still sends nothing; only the focused
    // frame below reaches the engine, as "2 0".
    a.onDrawFrame(null);
    a.onWindowFocusChanged(true);
    a.onDrawFrame(null);
    assertEquals("ndkGLRenderer 0 0\nndkGLRenderer 0 0\nndkGLRenderer 1 0\nndkGLRenderer 2 0\n", Engine.calls());
  }

  @Test
  public void urlSchemeComesFromViewIntentsOnly() {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("belnevanbox://stage?id=3"));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
    MainActivity a = controller.get();
    // A VIEW intent with a URI counts as a scheme launch, and its full URI string is kept as the
    // URL.
    assertTrue(a.scheme_isLaunch());
    assertEquals("belnevanbox://stage?id=3", a.scheme_getUrl());
    // A launcher intent arriving later clears the launch flag; a later VIEW intent brings the URL
    // back, and stopping the activity clears the flag again.
    controller.newIntent(TestSupport.LAUNCHER);
    assertFalse(a.scheme_isLaunch());
    controller.newIntent(view);
    assertEquals("belnevanbox://stage?id=3", a.scheme_getUrl());
    controller.pause().stop();
    assertFalse(a.scheme_isLaunch());
  }

  @Test
  public void assetImageFillsAnRgbaBuffer() {
    MainActivity a = launch().get();
    ByteBuffer pixels = ByteBuffer.allocateDirect(96 * 96 * 4);
    // The result packs width above height, (96 << 16) | 96. The pixels are RGBA, so index 3 is the
    // first pixel's alpha: 0 in the corner and 255 at the centre pixel (48, 48). A missing asset
    // gives 0.
    assertEquals((96 << 16) | 96, a.asset_loadImage("launch.png", pixels));
    assertEquals(0, pixels.get(3));
    assertEquals((byte) 255, pixels.get((48 * 96 + 48) * 4 + 3));
    assertEquals(0, a.asset_loadImage("missing.png", pixels));
  }

  @Test
  public void assetBitmapsScaleAndAreReleased() {
    MainActivity a = launch().get();
    // Scale 0.5 of the 96 px image gives 48 px. Loading another bitmap recycles the previous one,
    // and 0.75 gives 72 px. asset_loadBitmapRelease recycles the last bitmap, and a missing asset
    // gives null.
    Bitmap sampled = a.asset_loadBitmap("launch.png", 0.5f);
    assertEquals(48, sampled.getWidth());
    Bitmap resized = a.asset_loadBitmap("launch.png", 0.75f);
    assertTrue(sampled.isRecycled());
    assertEquals(72, resized.getHeight());
    a.asset_loadBitmapRelease();
    assertTrue(resized.isRecycled());
    assertNull(a.asset_loadBitmap("missing.png", 1f));
  }

  @Test
  public void bufferBitmapScalesAndMirrors() {
    MainActivity a = launch().get();
    // Two RGBA pixels, red then blue. A horizontal scale of -1 mirrors them into swapped places,
    // and 3 by 2 turns the 2 x 1 image into 6 x 2.
    ByteBuffer rgba = ByteBuffer.wrap(new byte[] {(byte) 255, 0, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255});
    Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
    source.copyPixelsFromBuffer(rgba);
    Bitmap mirrored = a.asset_loadBitmapBuffer((ByteBuffer) rgba.rewind(), 2, 1, -1, 1);
    assertEquals(source.getPixel(1, 0), mirrored.getPixel(0, 0));
    assertEquals(source.getPixel(0, 0), mirrored.getPixel(1, 0));
    Bitmap scaled = a.asset_loadBitmapBuffer((ByteBuffer) rgba.rewind(), 2, 1, 3, 2);
    assertEquals(6, scaled.getWidth());
    assertEquals(2, scaled.getHeight());
  }

  @Test
  public void drawStringDrawsTextAndShadow() {
    MainActivity a = launch().get();
    ByteBuffer bold = ByteBuffer.allocateDirect(128 * 64 * 4);
    ByteBuffer plain = ByteBuffer.allocateDirect(128 * 64 * 4);
    a.drawString("Hi", bold, 128, 64, 3, true);
    a.drawString("Hi", plain, 128, 64, 3, false);
    // The bold buffer holds opaque pixels of grey 0xdd and of grey 0x22. The two buffers are
    // rewound first, because ByteBuffer.equals compares only the bytes from the position onward.
    assertTrue(hasPixel(bold, 0xdd) && hasPixel(bold, 0x22));
    assertFalse(bold.rewind().equals(plain.rewind()));
  }

  /**
   * Steps through whole RGBA pixels and matches on red, green and full alpha; blue is not
   * compared.
   */
  private static boolean hasPixel(ByteBuffer pixels, int grey) {
    for (int i = 0; i < pixels.capacity(); i += 4) {
      if ((pixels.get(i) & 0xff) == grey && (pixels.get(i + 1) & 0xff) == grey && pixels.get(i + 3) == (byte) 255) return true;
    }
    return false;
  }

  @Test
  public void bgmLoadsAssetsAndPitchStartsPlayback() throws Exception {
    MainActivity a = launch().get();
    // Both methods are private and take the MediaPlayer as an argument, so they are reached by
    // reflection.
    Method load = MainActivity.class.getDeclaredMethod("bgm_load", MediaPlayer.class, String.class);
    Method pitch = MainActivity.class.getDeclaredMethod("bgm_setPitch", MediaPlayer.class, float.class);
    load.setAccessible(true);
    pitch.setAccessible(true);
    // Every source reports 1000 ms, so a media file that opens can be prepared.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    MediaPlayer player = new MediaPlayer();
    // true comes back for a null player and for a missing asset, and false for an asset that
    // exists. A pitch of 1.5 then leaves the player playing.
    assertEquals(true, load.invoke(a, null, "launch.png"));
    assertEquals(true, load.invoke(a, player, "missing.mp3"));
    assertEquals(false, load.invoke(a, player, "launch.png"));
    pitch.invoke(a, player, 1.5f);
    assertTrue(player.isPlaying());
  }

  @Test
  public void filesSaveAndLoadInTheFilesAndCacheFolders() {
    MainActivity a = launch().get();
    ByteBuffer data = ByteBuffer.wrap("save me".getBytes(StandardCharsets.UTF_8));
    // Saving returns false when it succeeds, and so does loading below. Each folder is separate,
    // so c.bin, saved only in the cache, has size 0 in the files folder.
    assertFalse(a.file_save("f.bin", data));
    assertFalse(a.file_save_cache("c.bin", data));
    assertEquals(7, a.file_size("f.bin"));
    assertEquals(7, a.file_size_cache("c.bin"));
    assertEquals(0, a.file_size("c.bin"));
    ByteBuffer in = ByteBuffer.allocate(16);
    assertFalse(a.file_load("f.bin", in));
    assertEquals("save me", StandardCharsets.UTF_8.decode(in).toString());
    in.clear();
    assertFalse(a.file_load_cache("c.bin", in));
    assertEquals("save me", StandardCharsets.UTF_8.decode(in).toString());
  }

  @Test
  public void fileLoadFailsWhenMissingOrTooLarge() {
    MainActivity a = launch().get();
    a.file_save("f.bin", ByteBuffer.wrap(new byte[8]));
    // An 8-byte file does not fit a 4-byte buffer, and loading returns true, as it also does for a
    // file that does not exist.
    assertTrue(a.file_load("f.bin", ByteBuffer.allocate(4)));
    assertTrue(a.file_load("none.bin", ByteBuffer.allocate(16)));
  }

  @Test
  public void sleepDisableSetsAndClearsKeepScreenOn() {
    MainActivity a = launch().get();
    // The flag change is posted, so the window only shows it after idle().
    a.setSleepDisable(true);
    idle();
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    a.setSleepDisable(false);
    idle();
    assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void webViewOpensThePageAndReturnsWithBack() {
    MainActivity a = launch().get();
    // webview_state becomes 1 at once. The activity is only started after idle(), for result code
    // 400, with the address in its intent.
    a.webview_open("http://127.0.0.1/help.html");
    assertEquals(1, a.webview_state);
    idle();
    ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(400, started.requestCode);
    WebActivity web = Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
    WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("http://127.0.0.1/help.html", shadowOf(view).getLastLoadedUrl());
    web.onBackPressed();
    assertTrue(web.isFinishing());
    // The canceled result from the web page moves webview_state to 2.
    shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, a.webview_state);
  }

  @Test
  public void openUrlStartsABrowser() {
    MainActivity a = launch().get();
    // The browser is started from a posted task, so it only appears after idle().
    a.open_url("https://example.org/page");
    idle();
    Intent browser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.org/page", browser.getDataString());
  }

  @Test
  public void languageCountryTimeAndRotation() {
    MainActivity a = launch().get();
    // The locale is changed after launch, and both getters still see it, so they read the default
    // at call time.
    Locale.setDefault(Locale.JAPAN);
    assertEquals("ja", a.getLanguage());
    assertEquals("JP", a.getCountry());
    long before = System.currentTimeMillis();
    long time = a.getTime_msec();
    assertTrue(time >= before && time <= System.currentTimeMillis());
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    assertEquals(Surface.ROTATION_90, a.getRotation());
  }
}
