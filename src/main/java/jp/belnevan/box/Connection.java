/*
 * Runs one HTTP GET or POST per instance on an AsyncTask background thread and reports the outcome
 * to a Listner on the UI thread. A static counter tracks requests still using the network. The
 * constructor increments the counter and starts the task. doInBackground picks GET when params is
 * null and a form-encoded POST otherwise, and decrements the counter in finally whatever the
 * outcome.
 */
package jp.belnevan.box;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.concurrent.atomic.AtomicInteger;

//--------------------------------------------------------------------
//非同期なHttp(GET/POST) 接続
//--------------------------------------------------------------------
public final class Connection {

  /**
   * Shared by all instances; it is incremented on construction and decremented when the background
   * work ends, before the callback runs.
   */
  private static final AtomicInteger connection_count = new AtomicInteger();
  private Listner listner;
  public interface Listner {
    void onRecieve(final int code, final String result);
  }

  //--------------------------------------------------------------------
  // インスタンス生成せずにGetします、POSTする場合は a=b&c=d の形式で送ってください。
  //--------------------------------------------------------------------
  public static void send(final String url, final String params, final Listner listner) {
    // The instance is not kept; the running task carries the listener and the parameters itself.
    new Connection(url, params, listner);
  }

  //--------------------------------------------------------------------
  // 保留中の接続数を得ます
  //--------------------------------------------------------------------
  public static int getCount() {
    return connection_count.get();
  }

  //--------------------------------------------------------------------
  // コンストラクタ(リスナー必須、パラメータはnull可)
  //--------------------------------------------------------------------
  public Connection(final String url, final String params, final Listner listner){
    connection_count.incrementAndGet();
    this.listner = listner;
    new AsyncTask<String, Void, String>() {
      // The code starts at 600 and is replaced only by a 4xx or 5xx status, so every null result
      // without such a status reports 600.
      private int code = 600;

      @Override
      protected String doInBackground(String... _param) {
        String result = null;
        HttpClient client = new DefaultHttpClient();
        try {
          HttpResponse response;

          // _param[0] is the URL and _param[1] the POST body, in the order passed to execute().
          if (_param[1] == null) {
            HttpGet get = new HttpGet(_param[0]);
            response = client.execute(get);
          } else {
            HttpPost post = new HttpPost(_param[0]);
            StringEntity entity = new StringEntity(_param[1]);
            entity.setChunked(false);
            entity.setContentType("application/x-www-form-urlencoded");
            post.setEntity(entity);
            response = client.execute(post); // ここでinternet接続
          }

          int sts = response.getStatusLine().getStatusCode();
          // Statuses below 400, including redirects, return the body; a 404, for example, returns
          // code 404 and a null result.
          if (sts >= 400 && sts < 600) {
            code = sts;
          } else {
            // UTF-8 is used only when the response declares no charset; an empty body gives "",
            // which is still reported with code 0.
            result = EntityUtils.toString(response.getEntity(), "UTF-8");
          }
        }catch (Exception e){
          // 接続error
        }finally {
          // Each request has its own client, which is shut down here, and the counter drops even
          // when the request threw.
          client.getConnectionManager().shutdown();
          connection_count.decrementAndGet();
        }
        return result;
      }

      @Override
      protected void onPostExecute(String result) {
        // This runs on the UI thread. Code 0 carries the body; an error status comes with no body,
        // and 600 means that an exception stopped the request.
        if (result == null) listner.onRecieve(code, null);
        else listner.onRecieve(0, result);
      }

    }.execute(url, params);
  }

}
