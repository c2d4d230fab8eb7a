package jp.belnevan.box;

import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Callers poll this object: send() sets StateProcessing, and getState() returns StateRecieved once
 * the background task's end reaches the main thread, after which status and data hold the result.
 */
public final class HttpRequest {

	// 状態
	public static final int StateIdle = 0;
	public static final int StateProcessing = 1;
	public static final int StateRecieved = 2;

	// 状態
	private volatile int _state = StateIdle;
	private int _status = 0;
	private String _data = null;

	/**
	 * リクエスト送信（非同期）
	 * 
	 * @param url
	 * @param postData
	 */
	public void send(final String url, final String postData) {

		// Set before the task starts, so a poll right after send() already sees processing.
		_state = StateProcessing;

		// 非同期で実行する
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				HttpURLConnection conn = null;
				try {

					// URLから接続インスタンスを取得
					conn = (HttpURLConnection) new URL(url).openConnection();

					try {

						// <-- HTTPヘッダの編集はconnect()
						// を呼ぶ前に行なうこと!! -->

						// キャッシュを使用しない
						conn.setUseCaches(false);
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							// API14以上18以下では接続を毎回閉じる
							conn.setRequestProperty("Connection", "close");
						}

						// A null or empty postData sends a GET instead.
						if (postData != null && !postData.equals("")) {
							// POSTデータをリクエストボディを使って送る

							// POST送信
							conn.setRequestMethod("POST");
							// リクエストのBodyへデータを書き込む
							conn.setDoOutput(true);
							OutputStream os = conn.getOutputStream();
							os.write(postData.getBytes()); // 書き込み
							os.flush();
							os.close();

						} else {

							// GET送信
							conn.setRequestMethod("GET");
							conn.connect();
						}

						// レスポンスコード
						_status = conn.getResponseCode();

						// データ読み込み
						if (_status == HttpURLConnection.HTTP_OK) {
							// データ取得成功の場合

							InputStream in = conn.getInputStream();
							_data = IOUtils.toString(in, Charset.forName("UTF-8"));

						} else {

							// Non-200 responses keep their status code but leave data empty.
							_data = "";
						}

					} catch (IOException e) {

						// 処理中に何らかのエラーが送出された場合
						_status = 0;
						// Status 0 means no response was obtained; data is then empty.
						_data = "";
					}

				} catch (IOException e) {

					// 接続インスタンスの取得に失敗した場合
					_status = 0;
					_data = "";

				} finally {

					if (conn != null) {

						// 処理完了
						conn.disconnect();
					}
				}

				return null;
			}

			// Reached after success and failure alike.
			@Override
			protected void onPostExecute(Void result) {
				_state = StateRecieved;
			}

		}.execute();
	}

	/**
	 * ステータス取得
	 * 
	 * @return ステータス番号
	 */
	public int getState() {
		return _state;
	}

	/**
	 * ステータスリセット
	 */
	public void resetState() {
		// Status and data are kept until the next send().
		_state = StateIdle;
	}

	/**
	 * 受信データ取得
	 * 
	 * @return 受信データ
	 */
	public String getRecieveData() {
		return _data;
	}

	/**
	 * HTTPステータスコード
	 * 
	 * @return ステータスコード
	 */
	public int getRecieveStatus() {
		return _status;
	}

}
