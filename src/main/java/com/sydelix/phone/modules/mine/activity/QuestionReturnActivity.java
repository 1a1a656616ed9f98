/*
 * Feedback screen. onCreate inflates the layout and makes this activity the click listener of the
 * back icon and the submit button. A submit with an empty text box only shows a toast; otherwise
 * the text is posted as "content" to /app/feedback through CommonFacade. The callback shows a
 * loading dialog at the start, thanks the user and closes the screen on success, toasts the
 * failure message, and dismisses the dialog once the call ends.
 */
package com.sydelix.phone.modules.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelix.phone.R;
import com.sydelix.phone.facade.CommonFacade;
import com.sydelix.phone.facade.SimpleMsg;
import com.sydelix.phone.facade.ViewCallBack;
import com.sydelix.phone.modules.common.activity.BaseActivity;
import com.sydelix.phone.modules.common.utils.StringUtils;

import java.util.HashMap;

/**
 * 软件名称: sydelix.phone <br>
 * 类描述: 问题反馈 <br>
 */
public class QuestionReturnActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mTvTitle;
    private EditText mEtContent;
    private Button mBtSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_question_return);
        // Must follow setContentView, since findViewById looks views up in the layout just
        // inflated and returns null before it.
        initView();
    }

    private void initView() {
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("问题反馈");
        mEtContent = (EditText) findViewById(R.id.et_content);
        mBtSubmit = (Button) findViewById(R.id.bt_submit);
        mBtSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_submit:
                // isEmpty is true only for null and "", so text made only of spaces is still sent.
                if (StringUtils.isEmpty(mEtContent.getText().toString())) {
                    showToast("请输入反馈内容");
                } else {
                    submit();
                }
                break;
        }
    }

    /**
     * 提交反馈内容
     */
    private void submit() {
        HashMap<String, String> map = new HashMap<>();
        map.put("content", mEtContent.getText().toString());
        CommonFacade.getInstance().exec("/app/feedback", map, true, new ViewCallBack() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onSuccess(Object response) throws Exception {
                showToast("感谢您的反馈");
                // Only success closes the screen; on failure the typed text stays for another try.
                finish();
            }

            @Override
            public void onFailed(SimpleMsg msg) {
                // The message is whatever the facade put in SimpleMsg, such as its network error
                // text when no server answers.
                showToast(msg.getErrMsg());
            }

            @Override
            public void onFinish() {
                // Runs after either onSuccess or onFailed, so the dialog closes in both cases.
                dismissDialog();
            }
        });
    }
}
