package jp.belnevan.box;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the app's launch, waiting on the main looper, and a local server. */
final class TestSupport {
  static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

  /** MainActivity started by the launcher through onResume, with the engine's calls cleared. */
  static ActivityController<MainActivity> launch() {
    Engine.clear();
    return Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, for work done on other threads. */
  static void until(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      idle();
      Thread.sleep(5);
    }
  }

  /** The views of a type in a view tree, in order. */
  static <T> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
    }
    return found;
  }

  /** Every text shown in a view tree, buttons included. */
  static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    for (TextView text : views(view, TextView.class)) texts.add(text.getText().toString());
    return texts;
  }

  /** A port on 127.0.0.1 where nothing listens. */
  static int closedPort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** A text of three-byte characters that spans several 1024-byte reads. */
  static final String KANA = "\u3042".repeat(1000);

  /**
   * A server on 127.0.0.1: /missing answers 404, /kana 200 with KANA, any other path 200 with
   * "hello". Each request is kept as "METHOD path body content-type".
   */
  static final class Server implements AutoCloseable {
    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    Server() throws IOException {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
          in.transferTo(body);
        }
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body
            + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] hello = (exchange.getRequestURI().getPath().equals("/kana") ? KANA : "hello").getBytes(StandardCharsets.UTF_8);
        boolean missing = exchange.getRequestURI().getPath().equals("/missing");
        exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : hello.length);
        try (OutputStream out = exchange.getResponseBody()) {
          if (!missing) out.write(hello);
        }
      });
      server.start();
    }

    String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
      server.stop(0);
    }
  }
}
