/*
 * Checks how a request turns its argument map into a form-encoded string and how two SDK requests
 * build their URLs, with no network involved. handleRequestArgs is tested on its own through a
 * bare GET request, while the two model requests are checked before and after their fields are
 * set.
 */
package org.dordario.im.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dordario.im.sdk.net.model.GetBilIdlRequest;
import org.dordario.im.sdk.net.model.LoginInfoRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetBaseReqTest {
    /**
     * Builds an anonymous GetReq whose URL and response are null, so only handleRequestArgs is
     * exercised with the given map.
     */
    private static NetBaseReq withArgs(final Map<String, String> args) {
        return new GetReq() {
            @Override
            public URL getUrl() {
                return null;
            }

            @Override
            public NetBaseResp getResp() {
                return null;
            }

            @Override
            public Map<String, String> getRequestArgs() {
                return args;
            }
        };
    }

    @Test
    public void handleRequestArgsJoinsPairsAndEncodesValues() {
        // LinkedHashMap keeps insertion order, which makes the joined string predictable.
        Map<String, String> args = new LinkedHashMap<>();
        args.put("cmdId", "1");
        args.put("request", "{\"uin\" : \"42\"}");
        args.put("state", "");
        // In the value, { becomes %7B, " becomes %22, a space becomes + and : becomes %3A, while
        // an empty value still yields "state=".
        assertEquals("cmdId=1&request=%7B%22uin%22+%3A+%2242%22%7D&state=", withArgs(args).handleRequestArgs());
        assertNull(withArgs(null).handleRequestArgs());
    }

    @Test
    public void getBilIdlUrlCarriesCmdIdAndTheEncodedUser() {
        GetBilIdlRequest.Req req = new GetBilIdlRequest.Req(new GetBilIdlRequest.Resp());
        // With no user set, the query holds only cmdId.
        assertEquals("http://203.0.113.10:52234/gateway/red/dispatcher?cmdId=805441569", req.getUrl().toString());
        req.setUerOpenId("10086");
        // After setUerOpenId("10086"), the encoded request pair comes before cmdId.
        assertEquals("http://203.0.113.10:52234/gateway/red/dispatcher?request=%7B%22uin%22+%3A+%2210086%22%7D&cmdId=805441569",
                req.getUrl().toString());
    }

    @Test
    public void loginInfoUrlLeavesOutEmptyArgs() {
        LoginInfoRequest.Req req = new LoginInfoRequest.Req(new LoginInfoRequest.Resp());
        assertEquals("https://api.example/oauth2/checkAppInfo", req.getUrl().toString());
        req.appId = "wx 1";
        req.scope = "";
        // The empty scope is dropped, and the space in "wx 1" becomes +.
        assertEquals("https://api.example/oauth2/checkAppInfo?appId=wx+1", req.getUrl().toString());
    }
}
