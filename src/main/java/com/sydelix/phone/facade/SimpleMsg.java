package com.sydelix.phone.facade;

/**
 * A failed request: the server's code and msg, or the client's own for a failure that never reached the server.
 */
public class SimpleMsg {
    private final int errCode;
    private final String errMsg;

    public SimpleMsg(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
