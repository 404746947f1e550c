package org.dordario.im.sdk.net;

/**
 * GET请求: the arguments go into the URL that getUrl() builds.
 */
public abstract class GetReq extends NetBaseReq {
    @Override
    public TYPE getMethod() {
        return TYPE.GET;
    }
}
