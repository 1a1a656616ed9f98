/*
 * Lists the phone numbers saved as JSON under the LOCAL_SAVA_NUMBERS preference, one inflated row
 * each, and lets the user add, pick or delete them. onResume calls changeView, which rebuilds
 * every row from the stored string. A tap calls setClickNmIsCur to make that number current. A
 * long press asks to delete the number, rewrites the preference and rebuilds the rows. Entries
 * carry isCurNumber "1" for the current number and "0" otherwise. A tap, and the deletion of the
 * current number, each post the string "1" on EventBus.
 */
package com.sydelix.phone.modules.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.phone.R;
import com.sydelix.phone.common.GsonImpl;
import com.sydelix.phone.modules.common.PhonesEntity;
import com.sydelix.phone.modules.common.activity.BaseActivity;
import com.sydelix.phone.modules.common.activity.HomeActivity;
import com.sydelix.phone.modules.common.utils.SharedPreferencesUtils;
import com.sydelix.phone.modules.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 软件名称: sydelix.phone <br>
 * 类描述: 已添加的手机号码列表<br>
 */
public class AddedNumberActivity extends BaseActivity implements View.OnClickListener {


    private ImageView mIvBack;
    private TextView mTvTitle;
    private TextView mTvName;
    private ImageView iv_nodata;
    private TextView tv_attention;
    private LinearLayout mLlNumbers;
    private LayoutInflater layoutInflater;
    /**
     * Entries parsed from the preference by the latest changeView; the delete handler edits this
     * list in place before saving it back.
     */
    private List<PhonesEntity.DataBean.ListBean> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_added_number);
        initView();
    }

    private void initView() {
        layoutInflater = LayoutInflater.from(mContext);
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("已添加的手机号");
        mTvName = (TextView) findViewById(R.id.tv_name);
        tv_attention = (TextView) findViewById(R.id.tv_attention);
        tv_attention.setText("添加");
        tv_attention.setVisibility(View.VISIBLE);
        tv_attention.setOnClickListener(this);
        mLlNumbers = (LinearLayout) findViewById(R.id.ll_numbers);

        iv_nodata = (ImageView) findViewById(R.id.iv_nodata);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume makes numbers saved by AddNumberActivity appear when the user
        // comes back here.
        changeView();
    }

    public void changeView(){
        // Both are emptied first so a repeated call, as after a delete, does not leave old entries
        // or duplicate rows.
        list.clear();
        mLlNumbers.removeAllViews();
        // An empty string, the default, means no numbers are stored and leads to the no-data image
        // below.
        String phonesJsonStr = (String) SharedPreferencesUtils.getParam(mContext, "LOCAL_SAVA_NUMBERS", "");
        if (!StringUtils.isEmpty(phonesJsonStr)) {
            iv_nodata.setVisibility(View.GONE);
            mTvName.setVisibility(View.VISIBLE);
            PhonesEntity phonesEntity = GsonImpl.get().toObject(phonesJsonStr, PhonesEntity.class);
            list = phonesEntity.getData().getList();
            // A stored string whose list is empty only shows a toast; the no-data image stays
            // hidden and no rows are added.
            if (!StringUtils.isEmptyList(list)) {
                mTvName.setText("共添加" + list.size() +"个手机号");
                for (int i = 0; i < list.size(); i++) {
                    // Inflating with attachToRoot false gives the row layout params from
                    // mLlNumbers without adding it; addView at the end of the loop attaches it.
                    View childView = layoutInflater.inflate(R.layout.item_phone_number,
                            mLlNumbers, false);
                    ((TextView) childView.findViewById(R.id.tv_number)).setText(list.get(i).getPhone());
                    // The number is stored as the row's tag so both listeners read it from the
                    // view instead of capturing the loop index.
                    childView.setTag(list.get(i).getPhone());
                    childView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String number = (String) v.getTag();
                            setClickNmIsCur(number);
                        }
                    });
                    childView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Kept because the dialog's own onClick receives the button view, not
                            // this row.
                            final View item = v;
                            showSimpleAlertDialog("提示", "确定删除该号码吗？", "确定", "取消", false, true, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    boolean isDelCur = false;
                                    PhonesEntity phonesEntity = new PhonesEntity();
                                    PhonesEntity.DataBean dataBean = new PhonesEntity.DataBean();

                                    // Removes every entry whose phone equals the row's tag, so
                                    // duplicates go together; isDelCur becomes true if any removed
                                    // entry was the current one.
                                    Iterator<PhonesEntity.DataBean.ListBean> iterator = list.iterator();
                                    while (iterator.hasNext()) {
                                        PhonesEntity.DataBean.ListBean phoneBean = iterator.next();
                                        if (item.getTag().equals(phoneBean.getPhone())) {
                                            if (phoneBean.getIsCurNumber().equals("1")){//删除的是当前使用的号
                                                isDelCur = true;
                                            }
                                            iterator.remove();
                                        }
                                    }

                                    // 删除了当前号码时，把剩下的第一个号码设为当前号码
                                    if (isDelCur && !StringUtils.isEmptyList(list)){
                                        // isCur lets only the first remaining entry be set to "1",
                                        // and the rest keep their values. For example, deleting
                                        // current A from [A, B, C] leaves [B, C] with B marked
                                        // current.
                                        boolean isCur = true;
                                        Iterator<PhonesEntity.DataBean.ListBean> iterator2 = list.iterator();
                                        while (iterator2.hasNext()) {
                                            PhonesEntity.DataBean.ListBean phoneBean = iterator2.next();
                                            if (isCur){
                                                isCur = false;
                                                phoneBean.setIsCurNumber("1");
                                            }
                                        }
                                    }
                                    // An emptied list is saved as an empty string, so the rebuild
                                    // below shows the no-data image instead of the empty-list
                                    // toast.
                                    if (!StringUtils.isEmptyList(list)) {
                                        dataBean.setList(list);
                                        phonesEntity.setData(dataBean);
                                        SharedPreferencesUtils.setParam(mContext,"LOCAL_SAVA_NUMBERS",GsonImpl.get().toJson(phonesEntity));
                                    }else {
                                        SharedPreferencesUtils.setParam(mContext, "LOCAL_SAVA_NUMBERS", "");
                                    }
                                    // changeView reads the preference just written, so the rows
                                    // match what was saved.
                                    changeView();
                                    dismissDialog();

                                    if (isDelCur){ //删除的是当前号码
                                        EventBus.getDefault().post("1");
                                    }
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissDialog();
                                }
                            });
                            // Consumed: lifting the finger must not go on to the row's tap.
                            return true;
                        }
                    });
                    mLlNumbers.addView(childView);
                }
            }else {
                showToast("系统异常");
            }
        }else {
            iv_nodata.setVisibility(View.VISIBLE);
            mTvName.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_attention:
                startActivity(new Intent(mContext, AddNumberActivity.class));
                break;
        }
    }

    /**
     * 设置点击的号码为当前号码
     * @param curNumber 点击的号码
     */
    private void setClickNmIsCur(String curNumber) {
        PhonesEntity phonesEntity = null;
        String phonesJsonStr = (String) SharedPreferencesUtils.getParam(mContext, "LOCAL_SAVA_NUMBERS", "");
        if (!StringUtils.isEmpty(phonesJsonStr)) {
            phonesEntity = GsonImpl.get().toObject(phonesJsonStr, PhonesEntity.class);
            List<PhonesEntity.DataBean.ListBean> listBeanList = phonesEntity.getData().getList();
            Iterator<PhonesEntity.DataBean.ListBean> iterator = listBeanList.iterator();
            while (iterator.hasNext()) {
                PhonesEntity.DataBean.ListBean listBean = iterator.next();
                if (curNumber.equals(listBean.getPhone())) {
                    listBean.setIsCurNumber("1");
                } else {
                    listBean.setIsCurNumber("0");
                }
            }
            phonesEntity.getData().setList(listBeanList);
        }else {
            // When nothing is stored, only a toast is shown here; phonesEntity stays null and the
            // saving, event post and navigation below still run.
            showToast("系统错误");
        }
        SharedPreferencesUtils.setParam(mContext,"LOCAL_SAVA_NUMBERS",GsonImpl.get().toJson(phonesEntity));
        // Posted on every tap, even when the tapped number was already current.
        EventBus.getDefault().post("1");
        // Both extras are false for HomeActivity, and finish takes this screen off the stack.
        Intent intent = new Intent(mContext, HomeActivity.class);
        intent.putExtra("isRefresh", false);
        intent.putExtra("isNewNm", false);
        startActivity(intent);
        finish();
    }
}
