/*
 * Sends one JSON POST to base + path with AiClient's timeouts and returns the parsed reply; any
 * IOException or JSONException reaches the caller unchanged.
 */
package com.ralnolio.qiuqian;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自己的服务器：把 JSON POST 到 base + path，读回 JSON。
 * 超时、找不到主机和其他 IOException 原样抛出，AiClient 要分辨它们。
 */
public class ServerApi {

    /** 服务器地址；默认是本机的服务器替身（stubs/AppServer.java），可用 -Dqiuqian.server=… 改。 */
    public static String base = System.getProperty("qiuqian.server", "http://localhost:8787");

    public static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setConnectTimeout(AiClient.CONNECT_TIMEOUT_MS);
            c.setReadTimeout(AiClient.READ_TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
            // For an HTTP error status getInputStream throws an IOException, so only a successful
            // body is parsed.
            InputStream is = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // read returns -1 at the end, which stops the loop; the body is buffered whole before
            // decoding, so UTF-8 characters split across reads stay intact.
            for (int n; (n = is.read(b)) > 0; ) buf.write(b, 0, n);
            is.close();
            return new JSONObject(buf.toString("UTF-8"));
        } finally {
            // Runs on every path, including when writing, reading or parsing throws.
            c.disconnect();
        }
    }
}
