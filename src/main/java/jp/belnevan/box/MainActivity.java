/*
 * Hosts a full-screen GLSurfaceView and forwards the app's lifecycle, GL rendering, touch, key and
 * accelerometer events to the native library ndk_main. Each event reaches native code as a type
 * code plus parameters. The class also offers public helpers that load assets, files and text into
 * ByteBuffers, make HTTP requests and open web pages. These report failure through null, zero or a
 * true return. The static activity field holds the single instance from construction until
 * onDestroy. Work that touches the window or starts activities is posted to the UI-thread handler
 * created in onCreate. gl_pause and flag_launch, set by UI-side callbacks, decide whether
 * onDrawFrame calls native drawing.
 */
package jp.belnevan.box;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The instance is its own GLSurfaceView renderer, so the GL thread calls onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame on this object while the UI thread runs the lifecycle methods.
 */
public class MainActivity extends FragmentActivity implements GLSurfaceView.Renderer {
	// 設定
	public static boolean TABLET          = false;        // TABLETモード
	/**
	 * onCreate compares this with the device metrics to decide whether to swap width and height,
	 * and combines it with ORIENTATION_SENSOR to pick one of four requested orientations.
	 */
	public static boolean LANDSCAPE       = false;        // 横画面で起動する
	/**
	 * flag_launch is cleared at fade start for 0 and at fade end for 1; with any other value the
	 * animation callbacks leave it set.
	 */
	public static int     LAUNCH_TYPE     = 1;            // 0:ゲーム開始後に表示/1:表示後にゲーム開始
	/**
	 * When true, the sensor variants of the orientation are requested, so the screen can flip 180
	 * degrees within the chosen portrait or landscape.
	 */
	public static boolean ORIENTATION_SENSOR = true;      // センサーで向きを反転可能にする
	/**
	 * Passed to setEGLConfigChooser(boolean), which asks for a depth buffer when true.
	 */
	public static boolean GL_DEPTH        = false;        // ZバッファをON
	
	// 画面サイズ
	public static int    width_px       = 320, height_px = 480;	// サーフェスサイズ(デバイス解像度ベース)
	/**
	 * Pixels divided by density, set in onCreate; e.g. 1080x1920 px at density 3.0 gives 360x640
	 * dp, the same space touch coordinates are converted to.
	 */
	public static float  width_dp       = 320, height_dp = 480;	// サーフェスサイズ(論理解像度ベース)

	// たまに使うもの
	public int webview_state = 0;                                 // 0:なし/1:オープン中/2:クローズ
	
	// ブラウザ起動用URL
	private Uri scheme_url = null;
	/**
	 * True only while a VIEW intent's data is held; onStop clears it, so it reflects launches
	 * since the last stop.
	 */
	public boolean scheme_isLaunch() {
		return this.scheme_url != null;
	}
	/**
	 * Call only after scheme_isLaunch returns true, since scheme_url is dereferenced directly.
	 */
	public String scheme_getUrl() {
		return this.scheme_url.toString();
	}
	/**
	 * Only Intent.ACTION_VIEW keeps its data URI; a null intent or any other action clears the
	 * URL, which is how onStop resets it.
	 */
	private void scheme_setUrl(Intent intent) {
		if (intent == null) {
			this.scheme_url = null;
		} else {
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action) == true) {
				this.scheme_url = intent.getData();
			} else {
				this.scheme_url = null;
			}
		}
	}
	
	/**
	 * Stores the instance in the static field used by getLayout and by the Runnables posted from
	 * onFinish and open_url; onDestroy sets it back to null.
	 */
	public MainActivity() {
		activity = this;
	}
	
	/**
	 * Usable only between onCreate, which creates the layout, and onDestroy, which nulls both the
	 * layout and the static instance.
	 */
	public static FrameLayout getLayout() {
		return activity.layout;
	}
	
	// ライフサイクルメソッド
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result is passed on; webview_close only reacts to request code 400.
		DebugLog.Log("onActivityResult");
		webview_close(requestCode, resultCode, data);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.Log("onCreate");
		
		// URLスキーム情報設定
		scheme_setUrl(getIntent());
		
		// 設定
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// ステータスバー削除
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before content is set, which is why setContentView
		// comes last in onCreate.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// 広告初期化
		ApplicationInfo appInfo = null;
        // The ads SDK is initialised with the application ID kept in the manifest meta-data under
        // the key shown.
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        MobileAds.initialize(this, appInfo.metaData.getString("com.google.android.gms.ads.APPLICATION_ID"));
		
		// タブレット判定
		Configuration conf = this.getResources().getConfiguration();
		// Tablet means the shortest side is at least 600 dp in any rotation, e.g. a 600x960 dp
		// screen qualifies and a 411x731 dp phone does not.
		if (conf.smallestScreenWidthDp >= 600) {
			// 画面サイズを論理解像度600dp以上とする
			TABLET = true;
			DebugLog.Log("Tablet mode");
		}
		
		// 向き設定
		ndkActivity(NdkCallOnCreate, 0);
		// The native onCreate call with param 0 runs just before LANDSCAPE and ORIENTATION_SENSOR
		// are read here. A second call with param 1 follows once the views and launch assets are
		// set up.
		setRequestedOrientation(ORIENTATION_SENSOR == true ? (LANDSCAPE == true ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) : (LANDSCAPE == true ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
		
		// UIハンドラ
		handler = new Handler();
		
		// デバイスのサイズ読み出し
		DisplayMetrics metrics = new DisplayMetrics();
		// On KitKat and later getRealMetrics includes the areas under the system bars, matching
		// the immersive mode set on focus; older versions use getMetrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		} else {
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		// The sizes follow the program's orientation, not the current rotation; e.g. with
		// LANDSCAPE false and metrics of 1920x1080, width_px becomes 1080 and height_px 1920.
		if ((MainActivity.LANDSCAPE == true && metrics.widthPixels < metrics.heightPixels) ||
			(MainActivity.LANDSCAPE == false && metrics.widthPixels > metrics.heightPixels)) {
			// ハードウェアの向きとプログラムの向きが異なる場合スワップ
			MainActivity.width_px  = metrics.heightPixels;
			MainActivity.height_px = metrics.widthPixels ;
		} else {
			MainActivity.width_px  = metrics.widthPixels;
			MainActivity.height_px = metrics.heightPixels;
		}
		// The same density divides touch coordinates, so native code sees positions in the dp
		// space given by width_dp and height_dp.
		density   = metrics.density;
		width_dp  = width_px  / density;
		height_dp = height_px / density;
		
		// 画面作成＆サーフェス作成
		layout = new FrameLayout(this);
		mGLView = new GLSurfaceView(MainActivity.this) {
			// タッチイベント
			@Override
			public boolean onTouchEvent(final MotionEvent event) {
				// ACTION_MASK strips the pointer-index bits from getAction, leaving codes such as
				// ACTION_POINTER_DOWN without the index.
				int event_type   = event.getAction() & MotionEvent.ACTION_MASK;
				int pointerIndex = 0 , pointerNum = 0;
				// MOVE carries positions for every pointer, so all are sent. Other actions concern
				// only the pointer at getActionIndex, so the loop runs once for it; e.g. a second
				// finger down gives index 1 and the loop covers i = 1 only.
				if (event_type == MotionEvent.ACTION_MOVE) {
					pointerNum = event.getPointerCount();
				} else {
					pointerIndex = event.getActionIndex();
					pointerNum   = pointerIndex+1;
				}
				for(int i=pointerIndex;i<pointerNum;++i){
					// Converts pixels to dp, e.g. x = 540 px at density 3.0 arrives as 180.
					float tx = event.getX(i) / density;
					float ty = event.getY(i) / density;
					int   tId= event.getPointerId(i);
					ndkTouchEvent(event_type, tId, tx, ty);
				}
				// タッチメッセージを発行
				return true;
			}
		};
		// 深度バッファ
		mGLView.setEGLConfigChooser(MainActivity.GL_DEPTH);
		// サーフェスサイズを固定
		mGLView.getHolder().setFixedSize(width_px, height_px);
		
		// サーフェス生成
		mGLView.setRenderer(this);
		// setRenderer has started the GL thread, so renderer callbacks can run from here on. The
		// GL view is added before the splash image so the image lies above it.
		layout.addView(mGLView);
		
		// ランチビューアの起動
		try {
			// If launch.png cannot be opened, the IOException branch clears flag_launch and
			// drawing starts at once with no splash.
			final ImageView imageView = new ImageView(MainActivity.this);
			InputStream launch = getResources().getAssets().open("launch.png");
			imageView.setImageBitmap(BitmapFactory.decodeStream(launch));
			launch.close();
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The image stays opaque for 1500 ms and then fades over 500 ms; fillAfter keeps it
			// transparent until it is removed.
			AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
			alpha.setStartOffset(1500);
			alpha.setDuration(500);
			alpha.setFillAfter(true);
			alpha.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation anime) {
					// Removal is deferred with post, so it runs after the animation callback has
					// returned.
					layout.post(new Runnable() {
						@Override
						public void run() {
							layout.removeView(imageView);
						}
					});
					if(LAUNCH_TYPE==1){
						flag_launch = false;
					}
				}
				public void onAnimationRepeat(Animation anime) {
				}
				public void onAnimationStart(Animation anime) {
					if(LAUNCH_TYPE==0){
						flag_launch = false;
					}
				}
			});
			imageView.startAnimation(alpha);
			layout.addView(imageView);
			// Set after startAnimation; the animation callbacks fire only when the view is drawn,
			// after onCreate returns, so they clear this later.
			flag_launch = true;
		} catch(IOException e){
			flag_launch = false;
		}
		
		// 音声再生
		try {
			// launch.mp3 is prepared and played asynchronously, and the player releases itself
			// when playback completes. Any exception, such as a missing asset, is swallowed so
			// startup goes on silently.
			AssetFileDescriptor fileDescriptor;
			MediaPlayer mediaPlayer;
			fileDescriptor = getAssets().openFd("launch.mp3");
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());        
			fileDescriptor.close();
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.reset(); 
					mp.release();
				}
			});
		} catch (Exception e) {
		}
		
		// After this the layout is attached at width_px by height_px, centred, which matches the
		// fixed surface size.
		ndkActivity(NdkCallOnCreate, 1);
		
		// 設置
		setContentView(layout,new FrameLayout.LayoutParams(width_px,height_px, Gravity.CENTER));
	}
    /**
     * setIntent makes later getIntent calls return this intent; its VIEW data replaces any stored
     * URL.
     */
    @Override 
    public void onNewIntent(Intent intent) {  
    	super.onNewIntent(intent);
    	setIntent(intent);  
    	DebugLog.Log("onNewIntent");

		// URLスキーム情報設定
		scheme_setUrl(intent);
    }  
	@Override
	protected void onRestart() {
		super.onRestart();
		DebugLog.Log("onRestart");
	}
	@Override
	protected void onStart() {
		super.onStart();
		ndkActivity(NdkCallOnStart, 0);
		DebugLog.Log("onStart");
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus, e.g. to a dialog, sets gl_pause so onDrawFrame skips native drawing while
		// the GL thread keeps running.
		DebugLog.Log("onWindowFocusChanged(focus:"+(hasFocus==true?"true)":"false)"));
		
		// フォーカス状態変更
		this.gl_pause = hasFocus == true ? false : true;
		// The immersive flags are applied again on every focus gain, so the bars hide again after
		// dialogs or app switches.
		if (hasFocus == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 没入モードでシステムバーを隠す
		    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	@Override
	protected void onResume() {
		// The GL view and native side resume after super; onPause reverses this, pausing the GL
		// view and native side before super.onPause.
		DebugLog.Log("onResume");
		super.onResume();
		mGLView.onResume();
		ndkActivity(NdkCallOnResume, 0);
	}
	@Override
	protected void onPause() {
		DebugLog.Log("onPause");
		mGLView.onPause();
		ndkActivity(NdkCallOnPause, 0);
		super.onPause();
	}
	@Override
	protected void onStop() {
		DebugLog.Log("onStop");
		// Clears the stored URL so a later restart without a new VIEW intent reports no launch
		// URL.
		scheme_setUrl(null);
		ndkActivity(NdkCallOnStop, 0);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		DebugLog.Log("onDestroy");
		// Native code is told before the references are nulled; afterwards getLayout and the
		// posted Runnables that use activity cannot work.
		ndkActivity(NdkCallOnDestroy, 0);
		
		mGLView = null;
		activity = null;
		handler = null;
		layout = null;
		super.onDestroy();

	}
	
	// 正常終了要求
	public void onFinish(final int type, final String message) {
		// Drawing stops at once through gl_pause, and the dialog is shown on the UI thread via the
		// handler. Type 0 shows ExitDialog. Type 1 shows a message whose button ends the task with
		// finishAffinity on Jelly Bean and later, or only this activity before that. Other types
		// just pause drawing.
		this.gl_pause = true;
		this.handler.post(new Runnable() {
			public void run() {
				if (type == 0) {
						new ExitDialog().show(activity.getSupportFragmentManager(), "Quit");
				} else if (type == 1) {
					DialogSimple dialog = new DialogSimple();
					dialog.message = message;
					dialog.ok = "exit";
					dialog.listener = new DialogSimple.Listner() {
						@Override
						public void onEvent(DialogSimple.State state) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								finishAffinity();
							} else {
								finish();
							}
						}
					};
					dialog.show(activity.getSupportFragmentManager(), "Exit");
				}
			}
		});
	}
	
    // 戻るボタン発行
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here and sent to native code as event 0 (down) with the key code;
			// other keys fall through to default handling.
			ndkKeyEvent(0, 0, keyCode);
			return true;
		}
		// その他
		return super.onKeyDown(keyCode, msg);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// Every key release, Back included, is sent as event 1 before default handling.
		ndkKeyEvent(0, 1, keyCode);
		// その他
		return super.onKeyUp(keyCode, msg);
	}

	// 加速度センサー
	private SensorManager sensorManager = null;
	/**
	 * Sends the event timestamp in nanoseconds and the raw x, y, z acceleration in m/s².
	 */
	private final SensorEventListener accelerometerListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
			
			// 加速度イベントを発行
			ndkAcceleEvent(event.timestamp, event.values[0], event.values[1], event.values[2]);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	/**
	 * duration selects the sensor rate: below 0.01 FASTEST, below 0.04 GAME, below 0.13 UI,
	 * otherwise NORMAL; e.g. 0.02 gives GAME and 0.2 gives NORMAL.
	 */
	public void accele_start(float duration) {
		// The manager is kept once an accelerometer is found. Without one it stays null, so each
		// call checks again and returns without registering.
		if (this.sensorManager == null) {
			this.sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			List<Sensor> accelerometerList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (accelerometerList.size() <= 0) {
				this.sensorManager = null;
			}
		}
		if (this.sensorManager == null) return;
		
		int delay = SensorManager.SENSOR_DELAY_NORMAL;
		if (duration < 0.01f) {
			delay = SensorManager.SENSOR_DELAY_FASTEST;
		} else if (duration < 0.04f) {
			delay = SensorManager.SENSOR_DELAY_GAME;
		} else if (duration < 0.13f) {
			delay = SensorManager.SENSOR_DELAY_UI;
		} else {
			delay = SensorManager.SENSOR_DELAY_NORMAL;
		}
		sensorManager.registerListener(this.accelerometerListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), delay);
	}
	/**
	 * Returns quietly when accele_start never found a sensor.
	 */
	public void accele_stop() {
		if (this.sensorManager == null) return;
		sensorManager.unregisterListener(this.accelerometerListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	// 縦横画面判定
	public int getRotation() {
    	// Returns a Surface.ROTATION_ constant, 0 to 3, for the current display rotation.
    	return getWindowManager().getDefaultDisplay().getRotation();
	}
	
	// 本クラスprivateメンバ---------------------------------------------------------------------------------
	private static MainActivity activity;
	public FrameLayout layout;
	/**
	 * Read on the GL thread in onDrawFrame and written from focus changes and onFinish.
	 */
	public boolean gl_pause   = false;
	/**
	 * True while the splash image is shown; onDrawFrame does no native drawing until it is
	 * cleared.
	 */
	public boolean flag_launch= false;
	private Handler handler;
	private GLSurfaceView mGLView;
	/**
	 * Stays 1 until onCreate reads the real density.
	 */
	private float density = 1;
	
	// ライフサイクル連携
	static {
		// Runs when the class loads, before any instance exists, so the native methods below are
		// bound before onCreate calls them.
		System.loadLibrary("ndk_main");
	}
    /**
     * type is one of the six codes below; param is 0 except for the second onCreate call, which
     * passes 1.
     */
    private native void ndkActivity(int type, int param); 
	private final int    NdkCallOnCreate         = 0;
	private final int    NdkCallOnDestroy        = 1;
	private final int    NdkCallOnPause          = 2;
	private final int    NdkCallOnResume         = 3;
	private final int    NdkCallOnStop           = 4;
	private final int    NdkCallOnStart          = 5;

	// デバイスイベント連携
    private native void ndkTouchEvent(int action, int pointerId, float x, float y);
    /**
     * code is always 0 from this class, event is 0 for down and 1 for up, and param is the Android
     * key code.
     */
    private native void ndkKeyEvent(int code, int event, int param);
    private native void ndkAcceleEvent(long nano_time, float x,float y,float z);
    
    // OpenGL再生
    private native void ndkGLRenderer(int type, int param);
	/**
	 * Type codes for ndkGLRenderer; param is always 0, so native code gets no surface size from
	 * here.
	 */
	private final int    NdkCallOnSurfaceCreated      = 0;
	private final int    NdkCallOnSurfaceChanged      = 1;
	private final int    NdkCallOnDrawFrame           = 2;
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Looper.prepare throws if the thread already has a looper, and onSurfaceCreated runs
		// again whenever the EGL context is recreated, so looper_init keeps it to one call. The
		// prepared looper lets code on the GL thread create Handlers.
		if (looper_init == false) {
			// GLスレッドでLooperを一度だけ準備する
			Looper.prepare();
			looper_init = true;
		}
		DebugLog.Log("onSurfaceCreated");
		ndkGLRenderer(NdkCallOnSurfaceCreated, 0);
		DebugLog.Log("onSurfaceCreated end");
	}
	@Override
	public void onSurfaceChanged(GL10 arg0, int width, int height) {
		DebugLog.Log(String.format("onSurfaceChanged (w*h:%d*%d)",width,height));
		// width and height are only logged; the surface was fixed to width_px by height_px in
		// onCreate.
		ndkGLRenderer(NdkCallOnSurfaceChanged, 0);
	}
	@Override
	public void onDrawFrame(GL10 gl) {
		// NDKでGL描画
		if (this.gl_pause == false) {
			// Native drawing is skipped while unfocused or while the splash is shown; the GL view
			// still completes the frame.
			if (flag_launch != true) {
				ndkGLRenderer(NdkCallOnDrawFrame, 0);
			}
		}
	}
	private boolean looper_init = false;
	
	// Assetsから画像をロードしRGBA8888でGLに渡す。
	public int asset_loadImage(String filename, ByteBuffer bufferdata) {
		// Bitmaps 
		Bitmap bitmap;
		// The result packs height into the upper 16 bits and width into the lower 16; e.g. a 256
		// wide, 128 high image gives (128<<16)|256 = 0x00800100. 0 means the asset could not be
		// opened.
		int w = 0, h = 0;
		try {
			Resources resources = getResources();
			AssetManager assetManager = resources.getAssets();
			//inputStream
			InputStream inputStream = assetManager.open(filename);
			// Options
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 拡大しない
			options.inScaled = false;
			//カラー
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			//デコード
			bitmap = BitmapFactory.decodeStream(inputStream,null,options);
			inputStream.close();
			// The copy starts at the buffer's beginning whatever its earlier position; bufferdata
			// must hold w*h*4 bytes.
			bufferdata.position(0);
			//BufferDataにセット
			bitmap.copyPixelsToBuffer(bufferdata);
			// w/h
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			// proc
			bitmap.recycle(); 
		} catch (IOException e) {
			return 0;
		}
		return (h<<16)|w;
	}
	
	// 指定した画像を読み込む
	public Bitmap asset_loadBitmap(String filename, float scale) {
		// Only one bitmap is kept in bitmap_tmp; this call recycles the previous one, so a bitmap
		// returned earlier cannot be used after the next load.
		InputStream inputStream;
		// 既にバッファが存在していたら解放する
		asset_loadBitmapRelease();
		
		// inputStream
		try {
			inputStream = getResources().getAssets().open(filename);
		} catch (IOException e) {
			return null;
		}
		
		// スケールの特別使用
		float scale_rev = 1.0f / scale;
		// When 1/scale is a power of two from 1 to 512, the decoder subsamples directly; e.g.
		// scale 0.25 gives inSampleSize 4 and a quarter-size bitmap. Other scales decode at full
		// size and resize with filtering; e.g. 0.3 on 1000x500 gives 300x150.
		if (scale_rev == 1.0f || scale_rev == 2.0f || scale_rev == 4.0f || scale_rev == 8.0f || scale_rev == 16.0f || scale_rev == 32.0f || scale_rev == 64.0f || scale_rev == 128.0f || scale_rev == 256.0f || scale_rev == 512.0f) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = (int) scale_rev;
			this.bitmap_tmp = BitmapFactory.decodeStream(inputStream, null, options);
		} else {
			// デコード
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);
			bmp.setHasAlpha(true);
			// リサイズ
			this.bitmap_tmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scale), (int)(bmp.getHeight() * scale), true);
			// The full-size intermediate is freed right away; only the scaled copy stays in
			// bitmap_tmp.
			bmp.recycle();
		}
		try { inputStream.close(); } catch (IOException e) {}
		return this.bitmap_tmp;
	}
	/**
	 * Last bitmap returned by asset_loadBitmap or asset_loadBitmapBuffer; asset_loadBitmapRelease
	 * frees it.
	 */
	private Bitmap bitmap_tmp = null;
	
	// 画像の解放
	public void asset_loadBitmapRelease() {
		// Calling it twice is harmless, since the field is nulled after recycling.
		if (this.bitmap_tmp == null) return;
		this.bitmap_tmp.recycle();
		this.bitmap_tmp = null;
	}

	// RGBAデータから画像を作成する
	public Bitmap asset_loadBitmapBuffer(ByteBuffer data_src, int w, int h, float scx, float scy) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// 元データがサイズとおなじ
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Reads from data_src's current position; it must supply w*h*4 bytes in the bitmap's pixel
		// layout.
		bmp.copyPixelsFromBuffer(data_src);
		bmp.setHasAlpha(true);
		// scale shift
		Matrix matrix = new Matrix();
		// A negative factor mirrors that axis and the translate moves the image back into positive
		// coordinates; e.g. w = 100, scx = -1 maps x to -x + 100.
		matrix.preScale(scx, scy);
		matrix.postTranslate(scx < 0 ? (w * -scx) : 0, scy < 0 ? (h * -scy) : 0);
		// The result is about w*|scx| by h*|scy|, filtered, and replaces bitmap_tmp.
		this.bitmap_tmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp.recycle();
		return this.bitmap_tmp;
	}
	
	// HTTP接続用/戻り値は応答文字列、失敗時はnull
	public String http_request(String add) { 
	    // Blocking GET that buffers the whole body. Any exception, such as a bad URL or a
	    // connection error, returns null. Android forbids network calls on the UI thread, so
	    // callers need another thread.
	    String result = new String(); 
	    HttpURLConnection con = null; 
	    InputStream is = null; 
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream(); 
	    try { 
	        URL url = new URL(add); 
	        con = (HttpURLConnection)url.openConnection(); 
	        con.setRequestMethod("GET"); 
	        con.connect(); 
	        is = con.getInputStream(); 
	        byte[] buf = new byte[1024]; 
	        int size = 0; 
	        while (true) { 
	            // read returns -1 at end of stream; a 0 return is also taken as the end.
	            size = is.read(buf); 
	            if (size <= 0) 
	                break; 
	            bytes.write(buf, 0 , size); 
	       } 
	        // ByteArrayOutputStream.toString decodes with the platform default charset, UTF-8 on
	        // Android.
	        result = bytes.toString(); 
	    }catch(Exception e) { 
	        return null; 
	    }finally { 
	        try { 
	            if(con != null) 
	                con.disconnect(); 
	            if(is != null) 
	                is.close(); 
	        } catch(Exception e) { 
	            // 解放時の例外は無視
	        } 
	     } 
	    return result; 
	}
	
	// 画像描画
	public void drawString(String str_data, ByteBuffer bufferdata, int texSizeX, int texSizeY, float size, boolean bold) {
		// The text goes into a texSizeX by texSizeY transparent bitmap; anything past its edges is
		// clipped, and bufferdata needs texSizeX*texSizeY*4 bytes.
		Bitmap bitmap = Bitmap.createBitmap(texSizeX, texSizeY, Bitmap.Config.ARGB_8888);
		// 画像描画
		Canvas canvas = new Canvas(bitmap);
		final float STR_SIZE = 12;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		//boldを使うにはtypefaceを事前に設定する必要がある。
		if(bold)
		{
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		}else{
			paint.setTypeface(Typeface.DEFAULT);
		}
		// Text size is 12 times size, e.g. size 2 gives 24 px; the baseline sits at that height so
		// the glyphs start near the top edge.
		paint.setTextSize(STR_SIZE * size);
		bitmap.eraseColor(Color.TRANSPARENT);
		// 影描画
		paint.setColor(0xff222222);
		// The dark copy is drawn 2 px right and down first, then the light text over it, so the
		// dark copy shows as a shadow at the lower right.
		canvas.drawText(str_data, 2, STR_SIZE * size + 2, paint);
		// 本描画
		paint.setColor(0xffdddddd);
		canvas.drawText(str_data, 0, STR_SIZE * size + 0, paint);
		// Copies from bufferdata's current position, unlike asset_loadImage, which resets it to 0
		// first.
		bitmap.copyPixelsToBuffer(bufferdata);
	}
	
	// HTTP送信(応答は使わない)
	public void http_req(String url, String text, int timeout, int tag) {
		// timeoutは未使用
		Connection.send(url, text, new Connection.Listner() {
			// The reply's code and text are ignored, so the caller gets no result.
			@Override
			public void onRecieve(int code, String text) {
				// doNothing
			}
		});
	}
	// BGMのロード(失敗時true)
	private boolean bgm_load(MediaPlayer mediaPlayer, String filename) {
		// Returns true on failure: no player, no file name, a missing asset or a failed prepare.
		// It returns false once the synchronous prepare has left the player ready to start.
		if (mediaPlayer == null) return true;
		if (filename == null) return true;
		try {
			AssetFileDescriptor afd = getAssets().openFd(filename);
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepare();
			afd.close();
		} catch (Exception e) {
			return true;
		}
		return false;
	}
	private void bgm_setPitch(MediaPlayer mediaPlayer, float pitch) {
		// PlaybackParams needs API 23; below that the method returns without changing pitch or
		// starting playback.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		PlaybackParams playbackParams = new PlaybackParams();
		playbackParams.setPitch(pitch);
		mediaPlayer.setPlaybackParams(playbackParams);
		// The player is started after the pitch is set, so it must already be prepared, e.g. by
		// bgm_load.
		mediaPlayer.start();
	}
	
	// スリープDISABLE
	public void setSleepDisable(final boolean pm) {
		// true keeps the screen on and false allows sleep again; window flags are changed on the
		// UI thread through the handler.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				if (pm != false) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
	
	// -サイズは正
	// -エラー時も0が帰る
	public long file_size(String filename) {
		// File.length returns 0 for a missing file, so 0 means empty or absent.
		File f = new File(getFilesDir(), filename);
		return f.length();
	}
	// -サイズは正
	// -エラー時も0が帰る
	public long file_size_cache(String filename) {
		File f = new File(getCacheDir(), filename);
		return f.length();
	}
	// -非null-value
	public boolean file_load(String filename, ByteBuffer out) {
		// Returns true on failure and false on success.
		return file_load(new File(getFilesDir(), filename), out);
	}
	private boolean file_load(File file, ByteBuffer out) {
		try {
			FileInputStream  fis = new FileInputStream(file);
			FileChannel channel = fis.getChannel();
		    // A file larger than out's capacity fails without reading anything.
		    if(channel.size() > out.capacity())
		    {
		    	channel.close();
	            return true;
		    }
		    out.position(0);
	        channel.read(out);
	        // flip leaves position 0 and limit at the bytes read; e.g. a 300-byte file in a
	        // 1024-byte buffer ends with limit 300.
	        out.flip();
	        channel.close();
	        return false;
		} catch (FileNotFoundException ex) {
			return true;
		} catch (IOException ex) {
			return true;
		}
	}
	// -非null-value
	public boolean file_load_cache(String filename, ByteBuffer out) {
		return file_load(new File(getCacheDir(), filename), out);
	}
	// -非null-value
	public boolean file_save(String filename, ByteBuffer buffer) {
		return file_save(new File(getFilesDir(), filename), buffer);
	}
	private boolean file_save(File file, ByteBuffer buffer) {
		try {
			// FileOutputStream creates the file or truncates an existing one; any I/O error
			// returns true.
			FileOutputStream  fos = new FileOutputStream(file);
			FileChannel channel= fos.getChannel();
			// Bytes from position 0 up to the buffer's limit are written, replacing any earlier
			// contents.
			buffer.position(0);
			channel.write(buffer);
			channel.close();
			fos.close();
			return false;
		} catch (FileNotFoundException ex) {
			return true;
		} catch (IOException ex) {
			return true;
		}
	}
	// -非null-value
	public boolean file_save_cache(String filename, ByteBuffer out) {
		return file_save(new File(getCacheDir(), filename), out);
	}
	
	// HTML開く
	public void webview_open(final String url) {
		// State 1 is set at once. It becomes 2 when WebActivity returns through onActivityResult
		// with request code 400, whatever the result code.
		webview_state = 1;
		handler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(MainActivity.this, WebActivity.class);
				intent.putExtra("url", url);
				startActivityForResult(intent, 400);
			}
		});
	}
	private void webview_close(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 400:
			webview_state = 2;
			break;
		}
	}
	
	// 外部ブラウザを開く
	public void open_url(final String url) {
		// The URL goes to whichever app handles ACTION_VIEW for it, e.g. a browser for an http
		// link, started on the UI thread.
		handler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			}
		});
	}
	
	// 言語コード取得
	public String getLanguage() {
		// ISO 639 language code of the default locale, e.g. "ja".
		return Locale.getDefault().getLanguage();
	}
	
	// 国コード取得
	public String getCountry() {
		// Country code of the default locale, e.g. "JP", or empty when the locale has none.
		return Locale.getDefault().getCountry();
	}
	
	// UTC時間取得
	public long getTime_msec() {
		// Milliseconds since the Unix epoch, which is defined in UTC whatever the device time
		// zone.
		return System.currentTimeMillis();
	}
}
