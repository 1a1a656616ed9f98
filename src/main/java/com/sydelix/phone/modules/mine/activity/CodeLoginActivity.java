/*
 * Logs a phone number in with an SMS code, or re-verifies it when opened with isRefresh set. The
 * phone, sign and isRefresh intent extras set up the screen. The get-code label calls sendCode,
 * which starts a 60-second MyCount countdown that locks the label. The login button is enabled
 * only while the code field has text, and it calls loginIn, which rewrites the number list saved
 * as JSON under LOCAL_SAVA_NUMBERS and hands over to HomeActivity. In refresh mode the user can
 * instead go on to SetServicePwActivity with the same phone and sign.
 */
package com.sydelix.phone.modules.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CodeLoginActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mTvPhone;
    private TextView mTvGetCode;
    private EditText mEtCode;
    private Button mBtLogin;
    private TextView tv_method01;
    private Button btn_refresh;
    private LinearLayout ll_method02;
    private TextView mTvTitle;
    /**
     * Number being verified, taken from the phone extra; it is shown on screen and sent as phone
     * in both requests.
     */
    private String curPhone;
    /**
     * Used in this class only as an extra handed on to SetServicePwActivity.
     */
    private String sign;
    /**
     * True when opened to refresh an existing number; it picks the title and whether the two extra
     * sections are visible.
     */
    private boolean isRefresh=false;
    /**
     * Holds the countdown currently running, so that a repeated send, a failed send or onDestroy
     * can cancel it.
     */
    private CountDownTimer downTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_code_login);
        initView();
    }

    private void initView() {
        // If an extra is absent, curPhone and sign stay null and isRefresh falls back to false.
        curPhone = getIntent().getStringExtra("phone");
        sign = getIntent().getStringExtra("sign");
        isRefresh=getIntent().getBooleanExtra("isRefresh",false);
        tv_method01=(TextView)findViewById(R.id.tv_method01);
        ll_method02=(LinearLayout)findViewById(R.id.ll_method02);
        btn_refresh=(Button)findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(this);
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvPhone = (TextView) findViewById(R.id.tv_phone);
        mTvPhone.setText(curPhone);
        mTvGetCode = (TextView) findViewById(R.id.tv_getCode);
        mTvGetCode.setOnClickListener(this);
        mEtCode = (EditText) findViewById(R.id.et_code);
        // The watcher reads mBtLogin, which is assigned a few lines below in this same method, so
        // it is set before the user can type.
        mEtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 若验证码为空，登录按钮不可点击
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
        mBtLogin = (Button) findViewById(R.id.bt_login);
        mBtLogin.setOnClickListener(this);
        // The button starts disabled because the field starts empty and the watcher only reacts to
        // later changes.
        mBtLogin.setEnabled(false);
        if(isRefresh){
            mTvTitle.setText("刷新手机账单信息");
            tv_method01.setVisibility(View.VISIBLE);
            ll_method02.setVisibility(View.VISIBLE);
        }else {
            mTvTitle.setText("登录");
            tv_method01.setVisibility(View.GONE);
            ll_method02.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_getCode: //获取验证码
                sendCode();
                break;
            case R.id.bt_login:
                loginIn();
                break;
            case R.id.btn_refresh:
                // The refresh route passes the same phone and sign to the service-password screen.
                // It finishes this one, so going back from there skips it.
                Intent intent=new Intent(mContext,SetServicePwActivity.class);
                intent.putExtra("phone",curPhone);
                intent.putExtra("sign",sign);
                startActivity(intent);
                finish();
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * Sends phone and the typed code to the operator's dologin endpoint, then merges the returned
     * number into the saved list and opens HomeActivity. A failure only shows the server message,
     * and the loading dialog opened in onStart is closed in onFinish either way.
     */
    private void loginIn() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", curPhone);
        map.put("sms", mEtCode.getText().toString());
        // Conf.isMobileNumber picks the mobile or unicom endpoint. sendCode uses the same flag, so
        // the code is checked by the same operator that sent it.
        String url= Conf.isMobileNumber?"/operator/mobile/dologin":"/operator/unicom/dologin";
        CommonFacade.getInstance().exec(url, map,
                true, new ViewCallBack() {
                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onSuccess(Object response) throws Exception {
                        JSONObject jo_data = ((JSONObject) response).optJSONObject("data");
                        // The saved list is a PhonesEntity serialized to JSON, and the
                        // empty-string default means no number has been saved yet.
                        String phonesJsonStr = (String) SharedPreferencesUtils.getParam(mContext, "LOCAL_SAVA_NUMBERS", "");
                        String curphone = jo_data.optString("phone");
                        boolean isNewNm = true;// 是否属于新增的号码
                        PhonesEntity phonesEntity = null;
                        // The entry is built from the phone, taskId and sign in the response, not
                        // from curPhone or the sign extra. Its type is the operator that logged it
                        // in, which a re-login after a 401 takes from the number in use.
                        PhonesEntity.DataBean.ListBean entity = new PhonesEntity.DataBean.ListBean(curphone,
                                Conf.isMobileNumber ? "mobile" : "unicom", jo_data.optString("taskId"), "1",
                                "0", jo_data.optString("sign"));
                        // With a saved list, every entry whose phone equals the returned phone is
                        // removed before the new entry is added. For example, saved [A, B] and a
                        // login of B gives [A, B] with B replaced and isNewNm false, while a login
                        // of C gives [A, B, C] with isNewNm true.
                        if (!StringUtils.isEmpty(phonesJsonStr)) {
                            phonesEntity = GsonImpl.get().toObject(phonesJsonStr, PhonesEntity.class);
                            List<PhonesEntity.DataBean.ListBean> list = phonesEntity.getData().getList();
                            Iterator<PhonesEntity.DataBean.ListBean> iterator = list.iterator();
                            while (iterator.hasNext()) {
                                PhonesEntity.DataBean.ListBean bean = iterator.next();
                                if (curphone.equals(bean.getPhone())) {
                                    iterator.remove();
                                    isNewNm = false;
                                }
                            }
                            // The new entry is always appended, so a number that logs in again
                            // moves to the end of the list.
                            list.add(entity);
                            phonesEntity.getData().setList(list);
                        } else {
                            // With nothing saved, a fresh entity holding only this entry is built.
                            phonesEntity = new PhonesEntity();
                            PhonesEntity.DataBean dataBean = new PhonesEntity.DataBean();
                            List<PhonesEntity.DataBean.ListBean> listBeen = new ArrayList<>();
                            listBeen.add(entity);
                            dataBean.setList(listBeen);
                            phonesEntity.setData(dataBean);
                        }
                        // The updated list is written back before HomeActivity starts, so the next
                        // screen reads the merged list.
                        SharedPreferencesUtils.setParam(mContext, "LOCAL_SAVA_NUMBERS", GsonImpl.get().toJson(phonesEntity));
                        Intent intent = new Intent(mContext, HomeActivity.class);
                        intent.putExtra("isRefresh", true);
                        // isNewNm is true unless a saved entry already had this phone.
                        intent.putExtra("isNewNm", isNewNm);
                        startActivity(intent);
                        finish();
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
     * Asks the operator endpoint to text a code to curPhone. The countdown starts in onStart,
     * before any reply, and is undone only in onFailed; otherwise it runs its full minute.
     */
    private void sendCode() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", curPhone);
        String url = Conf.isMobileNumber ? "/operator/mobile/sendSms" : "/operator/unicom/sendSms";
        CommonFacade.getInstance().exec(url, map,
                true, new ViewCallBack() {
                    @Override
                    public void onStart() {
                        // 重新获取倒计时
                        if (downTimer != null) {
                            downTimer.cancel();
                        }
                        // 60 000 ms with 1 000 ms ticks makes onTick update the label about once a
                        // second for a minute.
                        downTimer = new MyCount(60000, 1000);
                        downTimer.start();
                        // The label stays unclickable until MyCount.onFinish or onFailed makes it
                        // clickable again.
                        mTvGetCode.setClickable(false);
                        mTvGetCode.setBackgroundResource(R.drawable.bg_littleround_darkgray);
                    }

                    @Override
                    public void onFailed(SimpleMsg simpleMsg) {
                        showToast(simpleMsg.getErrMsg());
                        // 停止倒计时，恢复获取按钮
                        if (downTimer != null) {
                            downTimer.cancel();
                            mTvGetCode.setText("重新获取");
                            mTvGetCode.setClickable(true);
                            mTvGetCode.setBackgroundResource(R.drawable.bg_littleround_blue);
                        }
                    }
                });
    }

    /** The countdown stops with the screen, which it would otherwise keep updating. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downTimer != null) {
            downTimer.cancel();
        }
    }

    //  计时器
    class MyCount extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCount(long millisInFuture, long countDownInterval) {
            // Takes the total duration and the tick interval in milliseconds; sendCode passes
            // 60000 and 1000.
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // At the end of the countdown the label reads as a retry prompt and becomes clickable
            // and blue again.
            mTvGetCode.setText("重新获取");
            mTvGetCode.setClickable(true);
            mTvGetCode.setBackgroundResource(R.drawable.bg_littleround_blue);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 42 300 ms left shows 42.
            mTvGetCode.setText("重新获取(" + millisUntilFinished / 1000 + ")");
        }
    }
}
