/*
 * Tests TranslationFetcher against a local HTTP server that always returns one translation, with a
 * status the test can change. Each fetch runs the task, waits for its result, then idles the main
 * looper so the observer and any toast run. The observer records each update it receives. A 200
 * reply must give one update and be stored in the settings. A 500 reply must give none, show a
 * toast naming the status and leave the stored translation in place.
 */
package com.weldenix.android.magicviewcontroller.util;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class TranslationFetcherTest {

    @Test
    public void translationsAreFetchedWithoutParamsAndKeptOnAnErrorStatus() throws Exception {
        // A one-element array lets the handler lambda read a status that the test changes later.
        int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/translations", exchange -> {
            byte[] body = "{\"hello\": \"Zdravo\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(status[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            MagicApplicationSettings settings = MagicApplicationSettings.getInstance(app);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/translations";
            List<Object> updates = new ArrayList<>();

            // With no callback registered there are no params to add
            settings.setCallbackListener(null);
            fetch(app, url, updates);
            // Exactly one update results from the 200 reply.
            assertEquals(1, updates.size());
            // The held translations are unloaded first, so getTranslationsJson has to load what
            // the fetch stored.
            settings.unloadTranslationsJson();
            assertEquals("Zdravo", settings.getTranslationsJson().optString("hello"));

            // An error status is reported and the stored translations stay
            status[0] = 500;
            fetch(app, url, updates);
            // The count is still 1, so the failing fetch added no update.
            assertEquals(1, updates.size());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("500"));
            settings.unloadTranslationsJson();
            assertEquals("Zdravo", settings.getTranslationsJson().optString("hello"));
        } finally {
            server.stop(0);
        }
    }

    private static void fetch(Context app, String url, List<Object> updates) throws Exception {
        // The observer lambda adds each data value it receives to updates.
        TranslationFetcher fetcher = new TranslationFetcher(app, (observable, data) -> updates.add(data), url);
        fetcher.executeAsyncTask();
        // get() waits for the task's result, and then idling the main looper runs the work posted
        // there.
        fetcher.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
