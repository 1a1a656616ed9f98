/*
 * Takes the service password for a number and submits it to the mobile or unicom setPassword
 * endpoint, as Conf.isMobileNumber selects. The screen is opened from CodeLoginActivity's refresh
 * button with phone and sign extras. The login button checks for an empty field and then calls
 * setServicePassword. On a response with code 200, every saved entry under LOCAL_SAVA_NUMBERS with
 * this phone is marked as having a password, and HomeActivity opens.
 */
package com.sydelix.phone.modules.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.phone.R;
import com.sydelix.phone.common.Conf;
import com.sydelix.phone.common.GsonImpl;
import com.sydelix.phone.facade.CommonFacade;
import com.sydelix.phone.facade.SimpleMsg;
import com.sydelix.phone.facade.ViewCallBack;
import com.sydelix.phone.modules.common.PhonesEntity;
import com.sydelix.phone.modules.common.activity.BaseActivity;
import com.sydelix.phone.modules.common.activity.HomeActivity;
import com.sydelix.phone.modules.common.utils.SharedPreferencesUtils;
import com.sydelix.phone.modules.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SetServicePwActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mTvTitle;
    private TextView mTvPhone;
    private EditText mEtCode;
    private Button mBtLogin;
    private TextView mTvForgetPw;
    /**
     * Number taken from the phone extra; it is shown on screen, sent in the request and used to
     * find entries in the saved list.
     */
    private String curNumber;
    /**
     * Sign from the intent, sent unchanged with the password.
     */
    private String sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setservice_password);
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forgetPw:
                showSimpleAlertDialog("提示", "手机编辑短信内容：MMCZ发送至10086（联通10010），重置你的服务密码"
                        , "知道了", true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissDialog();
                            }
                        });
                break;
            case R.id.bt_login:
                // This check is what stops an empty submit, because initView never disables
                // mBtLogin, so it starts enabled before the watcher first runs.
                if (StringUtils.isEmpty(mEtCode.getText().toString())) {
                    showToast("请输入服务密码");
                } else {
                    setServicePassword();
                }
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void initView() {
        curNumber = getIntent().getStringExtra("phone");
        sign = getIntent().getStringExtra("sign");
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("开启自动刷新");
        mTvPhone = (TextView) findViewById(R.id.tv_phone);
        mTvPhone.setText(curNumber);
        mEtCode = (EditText) findViewById(R.id.et_code);
        // The watcher reads mBtLogin, which is assigned further down in initView, before any
        // typing can happen.
        mEtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 若服务密码为空，登录按钮不可点击
                if (!StringUtils.isEmpty(s.toString())) {
                    mBtLogin.setBackgroundResource(R.drawable.bg_selecter_littleround_blue_darkblue);
                    mBtLogin.setEnabled(true);
                } else {
                    mBtLogin.setBackgroundResource(R.drawable.bg_littleround_darkgray);
                    mBtLogin.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mTvForgetPw = (TextView) findViewById(R.id.tv_forgetPw);
        mTvForgetPw.setOnClickListener(this);
        mBtLogin = (Button) findViewById(R.id.bt_login);
        mBtLogin.setOnClickListener(this);
    }

    private void setServicePassword() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", curNumber);
        map.put("sign", sign);
        // The password is sent as typed, with no trimming.
        map.put("password", mEtCode.getText().toString());
        String url = Conf.isMobileNumber ? "/operator/mobile/setPassword" : "/operator/unicom/setPassword";
        CommonFacade.getInstance().exec(url, map,
                true, new ViewCallBack() {
                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onSuccess(Object response) throws Exception {
                        JSONObject json = (JSONObject) response;
                        // Only code 200 changes anything; any other code in a success response
                        // leaves the screen as it is, with the dialog closed by onFinish.
                        int code = json.optInt("code");
                        if (code == 200) {
                            String phonesJsonStr = (String) SharedPreferencesUtils.getParam(mContext, "LOCAL_SAVA_NUMBERS", "");
                            // An empty saved list gives a toast instead of navigating, since there
                            // is no entry to mark.
                            if (!StringUtils.isEmpty(phonesJsonStr)) {
                                PhonesEntity phonesEntity = GsonImpl.get().toObject(phonesJsonStr, PhonesEntity.class);
                                List<PhonesEntity.DataBean.ListBean> list = phonesEntity.getData().getList();
                                Iterator<PhonesEntity.DataBean.ListBean> iterator = list.iterator();
                                // Every entry with this phone is marked, not just the first; the
                                // list order stays as it is.
                                while (iterator.hasNext()) {
                                    PhonesEntity.DataBean.ListBean bean = iterator.next();
                                    if (curNumber.equals(bean.getPhone())) {
                                        bean.setHasPassword("1");
                                    }
                                }
                                phonesEntity.getData().setList(list);
                                // The list is saved before HomeActivity starts, so the home screen
                                // sees the updated password flag.
                                SharedPreferencesUtils.setParam(mContext, "LOCAL_SAVA_NUMBERS", GsonImpl.get().toJson(phonesEntity));
                                Intent intent = new Intent(mContext, HomeActivity.class);
                                intent.putExtra("isRefresh", true);
                                // isNewNm is always true on this path, whether or not the number
                                // was already in the list.
                                intent.putExtra("isNewNm", true);
                                startActivity(intent);
                                finish();
                            } else {
                                showToast("系统异常");
                            }
                        }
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
}
