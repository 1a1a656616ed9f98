/*
 * Empty subclass; all its behaviour comes from the share SDK's callback activity.
 */
package com.sydelix.phone.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
