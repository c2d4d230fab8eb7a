package jp.belnevan.box;

import static jp.belnevan.box.TestSupport.closedPort;
import static jp.belnevan.box.TestSupport.idle;
import static jp.belnevan.box.TestSupport.launch;
import static jp.belnevan.box.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** HTTP for the engine, Connection and HttpRequest, against 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
  private TestSupport.Server server;
  /**
   * Read by until() while the listener adds to it; the synchronized wrapper guards each add and
   * read.
   */
  private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
  /**
   * Each call becomes "code result count"; for example "0 hello 0" is code 0, body "hello" and a
   * Connection count of 0 at that moment.
   */
  private final Connection.Listner listener = (code, result) -> heard.add(code + " " + result + " " + Connection.getCount());

  @Before
  public void startServer() throws Exception {
    server = new TestSupport.Server();
  }

  @After
  public void stopServer() {
    server.close();
  }

  /**
   * Waits up to 10 seconds for the next recorded request and gives null if none came.
   */
  private String request() throws InterruptedException {
    return server.requests.poll(10, TimeUnit.SECONDS);
  }

  @Test
  public void engineHttpRequestAndReq() throws Exception {
    MainActivity a = launch().get();
    assertEquals("hello", a.http_request(server.url("/ok")));
    // A GET has an empty body, which leaves two spaces, and no Content-Type, which prints as null.
    assertEquals("GET /ok  null", request());
    // Characters that straddle the 1024-byte reads arrive whole.
    assertEquals(TestSupport.KANA, a.http_request(server.url("/kana")));
    request();
    // A refused connection makes http_request return null instead of throwing.
    assertNull(a.http_request("http://127.0.0.1:" + closedPort() + "/"));
    // http_req sends a POST whose body is the given string, with a form-urlencoded content type.
    a.http_req(server.url("/score"), "s=10", 0, 0);
    assertEquals("POST /score s=10 application/x-www-form-urlencoded", request());
  }

  @Test
  public void connectionGetAndPost() throws Exception {
    Connection.send(server.url("/get"), null, listener);
    until(() -> heard.size() == 1);
    assertEquals("GET /get  null", request());
    Connection.send(server.url("/post"), "a=1&b=2", listener);
    until(() -> heard.size() == 2);
    assertEquals("POST /post a=1&b=2 application/x-www-form-urlencoded", request());
    assertEquals(List.of("0 hello 0", "0 hello 0"), heard);
  }

  @Test
  public void connectionErrorsAreHeardOnce() throws Exception {
    Connection.send(server.url("/missing"), null, listener);
    until(() -> heard.size() == 1);
    Connection.send("http://127.0.0.1:" + closedPort() + "/", null, listener);
    until(() -> heard.size() == 2);
    // An error status is heard once, and a failed connection as 600.
    assertEquals(List.of("404 null 0", "600 null 0"), heard);
  }

  /**
   * Polls until the request reports its received state, running the main looper meanwhile, and
   * hands the request back for chaining.
   */
  private static HttpRequest received(HttpRequest request) throws InterruptedException {
    until(() -> request.getState() == HttpRequest.StateRecieved);
    return request;
  }

  @Test
  public void httpRequestGetAndPost() throws Exception {
    HttpRequest get = new HttpRequest();
    get.send(server.url("/get"), null);
    // send() returns at once, with the state already set to processing.
    assertEquals(HttpRequest.StateProcessing, get.getState());
    assertEquals("hello", received(get).getRecieveData());
    assertEquals(200, get.getRecieveStatus());
    HttpRequest post = new HttpRequest();
    post.send(server.url("/post"), "a=1");
    assertEquals("hello", received(post).getRecieveData());
    assertEquals("GET /get  null", request());
    assertEquals("POST /post a=1 application/x-www-form-urlencoded", request());
    // A reset made once the answer is seen holds.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    get.send(server.url("/get"), null);
    received(get).resetState();
    idle();
    assertEquals(HttpRequest.StateIdle, get.getState());
  }

  @Test
  public void httpRequestErrorsKeepTheStatus() throws Exception {
    HttpRequest missing = new HttpRequest();
    missing.send(server.url("/missing"), null);
    // A 404 keeps its status but leaves the data as an empty string, not null.
    assertEquals(404, received(missing).getRecieveStatus());
    assertEquals("", missing.getRecieveData());
    HttpRequest refused = new HttpRequest();
    refused.send("http://127.0.0.1:" + closedPort() + "/", null);
    // A refused connection leaves the status at 0 and the data empty.
    assertEquals(0, received(refused).getRecieveStatus());
    assertEquals("", refused.getRecieveData());
  }
}
