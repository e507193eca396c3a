/*
 * Fetches a URL with a plain GET and collects the whole response in memory; the method is static
 * and keeps no state.
 */
package com.lanrivia.so.yunso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpRequest {

    // Returns the body of a GET of url read as UTF-8, or "" when the request fails
    public static String sendGet(String url) {
        try {
            InputStream in = new URL(url).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // A read returns -1 only at end of stream and may fill fewer than 1024 bytes, so only
            // the first n are copied.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
