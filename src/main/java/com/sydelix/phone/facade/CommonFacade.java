/*
 * Runs each server request on its own daemon thread and brings the outcome back to the main thread
 * through one shared Handler. exec first calls onStart, then starts a thread that builds the
 * address from Conf.baseUrl, sends the form and parses the whole reply as a JSONObject. The thread
 * then posts deliver, which picks onSuccess or onFailed by the reply's code and calls onFinish
 * after either of them. The singleton keeps no per-request state; each call carries its own url,
 * params and callback.
 */
package com.sydelix.phone.facade;

import android.os.Handler;
import android.os.Looper;

import com.sydelix.phone.common.Conf;
import com.sydelix.phone.modules.common.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the screens' requests to the app's server off the main thread and hands the replies
 * {code, msg, data} back on the main thread.
 */
public class CommonFacade {
    /** The client's own code for a request that got no readable reply. */
    public static final int ERR_NETWORK = -1;
    /** The client's own code for a reply that the screen failed to handle. */
    public static final int ERR_DATA = -2;
    private static final CommonFacade INSTANCE = new CommonFacade();
    /**
     * Bound to the main Looper, so whatever thread posts to it, the posted Runnable runs on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static CommonFacade getInstance() {
        return INSTANCE;
    }

    /**
     * @param isPost true sends the params as a POST form, false as a GET query
     */
    public void exec(final String url, final HashMap<String, String> params, final boolean isPost, final ViewCallBack callBack) {
        // Called on the main thread, onStart runs before the worker starts; otherwise it is posted
        // first, ahead of deliver in the same queue.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null when anything fails: no connection, a timeout, an HTTP error status
                // or a body that is not a JSON object; deliver turns null into ERR_NETWORK.
                JSONObject reply = null;
                try {
                    reply = new JSONObject(request(url, params, isPost));
                } catch (Exception e) {
                    LogUtil.log_error(url, e);
                }
                final JSONObject response = reply;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(response, callBack);
                    }
                });
            }
        });
        // A daemon thread does not keep the process alive while a request is pending.
        thread.setDaemon(true);
        thread.start();
    }

    private void deliver(JSONObject response, ViewCallBack callBack) {
        if (response == null) {
            callBack.onFailed(new SimpleMsg(ERR_NETWORK, "网络异常，请稍后重试"));
        } else if (response.optInt("code", ERR_NETWORK) == 200) {
            try {
                // An exception thrown here becomes ERR_DATA, so onFailed can follow an onSuccess
                // that had already run part way.
                callBack.onSuccess(response);
            } catch (Exception e) {
                LogUtil.log_error("onSuccess", e);
                callBack.onFailed(new SimpleMsg(ERR_DATA, "数据异常"));
            }
        } else {
            callBack.onFailed(new SimpleMsg(response.optInt("code", ERR_NETWORK), response.optString("msg")));
        }
        callBack.onFinish();
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Encodes each pair as UTF-8 form text; {phone:"a b", month:null} gives "phone=a+b&month=", in
     * HashMap order, which is not fixed.
     */
    private String request(String url, HashMap<String, String> params, boolean isPost) throws Exception {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        // GET puts the form after "?" only when it is non-empty; POST sends it as the body. For
        // example, GET "/operator/check" with phone=1 gives baseUrl + "/operator/check?phone=1".
        String address = Conf.baseUrl + url + (isPost || form.length() == 0 ? "" : "?" + form);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (isPost) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // For an error status, getInputStream throws, so such replies never reach deliver with
            // their code.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded once, after all of it is read, so a multi-byte character split
            // across two reads is still decoded correctly.
            return body.toString("UTF-8");
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}
