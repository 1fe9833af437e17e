/*
 * Tests ImageFetcher and ImageCache against local HTTP servers that serve small PNGs made by
 * png(). A downloaded image must end up in both the memory cache and the disk cache, and must load
 * again from disk after the memory cache is emptied. A second test uses a raw socket to check that
 * the fetcher closes the connection after the download.
 */
package com.weldenix.android.magicviewcontroller.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    @Test
    public void fetchedImageIsKeptInMemoryAndOnDiskAndComesBackFromDisk() throws Exception {
        ByteArrayOutputStream png = png(Color.RED);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/red.png", exchange -> {
            // The exact body length is sent in the headers before the PNG bytes are written.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        server.start();
        // The finally block stops the server even when an assertion fails, so its thread and port
        // do not leak into other tests.
        try {
            Context context = RuntimeEnvironment.getApplication();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/red.png";

            // Not an asset, so the fetcher downloads it and stores it in both caches
            assertEquals(1, (int) new ImageFetcher(context, new View(context)).execute(url).get());
            assertNotNull(ImageCache.getInstance(context).get(url));

            // With the memory cache emptied, as in a new process, the disk copy is found and promoted
            ImageCache.getInstance(context).evictAll();
            BitmapDrawable image = (BitmapDrawable) ImageUtils.loadImageFromAssets(context, url);
            // The red pixel shows that the disk copy decodes to the image that was served.
            assertEquals(Color.RED, image.getBitmap().getPixel(1, 1));
            assertNotNull(ImageCache.getInstance(context).get(url));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadClosesItsConnection() throws Exception {
        ByteArrayOutputStream png = png(Color.BLUE);
        // Port 0 picks a free port, and a backlog of 1 is enough because only the fetcher
        // connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Context context = RuntimeEnvironment.getApplication();
            ImageFetcher fetcher = new ImageFetcher(context, new View(context));
            // execute returns at once, and accept below blocks until the fetcher connects.
            fetcher.execute("http://127.0.0.1:" + server.getLocalPort() + "/blue.png");

            try (Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Header lines are read until the empty line that ends the request headers, so the
                // response is sent only after the full request has arrived.
                while (!request.readLine().isEmpty()) {
                    // the request's headers
                }
                OutputStream response = client.getOutputStream();
                // Content-Length lets the client find the end of the body without the server
                // closing the socket. Any close seen later therefore comes from the fetcher.
                response.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size()
                        + "\r\n\r\n").getBytes());
                png.writeTo(response);
                response.flush();
                assertEquals(1, (int) fetcher.get());

                // The fetcher hangs up once it has the image; a kept connection would time out here
                client.setSoTimeout(2000);
                // read returns -1 only after the peer has closed the connection. If the connection
                // is kept open, the 2000 ms timeout throws and the test fails.
                assertEquals(-1, client.getInputStream().read());
            }
        }
    }

    /** A 4x4 PNG image of one colour. */
    private static ByteArrayOutputStream png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png;
    }
}
