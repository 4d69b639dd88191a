/*
 * Stand-in for the licence server at LicenseManager.BLACKLIST_URL, which can't be had here. It
 * always refuses: every answer is {"blocked_devices": [the device id it was given]}. install()
 * routes https requests for that host to it, without touching the URL; other hosts get an
 * IOException, as there is no network here.
 */
package com.lorvidex.stubs;

import com.lorvidex.notifier.LicenseManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class BlacklistServer extends URLStreamHandler {
    private static volatile String blockedDeviceId;
    private static boolean installed;

    public static synchronized void install(String deviceId) {
        blockedDeviceId = deviceId;
        if (!installed) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new BlacklistServer() : null);
            installed = true;
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!url.getHost().equals(new URL(LicenseManager.BLACKLIST_URL).getHost())) {
            throw new IOException("No network here: " + url);
        }
        return new HttpURLConnection(url) {
            @Override
            public void connect() {
                connected = true;
            }

            @Override
            public int getResponseCode() {
                return HTTP_OK;
            }

            @Override
            public InputStream getInputStream() {
                String body = new JSONObject(Map.of("blocked_devices", new JSONArray().put(blockedDeviceId))).toString();
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
