package org.dordario.im.sdk.net;

import java.io.IOException;

import org.dordario.im.sdk.net.model.GetBilIdlRequest;
import org.dordario.im.sdk.net.model.LoginInfoRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A caller of the SDK: checks an app's info, then gets a bill id for a user, against the stand-in
 * in stubs/. Run by the README's command, which `mvn test` leaves out; -DappId=... and -Duin=...
 * pick other values.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws IOException {
        Process stub = NetUtilsTest.startStub();
        try {
            LoginInfoRequest.Resp info = new LoginInfoRequest.Resp();
            LoginInfoRequest.Req infoReq = new LoginInfoRequest.Req(info);
            infoReq.appId = System.getProperty("appId", "wx_demo_01");
            NetUtils.request(infoReq);
            System.out.println("code: " + info.code + ", appName: " + info.data.appName + ", appId: "
                    + info.data.appId + ", appIconUrl: " + info.data.appIconUrl);

            GetBilIdlRequest.Resp bill = new GetBilIdlRequest.Resp();
            GetBilIdlRequest.Req billReq = new GetBilIdlRequest.Req(bill);
            billReq.setUerOpenId(System.getProperty("uin", "10086"));
            NetUtils.request(billReq);
            System.out.println("billId: " + bill.billId + ", constructor: " + bill.constructor);
        } finally {
            stub.destroy();
        }
    }
}
