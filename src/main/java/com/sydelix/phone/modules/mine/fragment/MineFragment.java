/*
 * Shows the "mine" screen: a row giving the count of saved phone numbers, plus rows that open the
 * app market rating page, a feedback screen and a share panel. The count comes from changeView,
 * which parses a JSON string kept in shared preferences. changeView runs once when the view is
 * built and again whenever any String event arrives over EventBus. Registration in initView and
 * unregistration in onDestroyView must stay paired. A click on the numbers row opens the list
 * screen or the add screen, chosen from the list cached by the last changeView.
 */
package com.sydelix.phone.modules.mine.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.sydelix.phone.R;
import com.sydelix.phone.common.GsonImpl;
import com.sydelix.phone.common.MaAgent;
import com.sydelix.phone.modules.common.PhonesEntity;
import com.sydelix.phone.modules.common.fragment.BaseFragment;
import com.sydelix.phone.modules.common.utils.LogUtil;
import com.sydelix.phone.modules.common.utils.SharedPreferencesUtils;
import com.sydelix.phone.modules.common.utils.StringUtils;
import com.sydelix.phone.modules.mine.activity.AddNumberActivity;
import com.sydelix.phone.modules.mine.activity.AddedNumberActivity;
import com.sydelix.phone.modules.mine.activity.QuestionReturnActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    private ImageView iv_back;
    private TextView tv_title;
    private RelativeLayout rl_mobiles, rl_setting_praise, rl_setting_question_return, rl_invitation;
    private TextView tv_mobileNm;
    private TextView tv_versionNb;
    /**
     * Holds the numbers from the last changeView; when stored JSON exists it is replaced by the
     * list object the parsed entity returns, not filled.
     */
    private List<PhonesEntity.DataBean.ListBean> list = new ArrayList<>();

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // This registration is what lets refreshData receive events; it is undone in
        // onDestroyView.
        EventBus.getDefault().register(this);
        rl_mobiles = (RelativeLayout) view.findViewById(R.id.rl_mobiles);
        rl_mobiles.setOnClickListener(this);
        tv_mobileNm = (TextView) view.findViewById(R.id.tv_mobileNm);
        rl_setting_praise = (RelativeLayout) view.findViewById(R.id.rl_setting_praise);
        rl_setting_praise.setOnClickListener(this);
        rl_setting_question_return = (RelativeLayout) view.findViewById(R.id.rl_setting_question_return);
        rl_setting_question_return.setOnClickListener(this);
        rl_invitation = (RelativeLayout) view.findViewById(R.id.rl_invitation);
        rl_invitation.setOnClickListener(this);
        tv_versionNb = (TextView) view.findViewById(R.id.tv_versionNb);
        tv_versionNb.setText(MaAgent.appver);
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        // The shared title bar's back arrow is hidden on this screen.
        iv_back.setVisibility(View.GONE);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText("我的");
        // Fills the count once here; later updates arrive through refreshData.
        changeView();
    }

    public void changeView() {
        // Clearing first means that when nothing is stored, entries from an earlier call are
        // dropped and the row falls back to the not-added text.
        list.clear();
        //读取保存在手机里面的手机号码
        String phonesJsonStr = (String) SharedPreferencesUtils.getParam(mActivity, "LOCAL_SAVA_NUMBERS", "");
        // 需要判断是否为空
        if (!StringUtils.isEmpty(phonesJsonStr)) {
            PhonesEntity phonesEntity = GsonImpl.get().toObject(phonesJsonStr, PhonesEntity.class);
            // For example, stored JSON whose list has three entries makes the label below read
            // "3个".
            list = phonesEntity.getData().getList();
        }
        if (!StringUtils.isEmptyList(list)) {
            tv_mobileNm.setText(list.size() + "个");
        } else {
            tv_mobileNm.setText("还未添加");
        }
    }

    /**
     * Receives every String posted on the default bus, whatever its content. The argument is
     * ignored. Delivery is on the main thread because changeView updates a TextView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshData(String refresh) {
        changeView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mind;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_mobiles:
                // Uses the cached list, so the choice reflects the last changeView rather than a
                // fresh read of preferences.
                if (!StringUtils.isEmptyList(list)) {
                    startActivity(new Intent(mActivity, AddedNumberActivity.class));
                } else {
                    startActivity(new Intent(mActivity, AddNumberActivity.class));
                }

                break;
            // 应用市场打分
            case R.id.rl_setting_praise:
                // Builds a market: URI from this app's package name. If no installed app handles
                // it, startActivity throws ActivityNotFoundException, which is caught below and
                // shown as a toast.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_setting_question_return: //问题反馈
                Intent intent = new Intent(getActivity(), QuestionReturnActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_invitation: // 邀请好友
                shareWeb();
                break;
        }
    }

    private void shareWeb() {
        UMImage thumb = new UMImage(mActivity, R.drawable.share_img);
//此处是应用的官网地址或者应用下载后台地址
        UMWeb web = new UMWeb("http://a.app.qq.com/o/simple.jsp?pkgname=com.sydelix.phone");
        web.setThumb(thumb);  //缩略图
        web.setDescription("手机话费助手可以快捷的查询您的手机话费账单，点这里免费下载…");//描述
        web.setTitle("Hi，我正在用“手机话费助手”查询手机话费，推荐你试试哟！");//标题
        // Opens the share panel limited to the five listed platforms. The outcome comes back
        // through umShareListener.
        new ShareAction(mActivity)
                .withMedia(web)
                .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(umShareListener).open();
    }

    /**
     * Each outcome posts its toast through runOnUiThread, so it is shown on the UI thread
     * whichever thread the callback runs on. onStart does nothing.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("分享成功啦");
                }
            });
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The throwable is logged before the failure toast is posted.
            LogUtil.getExceptionMessage(t);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("分享失败啦");
                }
            });

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("分享取消了");
                }
            });

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the register call in initView, so a destroyed view no longer receives refresh
        // events.
        EventBus.getDefault().unregister(this);
    }
}
