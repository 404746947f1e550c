/*
 * Queries app details with a GET request. Req sends appId, scope and state as query parameters and
 * leaves out any that are empty. Resp reads appName, appId and appIconUrl from the data object of
 * the JSON reply into its Data holder, and an empty body or failed parse sets code to -1.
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

public class LoginInfoRequest {
    /**
     * data is created up front, so callers can read it after a failed call; fields that were never
     * parsed stay null.
     */
    public static class Resp extends NetBaseResp {
        static final String TAG = "LoginInfoRequest.Resp";
        public Data data = new Data();

        @Override
        public void response(String value) {
            Log.i(TAG,"result: " + value);
            if(TextUtils.isEmpty(value)){
                /**
                 * 解析返回的数据为空，则接口访问失败
                 */
                code=-1;
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(value);
                // A missing or non-object data key throws here, so no field of data is touched and
                // code becomes -1.
                JSONObject jsonData=jsonObject.getJSONObject("data");

                // getString throws on a missing key. Fields before it keep their values, later
                // ones stay null, and code is set to -1.
                data.appName = jsonData.getString("appName");
                data.appId = jsonData.getString("appId");
                data.appIconUrl = jsonData.getString("appIconUrl");
            } catch (JSONException e) {
                e.printStackTrace();
                code=-1;
            }
        }

        /**
         * Inner rather than static, so each Data belongs to the Resp that created it.
         */
        public class Data {
            public String appName;
            public String appId;
            public String appIconUrl;
        }
    }

    /**
     * appId, scope and state are set directly on the object before the request runs. argsMap is
     * reused, so a value put once stays in the map after its field is cleared.
     */
    public static class Req extends GetReq {
        private String url = "https://api.example/oauth2/checkAppInfo";
        private Map<String, String> argsMap;
        private NetBaseResp resp;

        public String appId;
        public String scope;
        public String state;



        public Req(NetBaseResp resp){
            argsMap = new HashMap<>();
            this.resp = resp;
        }

        @Override
        public URL getUrl(){
            URL requestUrl = null;
            try {
                String urlArgs = handleRequestArgs();
                String urlString = url;
                if(!TextUtils.isEmpty(urlArgs)) {
                    urlString += "?" + urlArgs;
                }
                requestUrl = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return requestUrl;
        }

        @Override
        public NetBaseResp getResp(){
            return resp;
        }

        /**
         * With appId a1 and scope "x y" the query becomes appId=a1&scope=x+y, in HashMap order.
         * With no field set, handleRequestArgs returns "" and getUrl sends the bare URL.
         */
        @Override
        public Map<String, String> getRequestArgs(){
            if(!TextUtils.isEmpty(appId)) {
                argsMap.put("appId", appId);
            }

            if(!TextUtils.isEmpty(scope)) {
                argsMap.put("scope", scope);
            }

            if(!TextUtils.isEmpty(state)) {
                argsMap.put("state", state);
            }

            return argsMap;
        }
    }
}
