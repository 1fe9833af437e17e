package com.solvara.android.simulated;

import com.solvara.android.BuildConfig;
import com.solvara.android.bluetooth.BluetoothLEManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the firmware host at BuildConfig.FIRMWARE_URL: an HTTP server on 127.0.0.1 that
 * serves the files in stubs/firmware/ (the version file and the Intel HEX image) under /fw/ by the
 * names the app asks for, and
 * points the app's firmware.url setting at itself. For tests and the start command only.
 */
public final class FirmwareServer {
    private static final File FILES = new File("stubs/firmware");
    private static HttpServer server;

    private FirmwareServer() {
    }

    /** Starts the server once and returns its base URL, which the app now reads the firmware from. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/fw/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String name = exchange.getRequestURI().getPath().substring("/fw/".length());
                    // The files are kept as firmware.<ending>; the app asks for FILENAME.<ending>.
                    File file = new File(FILES, "firmware" + name.substring(Math.min(name.length(), BuildConfig.FILENAME.length())));
                    if (name.startsWith(BuildConfig.FILENAME + ".") && !name.contains("/") && file.isFile()) {
                        byte[] body = Files.readAllBytes(file.toPath());
                        exchange.sendResponseHeaders(200, body.length);
                        exchange.getResponseBody().write(body);
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                    exchange.close();
                }
            });
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw/";
        System.setProperty(BluetoothLEManager.FIRMWARE_URL_PROPERTY, url);
        return url;
    }
}
