package org.dordario.im.sdk.net;

/**
 * 访问资源返回数据: NetUtils.request sets code to the HTTP status, then hands the body to
 * response(), or "" when nothing could be read.
 */
public abstract class NetBaseResp {
    public int code;

    public abstract void response(String value);
}
