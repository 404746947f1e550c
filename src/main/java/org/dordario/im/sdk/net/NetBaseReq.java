/*
 * Describes one HTTP call for NetUtils.request: subclasses supply the URL, method, argument map
 * and the NetBaseResp to fill, while this base fixes the timeouts and the default Accept and
 * Content-Type headers. It also turns the argument map into a form-encoded string, which the shown
 * subclasses append to the URL and NetUtils writes as a POST body.
 */
package org.dordario.im.sdk.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HttpURLConnection访问请求封装类
 */

public abstract class NetBaseReq {
    /**
     * Milliseconds, handed to HttpURLConnection by NetUtils: 5 s to connect and 60 s to read.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 60000;
    public static final String DEFAULT_CHARSET = "utf-8";

    /**
     * Public and mutable; NetUtils skips the header when this value is null or empty.
     */
    public String accept = "text/xml,text/javascript,text/html,application/json,*/*";
    public String contentType = "application/x-www-form-urlencoded;charset=" + DEFAULT_CHARSET;
    public TYPE requestType = TYPE.GET;

    public int getConnectTimeOut() {
        return CONNECT_TIMEOUT;
    }

    public int getReadTimeOut() {
        return READ_TIMEOUT;
    }

    public String getAccept() {
        return accept;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Joins the pairs as key=value&key=value and URL-encodes only the values in UTF-8, so {"q":"a
     * b"} gives q=a+b. The order follows the map's iteration, and null is returned when the map is
     * null or encoding fails.
     */
    public String handleRequestArgs() {
        String strParam=null;
        try {
            /**
             * 获取把请求参数
             */
            Map<String, String> bodyMap = getRequestArgs();

            if (bodyMap == null) {
                return null;
            }else{
                StringBuilder data = new StringBuilder();
                /**
                 * 解析参数
                 */
                for (Map.Entry<String, String> entry : bodyMap.entrySet()) {
                    // The separator goes before every pair except the first, so there is no
                    // leading or trailing '&'.
                    if (data.length() > 0) {
                        data.append("&");
                    }
                    /**
                     * 把参数编译成UTF-8编码字符串
                     */
                    data.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), NetBaseReq.DEFAULT_CHARSET));
                }

                strParam=data.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return strParam;
    }

    /**
     * 获取访问资源的URL
     *
     * @return 访问资源的URL
     */
    public abstract URL getUrl();

    /**
     * 访问资源返回数据
     *
     * @return 数据返回概述
     */
    public abstract NetBaseResp getResp();

    /**
     * 获取请求方式
     *
     * @return 请求方式
     */
    public abstract TYPE getMethod();

    /**
     * 获取请求参数
     */
    public abstract Map<String, String> getRequestArgs();

    enum TYPE {GET, POST}
}
