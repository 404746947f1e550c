/*
 * Runs each SDK request through NetUtils.request against a separate JVM that serves canned
 * answers. That JVM is started once before the tests and destroyed after them. Each test builds a
 * Resp, wraps it in a Req, sends it, and then reads the fields that the request filled into that
 * same Resp. The stub must be listening before any request is sent, which is why startStub blocks
 * until the stub's first output line arrives.
 */
package org.dordario.im.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.dordario.im.sdk.net.model.GetBilIdlRequest;
import org.dordario.im.sdk.net.model.LoginInfoRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each request of the SDK through NetUtils.request, against the stand-in in stubs/ that the proxy
 * settings in the pom point the code's fixed addresses at.
 */
@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    /**
     * Shared by all tests in the class and also used by Example through startStub.
     */
    private static Process stub;

    /** Starts stubs/ApiStub.java on the proxy port and waits until it listens. */
    static Process startStub() throws IOException {
        // java.home makes the same JDK launch the single-file source, and the port comes from the
        // http.proxyPort system property.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiStub.java",
                System.getProperty("http.proxyPort")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The stub prints this line only after its server socket is bound, so returning earlier
        // would let requests race the startup.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return process;
    }

    @BeforeClass
    public static void start() throws IOException {
        stub = startStub();
    }

    @AfterClass
    public static void stop() {
        stub.destroy();
    }

    @Test
    public void checkAppInfoFillsDataForAKnownApp() {
        LoginInfoRequest.Resp resp = new LoginInfoRequest.Resp();
        LoginInfoRequest.Req req = new LoginInfoRequest.Req(resp);
        req.appId = "wx_demo_01";
        req.scope = "snsapi_userinfo";
        req.state = "s1";
        NetUtils.request(req);
        // code holds the HTTP status that NetUtils.request recorded.
        assertEquals(200, resp.code);
        assertEquals("微聊助手", resp.data.appName);
        assertEquals("wx_demo_01", resp.data.appId);
        assertEquals("https://api.example/icons/wx_demo_01.png", resp.data.appIconUrl);
    }

    @Test
    public void checkAppInfoGivesMinusOneForAnUnknownApp() {
        LoginInfoRequest.Resp resp = new LoginInfoRequest.Resp();
        LoginInfoRequest.Req req = new LoginInfoRequest.Req(resp);
        req.appId = "no_such_app";
        NetUtils.request(req);
        // The test expects -1 for an app the stub does not know; data stays non-null but has no
        // appName.
        assertEquals(-1, resp.code);
        assertNull(resp.data.appName);
    }

    @Test
    public void getBillIdOpensABillForTheUser() {
        GetBilIdlRequest.Resp resp = new GetBilIdlRequest.Resp();
        GetBilIdlRequest.Req req = new GetBilIdlRequest.Req(resp);
        req.setUerOpenId("10086");
        NetUtils.request(req);
        assertEquals(200, resp.code);
        // The stub's bill counter starts at 1, and constructor echoes the numeric uin.
        assertTrue(resp.billId > 0);
        assertEquals(10086, resp.constructor);
    }

    /** The caller's part: its own POST request, with cmdId and request in the body. */
    static class BillPostReq extends PostReq {
        /**
         * Kept so the test can read the filled-in results from the object it passed in.
         */
        private final NetBaseResp resp;

        BillPostReq(NetBaseResp resp) {
            this.resp = resp;
        }

        @Override
        public URL getUrl() {
            try {
                return new URL("http://203.0.113.10:52234/gateway/red/dispatcher");
            } catch (MalformedURLException e) {
                // Wraps the checked exception, since getUrl cannot throw it.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public NetBaseResp getResp() {
            return resp;
        }

        @Override
        public Map<String, String> getRequestArgs() {
            // HashMap order is unspecified, and the stub looks pairs up by key, so order does not
            // matter.
            Map<String, String> args = new HashMap<>();
            args.put("cmdId", "805441569");
            args.put("request", "{\"uin\" : \"2024\"}");
            return args;
        }
    }

    @Test
    public void postReqSendsItsArgsAsTheBody() {
        GetBilIdlRequest.Resp resp = new GetBilIdlRequest.Resp();
        // GetBilIdlRequest.Resp parses the bill answer even though the request is a caller-defined
        // POST.
        NetUtils.request(new BillPostReq(resp));
        assertEquals(200, resp.code);
        assertTrue(resp.billId > 0);
        assertEquals(2024, resp.constructor);
    }
}
