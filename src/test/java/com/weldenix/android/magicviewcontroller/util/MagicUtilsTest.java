/*
 * Checks that MagicUtils.downloadFromUrlIfNeeded saves the file to the app's internal storage when
 * the only external files directory is unmounted. A local HTTP server on a free port serves five
 * bytes, and a wrapped context reports that volume as null.
 */
package com.weldenix.android.magicviewcontroller.util;

import android.content.Context;
import android.content.ContextWrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MagicUtilsTest {

    @Test
    public void downloadFallsBackToInternalStorageWhenAnExternalVolumeIsUnmounted() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/map.dat", exchange -> {
            // Status 200 with a fixed length of 5, the length of 'hello'.
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write("hello".getBytes("UTF-8"));
            }
        });
        server.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // An unmounted volume shows as a null entry
            Context context = new ContextWrapper(app) {
                @Override
                public File[] getExternalFilesDirs(String type) {
                    return new File[] {null};
                }
            };
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/map.dat";

            // The expected result of 5 matches the body length. The file must be 'map.dat' in
            // internal storage, as found through getFileStreamPath.
            assertEquals(5, MagicUtils.downloadFromUrlIfNeeded(context, url, true));
            assertEquals("hello", new String(Files.readAllBytes(app.getFileStreamPath("map.dat").toPath()), "UTF-8"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }
}
