package com.sydelix.phone.facade;

/**
 * What a screen does around one request to the app's server. Every method runs on the main thread.
 */
public abstract class ViewCallBack {
    /** Before the request is sent. */
    public void onStart() {
    }

    /** The server answered code 200; response is the whole reply, a JSONObject. */
    public void onSuccess(Object response) throws Exception {
    }

    /** The server answered another code, or the request failed before or after it. */
    public void onFailed(SimpleMsg simpleMsg) {
    }

    /** After onSuccess or onFailed. */
    public void onFinish() {
    }
}
