/*
 * Takes a phone number typed by the user, checks it locally, asks the server which carrier it
 * belongs to, and passes it on to CodeLoginActivity. A tap on the login button runs the local
 * checks in onClick. checkType then sends the request and stores the returned carrier type in
 * Conf, and for the two supported types it calls skipToCodeLogin.
 */
package com.sydelix.phone.modules.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.phone.R;
import com.sydelix.phone.common.Conf;
import com.sydelix.phone.facade.CommonFacade;
import com.sydelix.phone.facade.SimpleMsg;
import com.sydelix.phone.facade.ViewCallBack;
import com.sydelix.phone.modules.common.activity.BaseActivity;
import com.sydelix.phone.modules.common.utils.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 软件名称: sydelix.phone <br>
 * 类描述: 添加手机号  <br>
 */
public class AddNumberActivity extends BaseActivity implements View.OnClickListener {


    private ImageView mIvBack;
    private TextView mTvTitle;
    private EditText mEtInputNumber;
    private Button mBtLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_app_addnumber);
        initView();
    }

    private void initView() {
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("添加手机号");
        mEtInputNumber = (EditText) findViewById(R.id.et_inputNumber);
        mBtLogin = (Button) findViewById(R.id.bt_login);
        mBtLogin.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_login:
                // Empty input is rejected first; the number goes to the server only when
                // StringUtils.checkPhoneNumber returns false, since a true result shows the
                // wrong-number toast.
                if (StringUtils.isEmpty(mEtInputNumber.getText().toString())) {
                    showToast("请输入手机号");
                } else if (StringUtils.checkPhoneNumber(mEtInputNumber.getText().toString())) {
                    showToast("请输入正确的手机号");
                } else {
                    checkType();
                }
                break;
        }
    }

    /**
     * 验证是哪个运营商的号码
     */
    private void checkType() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("phone", mEtInputNumber.getText().toString());
        // onStart shows the loading dialog and onFinish dismisses it; onFailed shows the server's
        // error message as a toast.
        CommonFacade.getInstance().exec("/operator/check", map, true, new ViewCallBack() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onSuccess(Object result) throws Exception {
                // The result is cast to JSONObject and the carrier type is read from data.type;
                // optString yields an empty string when the key is absent.
                JSONObject jsonObject = (JSONObject) result;
                String type = jsonObject.optJSONObject("data").optString("type");
                // Conf.type is written before the branch, so it holds the returned type even when
                // the number is turned away as unsupported.
                Conf.type = type;
                // Only "mobile" and "unicom" lead to the login screen. Conf.isMobileNumber tells the
                // two apart for later screens.
                if ("mobile".equals(type)) {
                    Conf.isMobileNumber = true;
                } else if ("unicom".equals(type)) {
                    Conf.isMobileNumber = false;
                } else {//非移动，联通
                    // Any other type, an empty one included, ends here with a toast and no
                    // navigation.
                    showToast("暂不支持添加电信号码");
                    return;
                }

                skipToCodeLogin();
            }

            @Override
            public void onFailed(SimpleMsg simpleMsg) {
                showToast(simpleMsg.getErrMsg());
            }

            @Override
            public void onFinish() {
                dismissDialog();
            }
        });
    }


    /**
     * 跳转到登录界面，并带上输入的手机号
     */
    private void skipToCodeLogin() {
        // The typed number travels under the "phone" extra, and finish removes this screen so
        // going back from the login screen does not return here.
        Intent intent = new Intent(mContext, CodeLoginActivity.class);
        intent.putExtra("phone", mEtInputNumber.getText().toString());
        startActivity(intent);
        finish();
    }
}
