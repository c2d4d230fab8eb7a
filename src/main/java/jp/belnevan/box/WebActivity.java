/*
 * Shows the page whose address comes in the intent's "url" extra in a WebView that fills the
 * activity; the activity overrides no back handling, so back finishes it and returns to the
 * caller.
 */
package jp.belnevan.box;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//--------------------------------------------------------------------
// webview_openで開くWebページ(戻るボタンでMainActivityへ戻る)
//--------------------------------------------------------------------
public final class WebActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    // Links open inside this view rather than in a browser.
    webView.setWebViewClient(new WebViewClient());
    // A missing extra hands null to loadUrl.
    webView.loadUrl(getIntent().getStringExtra("url"));
    setContentView(webView);
  }
}
