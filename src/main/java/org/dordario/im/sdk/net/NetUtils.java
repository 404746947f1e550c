/*
 * Runs a NetBaseReq synchronously over HttpURLConnection, blocking the calling thread until it is
 * done. getHttpURLConnection builds the connection from the request's getters and, for POST,
 * writes the body through addPostArgs. request then reads the status code, picks the charset from
 * the Content-Type header, reads the body line by line and hands the collected text to the
 * request's NetBaseResp. Streams and the connection are released in a finally block with the
 * null-tolerant close helper.
 */
package org.dordario.im.sdk.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetUtils {
    private static final String TAG = "NetUtils";

    /**
     * Errors are printed rather than thrown. If the URL is null, the method returns before
     * response is called; otherwise response runs, receiving an empty string when nothing could be
     * read.
     */
    public static void request(NetBaseReq request) {
        HttpURLConnection httpURLConnection = null;

        StringBuilder sb = new StringBuilder();
        InputStream in = null;
        InputStreamReader reader = null;
        try{
            httpURLConnection = getHttpURLConnection(request);
            if(httpURLConnection == null){
                Log.e(TAG, "open httpURLConnection fail!");
                return;
            }

            // getResponseCode sends the request; a non-200 status is only logged and stored in
            // code. For statuses of 400 and above getInputStream throws, so the body passed on is
            // empty.
            int responseCode = httpURLConnection.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK){
                Log.e(TAG, "request fail : code"+ responseCode);
            }
            NetBaseResp resp = request.getResp();
            resp.code = responseCode;
            // For a Content-Type of "text/html; charset=GBK" this gives GBK; without a charset
            // parameter it falls back to utf-8.
            String charsetName = getResponseCharset(httpURLConnection.getContentType());
            if(TextUtils.isEmpty(charsetName)){
                charsetName = NetBaseReq.DEFAULT_CHARSET;
            }

            String line;
            in = httpURLConnection.getInputStream();
            reader = new InputStreamReader(in,charsetName);
            BufferedReader buffer = new BufferedReader(reader);
            // readLine drops line breaks, so a body "a\nb" reaches response as "ab".
            while((line = buffer.readLine()) != null){
                sb.append(line);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }finally {
            close(in);
            close(reader);
            if(httpURLConnection!=null){
                httpURLConnection.disconnect();
            }
        }

        // Fetches resp again, which reaches the object filled above only while getResp returns the
        // same instance, as the shown Req classes do.
        request.getResp().response(sb.toString());
    }

    private static HttpURLConnection getHttpURLConnection(NetBaseReq request) throws IOException {
        URL url = request.getUrl();
        if(url == null){
            Log.e(TAG, "open URL is null !");
            return null;
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
        httpURLConnection.setConnectTimeout(request.getConnectTimeOut());
        httpURLConnection.setReadTimeout(request.getReadTimeOut());
        httpURLConnection.setDoInput(true);
        /**
         * 设置请求头部
         */
        if(!TextUtils.isEmpty(request.getAccept())){
            httpURLConnection.setRequestProperty("Accept", request.getAccept());
        }
        if(!TextUtils.isEmpty(request.getContentType())){
            httpURLConnection.setRequestProperty("Content-Type", request.getContentType());
        }

        // The method and headers are set before addPostArgs because opening the output stream
        // connects, after which they can no longer be changed.
        if(request.getMethod() == NetBaseReq.TYPE.POST){
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            /**
             * 设置请求参数
             */
            if(request instanceof PostReq){
                addPostArgs(httpURLConnection,(PostReq)request);
            }else{
                // A POST request that is not a PostReq goes out with no body.
                Log.e(TAG,"post args is null");
            }

        }else{
            httpURLConnection.setRequestMethod("GET");
        }
        return httpURLConnection;
    }

    /**
     * Writes the handleRequestArgs string as the form body in the platform default charset; the
     * values are already percent-encoded, so they are ASCII. Closing bos also closes os.
     */
    private static void addPostArgs(HttpURLConnection httpURLConnection,PostReq request) {
        OutputStream os = null;
        /**
         * 设置请求参数
         */
        BufferedOutputStream bos = null;
        try {
            os = httpURLConnection.getOutputStream();
            bos = new BufferedOutputStream(os);
            bos.write(request.handleRequestArgs().getBytes());
            /**
             * 缓冲输出
             */
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            close(bos);
            close(os);
        }
    }

    /**
     * Returns the trimmed value of the first parameter starting with charset, or "" if there is
     * none or it is empty; "application/json; charset=utf-8" gives utf-8. The match is
     * case-sensitive.
     */
    private static String getResponseCharset(String ctype) {
        String charset = "";

        if (!TextUtils.isEmpty(ctype)) {
            String[] params = ctype.split(";");
            for (String param : params) {
                param = param.trim();
                if (param.startsWith("charset")) {
                    String[] pair = param.split("=", 2);
                    if (pair.length == 2) {
                        if (!TextUtils.isEmpty(pair[1])) {
                            charset = pair[1].trim();
                        }
                    }
                    break;
                }
            }
        }

        return charset;
    }

    /**
     * Accepts null; an IOException is printed, so the caller's later cleanup steps still run.
     */
    private static void close(Closeable item) {
        if (item != null) {
            try {
                item.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
