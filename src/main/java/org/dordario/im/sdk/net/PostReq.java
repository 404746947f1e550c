package org.dordario.im.sdk.net;

/**
 * POST请求: a caller extends it, and NetUtils writes its getRequestArgs() form-encoded as the body.
 */
public abstract class PostReq extends NetBaseReq {
    @Override
    public TYPE getMethod() {
        return TYPE.POST;
    }
}
