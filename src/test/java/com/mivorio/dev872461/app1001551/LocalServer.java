package com.mivorio.dev872461.app1001551;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Shared test helper: an HTTP server on 127.0.0.1 and the waits for work done on other threads. */
final class LocalServer implements AutoCloseable {
    final HttpServer server;
    /** Request headers of the last request, by path. */
    final Map<String, com.sun.net.httpserver.Headers> requests = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        this(0);
    }

    /** A server on the given port of this machine, for the localhost URLs the track arrays name. */
    LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves body at path with the given content type; a null body answers 404. */
    LocalServer serve(String path, String contentType, byte[] body) {
        return serve(path, contentType, body, null);
    }

    /** As serve, but the body is only sent once gate opens. */
    LocalServer serve(String path, String contentType, byte[] body, CountDownLatch gate) {
        server.createContext(path, exchange -> {
            requests.put(path, exchange.getRequestHeaders());
            try {
                if (gate != null) {
                    gate.await();
                }
                answer(exchange, contentType, body);
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        return this;
    }

    private static void answer(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the local broadcasts whose action is one of the given ones. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** Waits for a broadcast with this action and returns the first one. */
        Intent await(String action) {
            LocalServer.await(() -> find(action) != null);
            return find(action);
        }

        Intent find(String action) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        }
    }
}
