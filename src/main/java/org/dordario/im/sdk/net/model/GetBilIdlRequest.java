/*
 * Fetches two numeric ids with a GET request. Req builds its query from a fixed command id and,
 * once set, a user id wrapped in a small JSON string, and Resp parses billId and constructor from
 * the JSON reply. Req returns the Resp passed to its constructor from getResp, so NetUtils.request
 * fills that same object and its code.
 */
package org.dordario.im.sdk.net.model;

import android.text.TextUtils;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.dordario.im.sdk.net.GetReq;
import org.dordario.im.sdk.net.NetBaseResp;

/**
 * 请求 billId 和 constructor
 */
public class GetBilIdlRequest {
    /**
     * Expects {"billId":..,"constructor":..}. On an empty body, bad JSON or a missing key the error
     * is logged and code is set to -1. Fields are assigned in order, so billId may be set while
     * constructor keeps its old value (0 by default).
     */
    public static class Resp extends NetBaseResp {
        static final String TAG = "GetBilIdlRequest.Resp";
        public long billId;
        public long constructor;

        @Override
        public void response(String value) {
            Log.i(TAG,"result: " + value);
            try {
                JSONObject jsonObject = new JSONObject(value);
                billId = jsonObject.getLong("billId");
                constructor = jsonObject.getLong("constructor");
            } catch (JSONException e) {
                e.printStackTrace();
                code = -1;
            }
        }
    }

    /**
     * argsMap is kept across calls, so an entry added once stays even if userId is later cleared.
     */
    public static class Req extends GetReq {
        private String url = "http://203.0.113.10:52234/gateway/red/dispatcher";
        private Map<String, String> argsMap;
        private NetBaseResp resp;
        private int cmdId;
        private String userId;

        public Req(NetBaseResp resp) {
            argsMap = new HashMap<>();
            // Fixed at construction; there is no setter for cmdId.
            this.cmdId = 805441569;
            this.resp = resp;
        }

        public void setUerOpenId(String userId) {
            this.userId = userId;
        }

        /**
         * Rebuilds the query on each call. On a malformed URL it returns null, which makes
         * NetUtils.request stop before calling response.
         */
        @Override
        public URL getUrl() {
            URL requestUrl = null;
            try {
                String urlArgs = handleRequestArgs();
                String urlString = url;
                if (!TextUtils.isEmpty(urlArgs)) {
                    urlString += "?" + urlArgs;
                }
                requestUrl = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return requestUrl;
        }

        @Override
        public NetBaseResp getResp() {
            return resp;
        }

        @Override
        public Map<String, String> getRequestArgs() {
            argsMap.put("cmdId", cmdId + "");
            if (!TextUtils.isEmpty(userId)) {
                // With userId 42 this gives {"uin" : "42"}, which handleRequestArgs then
                // URL-encodes as a value; userId is inserted as is.
                String request = "{\"uin\" : \"" + userId + "\"}";
                argsMap.put("request", request);
            }
            return argsMap;
        }
    }
}
