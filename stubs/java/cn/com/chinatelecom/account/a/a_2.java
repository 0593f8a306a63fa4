package cn.com.chinatelecom.account.a;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.m4399.operate.support.network.ApiRequest;

/**
 * Stand-in for the telecom account SDK's HTTP helper (cn.com.chinatelecom.account.a, obfuscated
 * class "a"): a posts the body to the address (moved to the stand-in server by the library's
 * host setting, ApiRequest.resolveUrl) and gives the answer's text, "" when there is none.
 */
public class a_2 {
    public static String a(Context context, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ApiRequest.resolveUrl(url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
