/*
 * Records the order in which CommonFacade fires a ViewCallBack's methods and checks four cases: a
 * success, a reply with an error code, an onSuccess that throws, and a stopped server.
 */
package com.sydelix.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sydelix.phone.common.Conf;
import com.sydelix.phone.facade.CommonFacade;
import com.sydelix.phone.facade.SimpleMsg;
import com.sydelix.phone.facade.ViewCallBack;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

/** What CommonFacade hands a screen for a success, an error code, a failed handler and no server. */
public class CommonFacadeTest extends AppCase {

    /**
     * Calls /operator/check for the phone and returns the callbacks as one string, for example
     * "start success mobile finish".
     */
    private String call(String phone, final boolean throwOnSuccess) throws Exception {
        // A builder rather than a String, because the anonymous callback can only use effectively
        // final locals and appends to this one.
        final StringBuilder calls = new StringBuilder();
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        CommonFacade.getInstance().exec("/operator/check", params, true, new ViewCallBack() {
            @Override
            public void onStart() {
                calls.append("start ");
            }

            @Override
            public void onSuccess(Object response) throws Exception {
                calls.append("success ").append(((JSONObject) response).getJSONObject("data").getString("type")).append(' ');
                if (throwOnSuccess) {
                    throw new Exception("handler failed");
                }
            }

            @Override
            public void onFailed(SimpleMsg msg) {
                calls.append("failed ").append(msg.getErrCode()).append(' ').append(msg.getErrMsg()).append(' ');
            }

            @Override
            public void onFinish() {
                calls.append("finish");
            }
        });
        // Callbacks are posted to the main looper, which Robolectric runs only when idled. Up to
        // 500 rounds of 10 ms give the call about 5 seconds, after which the partial string fails
        // the equality check.
        for (int i = 0; i < 500 && !calls.toString().endsWith("finish"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls.toString();
    }

    @Test
    public void callbacksFollowTheReply() throws Exception {
        assertEquals("start success mobile finish", call("13812345678", false));
        assertEquals("start failed 400 请输入正确的手机号 finish", call("123", false));
        // A throwing onSuccess is turned into onFailed with code -2 after the success entry, and
        // onFinish still runs.
        assertEquals("start success unicom failed -2 数据异常 finish", call("13012345678", true));
        // With no server listening, the next call fails with code -1.
        server.stop();
        assertEquals("start failed -1 网络异常，请稍后重试 finish", call("13812345678", false));
    }
}
