/*
 * Drives the home screen for the selected phone number: it reads the numbers saved under
 * LOCAL_SAVA_NUMBERS, builds a drop-down list for switching between them, and fills the screen
 * from a showDetail request whose path depends on Conf.isMobileNumber. With no saved numbers it
 * shows a fixed example number and an add-number prompt instead. A manual refresh first posts to
 * dorefresh to get a task id, then scheduleCheckState starts timers that animate the circular
 * progress, poll checkState every 5 seconds and give up after 5 minutes; whichever of the finished
 * state or the timeout comes first cancels the others. The current number, sign and task id live
 * in fields shared by all requests, and a load after a refresh posts "1" on EventBus, which
 * refreshData also receives.
 */
package com.sydelix.phone.modules.home.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.sydelix.phone.R;
import com.sydelix.phone.common.Conf;
import com.sydelix.phone.common.GsonImpl;
import com.sydelix.phone.facade.CommonFacade;
import com.sydelix.phone.facade.SimpleMsg;
import com.sydelix.phone.facade.ViewCallBack;
import com.sydelix.phone.modules.common.PhonesEntity;
import com.sydelix.phone.modules.common.activity.HomeActivity;
import com.sydelix.phone.modules.common.control.CircleProgress;
import com.sydelix.phone.modules.common.fragment.BaseFragment;
import com.sydelix.phone.modules.common.utils.DateUtil;
import com.sydelix.phone.modules.common.utils.DensityUtil;
import com.sydelix.phone.modules.common.utils.SharedPreferencesUtils;
import com.sydelix.phone.modules.common.utils.StringUtils;
import com.sydelix.phone.modules.home.activity.DeviceInfoActivity;
import com.sydelix.phone.modules.home.entity.MobileEntity;
import com.sydelix.phone.modules.home.entity.UnicomEntity;
import com.sydelix.phone.modules.mine.activity.AddNumberActivity;
import com.sydelix.phone.modules.mine.activity.CodeLoginActivity;
import com.sydelix.phone.modules.mine.activity.SetServicePwActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The fragment is its own click listener: onClick dispatches on the view id for the five views
 * that findView registers with this.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private TextView tv_addNm;
    private TextView tv_refresh;
    private TextView tv_refreshing;
    private TextView tv_phones;
    private TextView tv_equipmentMsg;
    private TextView tv_percent;
    private TextView tv_refresh_ago;
    private TextView tv_CurCost;
    private TextView tv_billExtra;
    private ImageView iv_loading;
    private ImageView iv_loadFailure;
    private ImageView iv_example;
    private CircleProgress circle_progress;
    private LinearLayout ll_items;
    private LinearLayout ll_Mb;
    private LinearLayout ll_upData;
    private LayoutInflater layoutInflater;
    private LinearLayout ll_phones;
    private RelativeLayout rl_showExtra;
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * Number, sign and task id of the selected entry. Every showDetail, dorefresh and checkState
     * request sends them, and getLocalInfo, the popup row click and doRefresh overwrite them.
     * reqNumber stays empty until a saved entry is current or the example number is set.
     */
    private String reqNumber = "";
    private String taskId = "";
    private String sign = "";
    /**
     * True while the fixed example number is shown because nothing is saved; in loadUserInfo it
     * selects the add-number prompt over the password prompt.
     */
    private boolean isExampleNm = false;
    /**
     * Replaced from each detail response. Only "1" counts as having a password, so the default "0"
     * and any other value lead to the password prompt for a real number.
     */
    private String hasPassword = "0";
    private ObjectAnimator icon_anim;
    /**
     * When true, a successful detail load posts "1" on EventBus. loadDetailData sets it from its
     * isRefresh argument and a popup row click sets it to true.
     */
    private boolean isrefreshData = false;
    /**
     * One-shot animation task: the 0 to 80 sweep in scheduleCheckState, or the final sweep to 100
     * or to 0 when a refresh ends.
     */
    private Timer timer;
    /**
     * Delayed task that starts the slow 80 to 100 sweep 2 seconds into a refresh.
     */
    private Timer timer03;
    /**
     * Ten-minute, one-second ticker that copies the circle's progress into tv_percent.
     */
    private CountDownTimer timerDown;
    /**
     * Five-minute refresh timeout; see MyCount.
     */
    private CountDownTimer counterDownTimer;
    /**
     * Repeating task that calls checkState every 5 seconds during a refresh.
     */
    private Timer checkTimer;

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // Must be set before loadDetailData, because getLocalInfo and loadUserInfo inflate every
        // row through this inflater.
        layoutInflater = LayoutInflater.from(mActivity);
        findView(view);
        // Registers refreshData for String events; onDestroyView unregisters, so the two calls
        // pair with the view's lifetime.
        EventBus.getDefault().register(this);
        // Has to run before loadDetailData: getLocalInfo clears and refills ll_phones, which only
        // exists once the popup view is inflated here.
        initPopWindow();
        loadDetailData(false,false);

    }

    /**
     * Picks one of two paths from the saved list: example mode when nothing is saved, or
     * getLocalInfo, which selects the current entry and then either loads details, calls
     * dorefresh, or starts polling, depending on the two flags.
     */
    public void loadDetailData(boolean isRefresh,boolean isNewNm) {
        isrefreshData = isRefresh;
        // The empty default means a missing key and an empty saved string both lead to example
        // mode.
        String phonesJsonStr = (String) SharedPreferencesUtils.getParam(mActivity, "LOCAL_SAVA_NUMBERS", "");
        if (StringUtils.isEmpty(phonesJsonStr)) {
            isExampleNm = true;
            // Example mode always uses the mobile endpoints, since loadUserInfo and the refresh
            // calls choose their path from this global flag.
            Conf.isMobileNumber = true;
            reqNumber = "13800000000";
            loadUserInfo();
            // In example mode the add button replaces the number selector, and both refresh
            // buttons are hidden, so no refresh can start for the example number.
            tv_addNm.setVisibility(View.VISIBLE);
            tv_phones.setVisibility(View.GONE);
            iv_example.setVisibility(View.VISIBLE);
            tv_refreshing.setVisibility(View.GONE);
            tv_refresh.setVisibility(View.GONE);
        } else {
            getLocalInfo(phonesJsonStr,isRefresh,isNewNm);
        }
    }

    private void initPopWindow() {
        // Inflated with no parent; the popup then sizes to the layout's content through the two
        // WRAP_CONTENT arguments below.
        popupView = LayoutInflater.from(mActivity).inflate(R.layout.has_added_numberlis, null);
        ll_phones = popupView.findViewById(R.id.ll_phones);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background leaves only the inflated list visible; with outside touch
        // enabled, a tap outside the popup closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    private void findView(View view) {
        tv_addNm = view.findViewById(R.id.tv_addNm);
        tv_addNm.setOnClickListener(this);
        tv_phones = view.findViewById(R.id.tv_phones);
        tv_phones.setOnClickListener(this);
        tv_equipmentMsg = view.findViewById(R.id.tv_equipmentMsg);
        tv_equipmentMsg.setOnClickListener(this);
        circle_progress = view.findViewById(R.id.circle_progress);

        iv_loading = view.findViewById(R.id.iv_loading);
        rl_showExtra = view.findViewById(R.id.rl_showExtra);
        tv_percent = view.findViewById(R.id.tv_percent);
        ll_Mb = view.findViewById(R.id.ll_Mb);
        tv_refresh_ago = view.findViewById(R.id.tv_refresh_ago);

        iv_loadFailure = view.findViewById(R.id.iv_loadFailure);
        ll_upData = view.findViewById(R.id.ll_upData);
        ll_upData.setOnClickListener(this);
        // The store link row is shown only when the global Conf.isOpenyqj equals 1; any other
        // value hides it.
        if (Conf.isOpenyqj==1){
            ll_upData.setVisibility(View.VISIBLE);
        }else {
            ll_upData.setVisibility(View.GONE);
        }
        tv_refresh = view.findViewById(R.id.tv_refresh);
        tv_refresh.setOnClickListener(this);
        tv_refreshing = view.findViewById(R.id.tv_refreshing);


        tv_CurCost = view.findViewById(R.id.tv_CurCost);
        tv_billExtra = view.findViewById(R.id.tv_billExtra);

        ll_items = view.findViewById(R.id.ll_items);
        iv_example = view.findViewById(R.id.iv_example);
    }

    /**
     * Loads the detail for reqNumber and rebuilds the whole item list. The endpoint depends on the
     * global Conf.isMobileNumber, so that flag must already match reqNumber's type before this is
     * called.
     */
    private void loadUserInfo() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", reqNumber);
        map.put("sign", sign);
        String s = Conf.isMobileNumber ? "/operator/mobile/showDetail" : "/operator/unicom/showDetail";
        CommonFacade.getInstance().exec(s, map, true, new ViewCallBack() {
            @Override
            public void onStart() {
                // Every detail request hides the spinning icon at its start; scheduleCheckState is
                // what shows it again.
                iv_loading.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(Object o) throws Exception {
                // Drops whatever task timer still holds before the views are rebuilt, so a pending
                // sweep from an earlier refresh does not run over fresh data.
                if (timer != null) {
                    timer.cancel();
                }
                // Both branches below share this cast for the prompt banner, which lives on the
                // hosting activity.
                HomeActivity homeActivity = (HomeActivity) mActivity;
                // The response type follows the same global flag that chose the request path, so
                // changing the flag between request and response would parse with the wrong
                // entity.
                if (Conf.isMobileNumber) {
                    MobileEntity entity = GsonImpl.get().toObject(o.toString(), MobileEntity.class);
                    MobileEntity.DataBean dataBean = entity.getData();
                    hasPassword = dataBean.getHasPassword();
                    MobileEntity.DataBean.HeadBean headBean = dataBean.getHead();
                    if (headBean != null) {
                        tv_percent.setText(headBean.getRestFlow());
                        // Percentage of flow left, truncated by the int cast: restFlow "250" of
                        // totalFlow "1000" gives 25, and "333" of "1000" gives 33.3, shown as 33.
                        int progress = (int) (Double.parseDouble(headBean.getRestFlow()) * 100 / (Double.parseDouble(headBean.getTotalFlow())));
                        circle_progress.setDonut_progress(String.valueOf(progress));
                        ll_Mb.setVisibility(View.VISIBLE);
                        // Shows the response's update time through DateUtil with a refreshed
                        // suffix appended.
                        tv_refresh_ago.setText(DateUtil.convertTimeToFormat(dataBean.getUpdatetime()) + "刷新");
                        tv_CurCost.setText(headBean.getRealFee() + "元");
                        tv_billExtra.setText(headBean.getCurFee() + "元");
                    } else {
                        showToast("数据异常");
                    }
                    // The list is cleared here, after the head is filled, so each load replaces
                    // the rows instead of appending to those from the previous load.
                    ll_items.removeAllViews();
//                    通话剩余
                    List<MobileEntity.DataBean.RestBean> listRest = dataBean.getRest();
                    if (!StringUtils.isEmptyList(listRest)) {
                        // Each rest group becomes a header row followed by one row per entry in
                        // its list.
                        for (int i = 0; i < listRest.size(); i++) {
                            MobileEntity.DataBean.RestBean restBean = listRest.get(i);
                            View restView = layoutInflater.inflate(R.layout.head_item, ll_items, false);
                            TextView tv_head = restView.findViewById(R.id.tv_head);
                            tv_head.setText(restBean.getName());
                            ll_items.addView(restView);
                            List<MobileEntity.DataBean.RestBean.ListBean> listBeen = restBean.getList();
                            if (!StringUtils.isEmptyList(listBeen)) {
                                for (int j = 0; j < listBeen.size(); j++) {
                                    MobileEntity.DataBean.RestBean.ListBean bean = listBeen.get(j);
                                    // Unit "01" builds a voice row counted in minutes; any other
                                    // unit, null included, builds a flow row.
                                    if ("01".equals(bean.getUnit())) {
                                        restView = layoutInflater.inflate(R.layout.child_voice_item, ll_items, false);
                                        TextView tv_total = restView.findViewById(R.id.tv_total);
                                        tv_total.setText(bean.getName() + "  (总量" + bean.getTotalMeal() + "分钟)");
                                        TextView tv_balMeal = restView.findViewById(R.id.tv_balMeal);
                                        tv_balMeal.setText("可用" + bean.getBalMeal() + "分钟");

                                        // An entry with a total of zero or less gets no row at
                                        // all. Otherwise the bar shows the share left: balMeal
                                        // "30" of totalMeal "120" gives 25.
                                        if (Double.parseDouble(bean.getTotalMeal()) > 0) {
                                            int progre = (int) ((Double.parseDouble(bean.getBalMeal()) / Double.parseDouble(bean.getTotalMeal()) * 100));
                                            ProgressBar progressBar = restView.findViewById(R.id.progressBar);
                                            progressBar.setProgress(progre);
                                            // Only the last entry of a group gets a 10 dp bottom
                                            // margin, which spaces it from the next header; if
                                            // that last entry is skipped for a zero total, the
                                            // group ends without the margin.
                                            if (j == listBeen.size() - 1) {
                                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) restView.getLayoutParams();
                                                params.setMargins(0, 0, 0, DensityUtil.dip2px(mActivity, 10));
                                            }
                                            ll_items.addView(restView);
                                        }
                                    } else {
                                        restView = layoutInflater.inflate(R.layout.child_flow_item, ll_items, false);
                                        TextView tv_flow = restView.findViewById(R.id.tv_flow);
                                        // Mobile flow values are divided by 1024 before
                                        // formatting: totalMeal "2048" becomes 2.0 and then goes
                                        // through moneyAntiformatComma, followed by "M".
                                        tv_flow.setText(bean.getName() + "  (总量" + StringUtils.moneyAntiformatComma(String.valueOf(Double.parseDouble(bean.getTotalMeal()) / 1024)) + "M)");
                                        TextView tv_flow_extra = restView.findViewById(R.id.tv_flow_extra);
                                        tv_flow_extra.setText("可用" + StringUtils.moneyAntiformatComma(String.valueOf(Double.parseDouble(bean.getBalMeal()) / 1024)) + "M");
                                        if (Double.parseDouble(bean.getTotalMeal()) > 0) {
                                            int progre = (int) ((Double.parseDouble(bean.getBalMeal()) / Double.parseDouble(bean.getTotalMeal()) * 100));
                                            ProgressBar progressBar = restView.findViewById(R.id.progressBar_flow);
                                            progressBar.setProgress(progre);
                                            if (j == listBeen.size() - 1) {
                                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) restView.getLayoutParams();
                                                params.setMargins(0, 0, 0, DensityUtil.dip2px(mActivity, 10));
                                            }
                                            ll_items.addView(restView);
                                        }

                                    }
                                }
                            }
                        }
                    }
//                    本月账单
                    List<MobileEntity.DataBean.BillBean> billList = dataBean.getBill();
                    if (!StringUtils.isEmptyList(billList)) {
                        // Bill section: a header, then a row per item with a split line between
                        // rows and none after the last, so three items give a header and five
                        // rows.
                        View billView = layoutInflater.inflate(R.layout.head_item, ll_items, false);
                        TextView tv_head = billView.findViewById(R.id.tv_head);
                        tv_head.setText("本月话费详单");
                        ll_items.addView(billView);
                        for (int i = 0; i < billList.size(); i++) {
                            MobileEntity.DataBean.BillBean billBean = billList.get(i);
                            billView = layoutInflater.inflate(R.layout.child_bill_item, ll_items, false);
                            TextView tv_billName = billView.findViewById(R.id.tv_billName);
                            tv_billName.setText(billBean.getItemName());
                            TextView tv_billCost = billView.findViewById(R.id.tv_billCost);
                            tv_billCost.setText(billBean.getItemValue());
                            ll_items.addView(billView);
                            if (i != billList.size() - 1) {
                                View splitLine = layoutInflater.inflate(R.layout.item_split_line, ll_items, false);
                                ll_items.addView(splitLine);
                            }
                        }
                    }
//                    已订业务
                    List<MobileEntity.DataBean.PackageBean> packageBeanList = dataBean.getPackageX();
                    // Booked packages follow the same layout as the bill section: a header, a row
                    // per package and split lines only between rows.
                    if (!StringUtils.isEmptyList(packageBeanList)) {
                        View packageView = layoutInflater.inflate(R.layout.head_item, ll_items, false);
                        TextView tv_head = packageView.findViewById(R.id.tv_head);
                        tv_head.setText("已订业务");
                        ll_items.addView(packageView);
                        for (int i = 0; i < packageBeanList.size(); i++) {
                            MobileEntity.DataBean.PackageBean packageBean = packageBeanList.get(i);
                            packageView = layoutInflater.inflate(R.layout.child_besines_item, ll_items, false);
                            TextView tv_name = packageView.findViewById(R.id.tv_name);
                            tv_name.setText(packageBean.getName());
                            TextView tv_time = packageView.findViewById(R.id.tv_time);
                            String effectTime = packageBean.getEffectTime();
                            // A non-empty effectTime must have at least 6 characters: the first
                            // four, a dash, the next two, a dash, then the rest. A shorter one throws.
                            // An empty or missing one leaves the time empty, as on the booked tab.
                            if (!StringUtils.isEmpty(effectTime)) {
                                // For example, "abcdefgh" is shown as "abcd-ef-gh".
                                tv_time.setText("生效时间：" + effectTime.substring(0, 4) + "-" + effectTime.substring(4, 6) + "-" + effectTime.substring(6));
                            }
                            ll_items.addView(packageView);
                            if (i != packageBeanList.size() - 1) {
                                View splitLine = layoutInflater.inflate(R.layout.item_split_line, ll_items, false);
                                ll_items.addView(splitLine);
                            }
                        }
                    }
                } else {
                    // Unicom responses differ in shape: rest is a single object holding one voice
                    // and one flow entry instead of a list of groups.
                    UnicomEntity entity = GsonImpl.get().toObject(o.toString(), UnicomEntity.class);
                    UnicomEntity.DataBean dataBean = entity.getData();
                    hasPassword = dataBean.getHasPassword();
                    UnicomEntity.DataBean.HeadBean headBean = dataBean.getHead();
                    if (headBean != null) {
                        tv_percent.setText(headBean.getRestFlow());
                        int progress = (int) (Double.parseDouble(headBean.getRestFlow()) * 100 / (Double.parseDouble(headBean.getTotalFlow())));
                        circle_progress.setDonut_progress(String.valueOf(progress));
                        ll_Mb.setVisibility(View.VISIBLE);
                        tv_refresh_ago.setText(DateUtil.convertTimeToFormat(dataBean.getUpdatetime()) + "刷新");
                        tv_CurCost.setText(headBean.getRealFee() + "元");
                        tv_billExtra.setText(headBean.getCurFee() + "元");
                    } else {
                        showToast("数据异常");
                    }
                    ll_items.removeAllViews();
//                    通话剩余
                    UnicomEntity.DataBean.RestBean restBean = dataBean.getRest();
                    if (restBean != null) {
                        View restView = layoutInflater.inflate(R.layout.head_item, ll_items, false);
                        TextView tv_head = restView.findViewById(R.id.tv_head);
                        // The rest header carries the package text, which is shown again as its
                        // own header after the bill section.
                        tv_head.setText("套餐余量：" + dataBean.getPackageX());
                        ll_items.addView(restView);
                        UnicomEntity.DataBean.RestBean.VoiceBean voiceBean = restBean.getVoice();
                        restView = layoutInflater.inflate(R.layout.child_voice_item, ll_items, false);
                        TextView tv_total = restView.findViewById(R.id.tv_total);
                        tv_total.setText("语音  (总量" + voiceBean.getTotalMeal() + "分钟)");
                        TextView tv_balMeal = restView.findViewById(R.id.tv_balMeal);
                        tv_balMeal.setText("可用" + voiceBean.getBalMeal() + "分钟");

                        // As in the mobile branch, a voice total of zero or less means the row is
                        // built but never added.
                        if (Double.parseDouble(voiceBean.getTotalMeal()) > 0) {
                            int progre = (int) ((Double.parseDouble(voiceBean.getBalMeal()) / Double.parseDouble(voiceBean.getTotalMeal()) * 100));
                            ProgressBar progressBar = restView.findViewById(R.id.progressBar);
                            progressBar.setProgress(progre);
                            ll_items.addView(restView);
                        }
                        UnicomEntity.DataBean.RestBean.FlowBean flowBean = restBean.getFlow();
                        restView = layoutInflater.inflate(R.layout.child_flow_item, ll_items, false);
                        TextView tv_flow = restView.findViewById(R.id.tv_flow);
                        // Unlike the mobile branch, unicom flow values are used as-is, without
                        // dividing by 1024.
                        tv_flow.setText("流量  (总量" + StringUtils.moneyAntiformatComma(String.valueOf(Double.parseDouble(flowBean.getTotalMeal()))) + "M)");
                        TextView tv_flow_extra = restView.findViewById(R.id.tv_flow_extra);
                        tv_flow_extra.setText("可用" + StringUtils.moneyAntiformatComma(String.valueOf(Double.parseDouble(flowBean.getBalMeal()))) + "M");
                        if (Double.parseDouble(flowBean.getTotalMeal()) > 0) {
                            int progre = (int) ((Double.parseDouble(flowBean.getBalMeal()) / Double.parseDouble(flowBean.getTotalMeal()) * 100));
                            ProgressBar progressBar = restView.findViewById(R.id.progressBar_flow);
                            progressBar.setProgress(progre);
                            // The flow row always closes this section, so it always takes the 10
                            // dp bottom margin when it is shown.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) restView.getLayoutParams();
                            params.setMargins(0, 0, 0, DensityUtil.dip2px(mActivity, 10));
                            ll_items.addView(restView);
                        }
                    }
//                    本月账单
                    List<UnicomEntity.DataBean.BillBean> billList = dataBean.getBill();
                    if (!StringUtils.isEmptyList(billList)) {
                        View billView = layoutInflater.inflate(R.layout.head_item, ll_items, false);
                        TextView tv_head = billView.findViewById(R.id.tv_head);
                        tv_head.setText("本月话费详单");
                        ll_items.addView(billView);
                        for (int i = 0; i < billList.size(); i++) {
                            UnicomEntity.DataBean.BillBean billBean = billList.get(i);
                            billView = layoutInflater.inflate(R.layout.child_bill_item, ll_items, false);
                            TextView tv_billName = billView.findViewById(R.id.tv_billName);
                            tv_billName.setText(billBean.getName());
                            TextView tv_billCost = billView.findViewById(R.id.tv_billCost);
                            tv_billCost.setText(billBean.getValue());
                            ll_items.addView(billView);
                            if (i != billList.size() - 1) {
                                View splitLine = layoutInflater.inflate(R.layout.item_split_line, ll_items, false);
                                ll_items.addView(splitLine);
                            }
                        }
                    }

                    // packageX is a plain string here, so it appears only as a header row with no
                    // child rows.
                    if (!StringUtils.isEmpty(dataBean.getPackageX())) {
                        View packageView = layoutInflater.inflate(R.layout.head_item, ll_items, false);
                        TextView tv_head = packageView.findViewById(R.id.tv_head);
                        tv_head.setText(dataBean.getPackageX());
                        ll_items.addView(packageView);
                    }
                }
                // Four outcomes: the example number shows the add-number prompt whatever
                // hasPassword is; a real number with "1" hides the banner; a real number without
                // "1" shows a prompt that opens SetServicePwActivity with the current number and
                // sign. Conf.isShowRemind records whether the banner is up.
                if ("1".equals(hasPassword)) {
                    if (isExampleNm) {
                        iv_example.setVisibility(View.VISIBLE);
                        Conf.isShowRemind = true;
                        homeActivity.mRlOpenRefresh.setVisibility(View.VISIBLE);
                        homeActivity.mTvRefresh.setText("您还未添加您的手机号码");
                        homeActivity.mTvOpen.setText("立即添加");
                        homeActivity.mTvOpen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                skipAddNumber();
                            }
                        });
                    } else {
                        homeActivity.mRlOpenRefresh.setVisibility(View.GONE);
                        Conf.isShowRemind = false;
                    }
                } else {
                    if (isExampleNm) {
                        iv_example.setVisibility(View.VISIBLE);
                        Conf.isShowRemind = true;
                        homeActivity.mRlOpenRefresh.setVisibility(View.VISIBLE);
                        homeActivity.mTvRefresh.setText("您还未添加您的手机号码");
                        homeActivity.mTvOpen.setText("立即添加");
                        homeActivity.mTvOpen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                skipAddNumber();
                            }
                        });
                    } else if (mActivity instanceof HomeActivity) {
                        Conf.isShowRemind = true;
                        homeActivity.mRlOpenRefresh.setVisibility(View.VISIBLE);
                        homeActivity.mTvRefresh.setText("通过密码登录可实现实时刷新");
                        homeActivity.mTvOpen.setText("立即开启");
                        homeActivity.mTvOpen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mActivity, SetServicePwActivity.class);
                                intent.putExtra("phone", reqNumber);
                                intent.putExtra("sign", sign);
                                startActivity(intent);
                            }
                        });
                    }
                }

                // refreshData in this fragment also receives this post and calls
                // loadDetailData(false, false), which clears isrefreshData, so the second load
                // does not post again.
                if (isrefreshData){
                    EventBus.getDefault().post("1");
                }
            }

            @Override
            public void onFailed(SimpleMsg simpleMsg) {
            }

            @Override
            public void onFinish() {
                // Closes the dialog opened by the refresh click, when that load is the request
                // that ends it.
                dismissDialog();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_refresh:
                // The dialog is closed in the onFinish of whichever request follows: doRefresh for
                // a saved number, or loadUserInfo in example mode.
                showLoadingDialog();
                loadDetailData(true, false);
                break;
            case R.id.tv_addNm:
                skipAddNumber();
                break;
            case R.id.tv_phones:
                // Shows the rows that getLocalInfo built: the add-number row first, then one row
                // per saved number.
                popupWindow.showAsDropDown(tv_phones);
                break;
            case R.id.tv_equipmentMsg:
                startActivity(new Intent(mActivity, DeviceInfoActivity.class));
                break;
            case R.id.ll_upData:
                // Opens a store listing; the catch covers devices where no app can handle the
                // market scheme.
                Uri uri = Uri.parse("market://details?id=com.yiqiji.money");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }


    /**
     * Spins the given view around its center for as long as a refresh is running.
     */
    private void startAnim(ImageView view) {
        icon_anim = ObjectAnimator.ofFloat(view, "rotation", 0.0F, 360.0F);
        // Each turn is 360 degrees in 1000 ms at a constant speed, until endAnim is called.
        icon_anim.setRepeatCount(ValueAnimator.INFINITE);
        icon_anim.setDuration(1000);
        icon_anim.setInterpolator(new LinearInterpolator());
        icon_anim.start();
    }

    /**
     * Stops the spin that startAnim began; does nothing if no refresh has run yet.
     */
    private void endAnim() {
        if (icon_anim != null)
            icon_anim.end();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void skipAddNumber() {
        startActivity(new Intent(mActivity, AddNumberActivity.class));
    }

    /**
     * Rebuilds the popup from the saved JSON, copies the current entry into the request fields,
     * and then chooses how to load its data.
     */
    private void getLocalInfo(String phonesJsonStr, boolean isRefresh,boolean isNewNm) {
        PhonesEntity phonesEntity = GsonImpl.get().toObject(phonesJsonStr, PhonesEntity.class);
        List<PhonesEntity.DataBean.ListBean> list = phonesEntity.getData().getList();
        Iterator<PhonesEntity.DataBean.ListBean> iterator = list.iterator();
        ll_phones.removeAllViews();
        // The first popup row always opens AddNumberActivity and closes the popup.
        View childView = layoutInflater.inflate(R.layout.popwind_add_item, ll_phones, false);
        childView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipAddNumber();
                popupWindow.dismiss();
            }
        });
        ll_phones.addView(childView);
        while (iterator.hasNext()) {
            PhonesEntity.DataBean.ListBean bean = iterator.next();
            childView = layoutInflater.inflate(R.layout.popwind_number_item, ll_phones, false);
            TextView tv_number = childView.findViewById(R.id.tv_number);
            tv_number.setText(bean.getPhone());
            // The tag holds the row's phone number; the click handler uses it to find the entry in
            // storage.
            childView.setTag(bean.getPhone());
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storage is read again instead of reusing the list captured when the row was
                    // built, so values saved since then, such as a taskId written by doRefresh,
                    // are kept when the list is saved back.
                    String phonesJsonStr = (String) SharedPreferencesUtils.getParam(mActivity, "LOCAL_SAVA_NUMBERS", "");
                    PhonesEntity phonesEntity = GsonImpl.get().toObject(phonesJsonStr, PhonesEntity.class);
                    List<PhonesEntity.DataBean.ListBean> list = phonesEntity.getData().getList();
                    Iterator<PhonesEntity.DataBean.ListBean> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        PhonesEntity.DataBean.ListBean bean = iterator.next();
                        // Each entry whose phone equals the tag is marked current and all others
                        // are marked not current; with duplicate phones every match is marked and
                        // the fields come from the last one.
                        if (v.getTag().equals(bean.getPhone())) {
                            bean.setIsCurNumber("1");
                            reqNumber = bean.getPhone();
                            taskId = bean.getTaskId();
                            sign = bean.getSign();
                            isExampleNm = false;
                            if ("mobile".equals(bean.getType())){
                                Conf.isMobileNumber = true;
                            }else {
                                Conf.isMobileNumber = false;
                            }
                            tv_phones.setText(reqNumber);
                        } else {
                            bean.setIsCurNumber("0");
                        }
                    }
                    phonesEntity.getData().setList(list);
                    SharedPreferencesUtils.setParam(mActivity, "LOCAL_SAVA_NUMBERS", GsonImpl.get().toJson(phonesEntity));
                    // Makes the load below post "1" on EventBus when it succeeds.
                    isrefreshData = true;
                    loadUserInfo();
                    popupWindow.dismiss();
                }
            });
            ll_phones.addView(childView);
            // Checked for every entry, so if several are marked current the last one wins. If none
            // is, the request fields keep their earlier values and the add and selector views keep
            // their visibility.
            if ("1".equals(bean.getIsCurNumber())) {
                reqNumber = bean.getPhone();
                taskId = bean.getTaskId();
                sign = bean.getSign();
                isExampleNm = false;
                if ("mobile".equals(bean.getType())){
                    Conf.isMobileNumber = true;
                }else {
                    Conf.isMobileNumber = false;
                }
                tv_addNm.setVisibility(View.GONE);
                tv_phones.setVisibility(View.VISIBLE);
                tv_phones.setText(reqNumber);
                iv_example.setVisibility(View.GONE);
            }
        }
        // New number: polling starts at once with the taskId read from storage. Refresh: doRefresh
        // fetches a new taskId first. Otherwise the details are loaded directly and the refresh
        // button is shown.
        if (isRefresh){
            if (isNewNm){
                scheduleCheckState();
            }else {
                doRefresh();
            }
        }else {
            tv_refreshing.setVisibility(View.GONE);
            tv_refresh.setVisibility(View.VISIBLE);
            loadUserInfo();
        }

    }

    /**
     * Asks the server to start a refresh task for the current number, saves the returned task id,
     * and then starts polling it.
     */
    private void doRefresh() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", reqNumber);
        map.put("sign", sign);
        String s = Conf.isMobileNumber ? "/operator/mobile/dorefresh" : "/operator/unicom/dorefresh";
        CommonFacade.getInstance().exec(s, map, true, new ViewCallBack() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object o) throws Exception {
                // data.taskId is read once for each entry that matches reqNumber; if data is
                // absent, a matching entry makes optString throw.
                JSONObject jo_data = ((JSONObject) o).optJSONObject("data");
                String phonesJsonStr = (String) SharedPreferencesUtils.getParam(mActivity, "LOCAL_SAVA_NUMBERS", "");
                PhonesEntity phonesEntity = GsonImpl.get().toObject(phonesJsonStr, PhonesEntity.class);
                List<PhonesEntity.DataBean.ListBean> list = phonesEntity.getData().getList();
                Iterator<PhonesEntity.DataBean.ListBean> iterator = list.iterator();
                while (iterator.hasNext()) {
                    PhonesEntity.DataBean.ListBean bean = iterator.next();
                    // The saved entry and the taskId field that checkState polls both take the new
                    // taskId. Non-matching entries are also marked as not current.
                    if (reqNumber.equals(bean.getPhone())) {
                        taskId = jo_data.optString("taskId");
                        bean.setTaskId(taskId);
                    } else {
                        bean.setIsCurNumber("0");
                    }
                }
                phonesEntity.getData().setList(list);
                SharedPreferencesUtils.setParam(mActivity, "LOCAL_SAVA_NUMBERS", GsonImpl.get().toJson(phonesEntity));
                // Polling starts only after the new task id is saved and held in taskId, which
                // checkState sends.
                scheduleCheckState();
            }

            @Override
            public void onFailed(SimpleMsg simpleMsg) {
                // Error code 401 opens the code login screen in refresh mode, 403 shows the
                // server's message, 501 opens the service password screen; any other code is
                // ignored, and onFinish still closes the dialog.
                switch (simpleMsg.getErrCode()) {
                    case 401:
                        Intent intent = new Intent(mActivity, CodeLoginActivity.class);
                        intent.putExtra("phone", reqNumber);
                        intent.putExtra("isRefresh", true);
                        intent.putExtra("sign", sign);
                        startActivity(intent);
                        break;
                    case 403:
                        showToast(simpleMsg.getErrMsg());
                        break;
                    case 501:
                        Intent passwordIntent = new Intent(mActivity, SetServicePwActivity.class);
                        passwordIntent.putExtra("phone", reqNumber);
                        passwordIntent.putExtra("sign", sign);
                        startActivity(passwordIntent);
                        break;
                }
            }

            @Override
            public void onFinish() {
                dismissDialog();
            }
        });
    }

    /**
     * Switches the head into its refreshing state and starts five timers that run side by side
     * until checkState sees the finished state or MyCount times out.
     */
    private void scheduleCheckState() {
        iv_loading.setVisibility(View.VISIBLE);
        startAnim(iv_loading);
        tv_refresh.setVisibility(View.GONE);
        tv_refreshing.setVisibility(View.VISIBLE);
        tv_percent.setVisibility(View.VISIBLE);
        ll_Mb.setVisibility(View.GONE);
        tv_refresh_ago.setVisibility(View.GONE);
        iv_loadFailure.setVisibility(View.GONE);
        // Each timer is cancelled before it is replaced, so calling this twice does not leave
        // earlier tasks animating or polling.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask bodies run on the timer's own thread, so the animation is started
                // through runOnUiThread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fast first sweep: 0 to 80 in 2 seconds.
                        android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(circle_progress, "progress", 0.0F, 80.0f);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.setDuration(2000);
                        anim.start();
                    }
                });
            }
        }, 0);
        if (timer03 != null) {
            timer03.cancel();
        }
        timer03 = new Timer();
        // Starts at 2000 ms, just as the first sweep ends, then creeps from 80 to 100 over 300000
        // ms, which is the MyCount timeout, so the bar reaches 100 when the timeout fires if no
        // result arrives first.
        timer03.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(circle_progress, "progress", 80.0f, 100.0f);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.setDuration(300000);
                        anim.start();
                    }
                });
            }
        }, 2000);

        if (timerDown != null) {
            timerDown.cancel();
        }
        // Runs for 600000 ms, but both the finished state and the 300000 ms timeout cancel it, so
        // in practice it ticks for at most 5 minutes.
        timerDown = new MyDownTimer(600000, 1000);
        timerDown.start();

        if (counterDownTimer != null) {
            counterDownTimer.cancel();
        }
        counterDownTimer = new MyCount(300000, 1000);
        counterDownTimer.start();

        if (checkTimer != null) {
            checkTimer.cancel();
        }
        // poll the refresh task state every 5 seconds
        checkTimer = new Timer();
        // The first poll runs at once (delay 0), and each one runs on this timer's thread.
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkState();
            }
        }, 0, 5000);
    }

    /**
     * One poll of the refresh task. The response is acted on only when data.state is "2": then all
     * five timers stop, the head returns to normal, details reload and the circle finishes its
     * sweep.
     */
    private void checkState() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", reqNumber);
        map.put("id", taskId);
        map.put("sign", sign);
        String s = Conf.isMobileNumber ? "/operator/mobile/checkState" : "/operator/unicom/checkState";
        CommonFacade.getInstance().exec(s, map, true, new ViewCallBack() {
            @Override
            public void onSuccess(Object o) throws Exception {
                JSONObject jo = (JSONObject) o;
                JSONObject jo_data = jo.optJSONObject("data");
                // Any other state leaves every timer running, so polling continues until a later
                // poll sees "2" or MyCount times out.
                if ("2".equals(jo_data.optString("state"))) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (timerDown != null) {
                        timerDown.cancel();
                    }
                    if (checkTimer != null) {
                        checkTimer.cancel();
                    }
                    if (counterDownTimer != null) {
                        counterDownTimer.cancel();
                    }
                    if (timer03 != null) {
                        timer03.cancel();
                    }
                    tv_refresh.setVisibility(View.VISIBLE);
                    tv_refreshing.setVisibility(View.GONE);
                    endAnim();
                    tv_percent.setVisibility(View.VISIBLE);
                    ll_Mb.setVisibility(View.VISIBLE);
                    tv_refresh_ago.setVisibility(View.VISIBLE);
                    iv_loadFailure.setVisibility(View.GONE);
                    // Reloads the detail for the same number; with isrefreshData set, its success
                    // also posts "1".
                    loadUserInfo();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Sweeps from wherever the slow animation had reached, for
                                    // example 87, up to 100 in 1 second.
                                    android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(circle_progress, "progress", circle_progress.getProgress(), 100.0f);
                                    anim.setInterpolator(new DecelerateInterpolator());
                                    anim.setDuration(1000);
                                    anim.start();
                                }
                            });
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * Unregistering here keeps EventBus from delivering "1" to a fragment whose views are gone.
     * A refresh that is still running stops with the views: its timers would poll and update them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (timer != null) {
            timer.cancel();
        }
        if (timerDown != null) {
            timerDown.cancel();
        }
        if (checkTimer != null) {
            checkTimer.cancel();
        }
        if (counterDownTimer != null) {
            counterDownTimer.cancel();
        }
        if (timer03 != null) {
            timer03.cancel();
        }
    }

    /**
     * Copies the circle's progress into tv_percent once per second while a refresh runs; onFinish
     * does nothing.
     */
    class MyDownTimer extends CountDownTimer {
        public MyDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows the value the running animation has reached, for example 84.5 formatted by
            // moneyAntiformatComma, followed by "%".
            tv_percent.setText(StringUtils.moneyAntiformatComma(String.valueOf(circle_progress.getProgress())) + "%");
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Refresh timeout: if no poll has seen the finished state within 300000 ms, onFinish stops the
     * refresh and shows the failure state.
     */
    class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // counterDownTimer is not cancelled here because it is the timer that has just
            // finished.
            if (timer != null) {
                timer.cancel();
            }
            if (timerDown != null) {
                timerDown.cancel();
            }
            if (checkTimer != null) {
                checkTimer.cancel();
            }
            if (timer03 != null) {
                timer03.cancel();
            }
            tv_refresh.setVisibility(View.VISIBLE);
            tv_refreshing.setVisibility(View.GONE);
            showToast("数据加载超时");
            endAnim();
            // Hides the percentage and unit with INVISIBLE rather than GONE, then shows the
            // failure icon and a retry message in tv_refresh_ago.
            tv_percent.setVisibility(View.INVISIBLE);
            ll_Mb.setVisibility(View.INVISIBLE);
            tv_refresh_ago.setVisibility(View.VISIBLE);
            tv_refresh_ago.setText("刷新失败请重试");
            iv_loadFailure.setVisibility(View.VISIBLE);
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sweeps the circle from its current value back to 0 in 1 second.
                            android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(circle_progress, "progress", circle_progress.getProgress(), 0.0f);
                            anim.setInterpolator(new DecelerateInterpolator());
                            anim.setDuration(1000);
                            anim.start();
                        }
                    });
                }
            }, 0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Called on the main thread for every String posted on EventBus, whatever its value, including
     * this fragment's own "1". It reloads with isRefresh false, which shows the refresh button and
     * loads details without starting a refresh task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshData(String refresh) {
        loadDetailData(false,false);
    }
}
