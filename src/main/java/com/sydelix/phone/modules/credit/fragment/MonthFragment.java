/*
 * Shows itemised phone bills for the current month and the five months before it, with one pager
 * page for each month. initView builds six MonthHeadEntity items, each holding a tab title and a
 * year-plus-two-digit-month request value. getSixMonthData then reads the current number and sign,
 * sends one bill request per month, and after two seconds binds the tab indicator and pager on the
 * UI thread. Each reply stores its parsed bill in the list item whose month matches, and a reply
 * that arrives after binding triggers notifyDataSetChanged. The static Conf.isMobileNumber flag,
 * set by initReqParams, picks both the endpoint and which of the two bill types a page shows.
 */
package com.sydelix.phone.modules.credit.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.SpringBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;
import com.sydelix.phone.R;
import com.sydelix.phone.common.Conf;
import com.sydelix.phone.common.GsonImpl;
import com.sydelix.phone.facade.CommonFacade;
import com.sydelix.phone.facade.ViewCallBack;
import com.sydelix.phone.modules.common.PhonesEntity;
import com.sydelix.phone.modules.common.fragment.BaseFragment;
import com.sydelix.phone.modules.common.utils.DensityUtil;
import com.sydelix.phone.modules.common.utils.SharedPreferencesUtils;
import com.sydelix.phone.modules.common.utils.StringUtils;
import com.sydelix.phone.modules.credit.entity.MonthHeadEntity;
import com.sydelix.phone.modules.credit.entity.MonthHeadEntity.MonthEntity;
import com.sydelix.phone.modules.credit.entity.MonthHeadEntity.MonthUnicomEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Fragment 六个月的
 */
public class MonthFragment extends BaseFragment {
    /**
     * Stays null until the timer callback binds the pager, and loadData replies check it to decide
     * whether the pages must be rebound.
     */
    private IndicatorViewPager indicatorViewPager;
    /**
     * Six month items in tab order, with index 0 as the current month; initView fills it and
     * loadData replies attach parsed bills, matching on month.
     */
    private List<MonthHeadEntity> list = new ArrayList<>();
    /**
     * Set in the timer callback just before setAdapter, so it exists by the time the adapter
     * inflates tabs and pages.
     */
    private LayoutInflater inflate;
    /**
     * One holder field shared by every page; each getViewForPage call points it at the holder of
     * the page being bound.
     */
    private ViewHolder viewHolder = null;
    private View view;
    /**
     * Set in the timer callback and applied as the starting text colour of every tab.
     */
    private int unSelectColor;// 未选中的
    /**
     * True only when no saved numbers exist, and then every page shows the example image.
     */
    private  boolean isExampleNm;//是否是示例号

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        this.view = view;

        // Each pass starts from a fresh Calendar, so the offset -i is counted from today and not
        // from the previous pass.
        for (int i = 0; i < 6; i++) {
            Calendar calendar = Calendar.getInstance();
            String title = "";
            if (i == 0) {
                title = "本月";
            } else {
                // Calendar.add also rolls the year: in February, i = 2 gives December of the
                // previous year, so the title is "12" and postData is that year followed by "12".
                calendar.add(Calendar.MONTH, -i);
                title = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                if (title.length() == 1)
                    title = "0" + title;
            }
            // Calendar months start at zero, hence the +1, and padding keeps postData six
            // characters long; month 3 becomes "03".
            String monthDate = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            if(monthDate.length() == 1)
                monthDate="0"+monthDate;
            String postData = calendar.get(Calendar.YEAR) + monthDate;
            MonthHeadEntity mEntity = new MonthHeadEntity(title,postData);
            list.add(mEntity);
        }
        // Requests start only after all six items exist, since each reply looks up its item by
        // month.
        getSixMonthData();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_month_credit;
    }

    private String reqNumber ;//请求参数的电话号码
    private String sign ;//请求参数的签名

    /**
     * 获取6个月的数据
     */
    public void getSixMonthData() {
        //初始化请求的参数
        initReqParams();
        //获取六个月来的数据
        for (int i = 0; i < list.size(); i++) {
            // All six requests go out at once, so replies may come back in any order and are
            // matched to their items by the month string.
            loadData(list.get(i).getMonth());
        }
        //等待两秒，绑定数据
        final Timer timer = new Timer();
        // Binding waits a fixed 2000 ms and not for the replies: months answered by then appear on
        // the first bind, and later ones arrive through notifyDataSetChanged in loadData.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This is the Timer's only task, so its thread ends after this run.
                timer.cancel();
                // TimerTask runs on the Timer's own thread, while view and pager work has to run
                // on the main thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewPager viewPager =  view.findViewById(R.id.pager);
                        Indicator indicator =  (ScrollIndicatorView) view.findViewById(R.id.spring_indicator);
                        int selectColor = Color.parseColor("#ffffff");
                        // Kept in a field because getViewForTab reads it for each tab.
                        unSelectColor = Color.parseColor("#010101");
                        indicator.setOnTransitionListener(new OnTransitionTextListener()
                                .setColor(selectColor, unSelectColor));
                        indicator.setScrollBar(new SpringBar(mActivity, Color.parseColor("#498be7")));
                        // Keeps up to four pages on each side of the current page alive instead of
                        // rebuilding them.
                        viewPager.setOffscreenPageLimit(4);
                        indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
                        // Created before setAdapter so the adapter's first view calls can inflate
                        // layouts.
                        inflate = LayoutInflater.from(mActivity);
                        indicatorViewPager.setAdapter(indicatorAdapter);

                        // Opens on index 0, the current month, with no scroll animation.
                        indicatorViewPager.setCurrentItem(0, false);

                    }
                });
            }
        }, 2000);
    }

    /**
     * Requests the bill for one month, given as year plus two-digit month, for reqNumber and sign;
     * initReqParams must set these before this method runs.
     */
    private void loadData(final String month) {
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", reqNumber);
        map.put("sign", sign);
        map.put("month", month);
        String url = "/operator/mobile/billsInfo";
        // Conf.isMobileNumber has already been set by initReqParams, so all six requests use the
        // same endpoint. The reply reads the flag kept here: another number may change
        // Conf.isMobileNumber before it arrives.
        final boolean isMobileNumber = Conf.isMobileNumber;
        if( !isMobileNumber ){
            url = "/operator/unicom/billsInfo";
        }

        CommonFacade.getInstance().exec(url, map, true, new ViewCallBack() {
            @Override
            public void onSuccess(Object o) throws Exception {
                JSONObject jo_main = (JSONObject) o;
                // The flag is the one captured with the request, so the response is parsed into
                // the type that matches it.
                if( isMobileNumber ){
                    MonthEntity monthEntity = GsonImpl.get().toObject(jo_main.toString(), MonthEntity.class);
                    for (int i = 0; i < list.size(); i++) {
                        // The first item with a matching month is the only one updated; a reply
                        // whose month matches no item is parsed and then dropped.
                        if (list.get(i).getMonth().equals(month)) {
                            list.get(i).setEntity(monthEntity);
                            break;
                        }
                    }
                }else{
                    MonthUnicomEntity monthUnicomEntity = GsonImpl.get().toObject(jo_main.toString(), MonthUnicomEntity.class);
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getMonth().equals(month)) {
                            list.get(i).setUnicomEntity(monthUnicomEntity);
                            break;
                        }
                    }
                }
                // A reply after the pages were bound rebinds them.
                if (indicatorViewPager != null) {
                    indicatorAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * ViewPager适配器
     */
    private IndicatorViewPager.IndicatorPagerAdapter indicatorAdapter = new IndicatorViewPager.IndicatorViewPagerAdapter() {

        @Override
        public int getCount() {
            // Fixed at six to match the six items initView adds to list.
            return 6;
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            if (convertView == null) {
                convertView = inflate.inflate(R.layout.tab_top, container, false);
            }
            TextView textView = (TextView) convertView;
            // Converts 12 dp of horizontal padding into pixels for the screen density.
            int padding = DensityUtil.dip2px(mActivity, 12);
            textView.setPadding(padding, 0, padding, 0);
            textView.setText(list.get(position).getTitle());
            // Every tab starts out unselected; the transition listener set in the timer callback
            // recolours the selected tab.
            textView.setTextColor(unSelectColor);
            return convertView;
        }

        @Override
        public View getViewForPage(int position, View convertView, ViewGroup container) {
            // A new page view is inflated once and its child views are stored in its tag, so a
            // recycled view skips the findViewById lookups.
            if (convertView == null) {
                convertView = inflate.inflate(R.layout.fragment_tabmain_item, container, false);
                viewHolder = new ViewHolder();
                viewHolder.iv_example = convertView.findViewById(R.id.iv_example);
                viewHolder.tv_title = convertView.findViewById(R.id.tv_title);
                viewHolder.ll_bills = convertView.findViewById(R.id.ll_bills);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            MonthHeadEntity monthHead = list.get(position);
            viewHolder.tv_title.setText(monthHead.getTitle() + "话费详单");
            if(isExampleNm){
                viewHolder.iv_example.setVisibility(View.VISIBLE);
            }else {
                viewHolder.iv_example.setVisibility(View.GONE);
            }
            // The bill type shown is chosen by the current Conf.isMobileNumber, not by the flag
            // the reply was parsed with; a month with no entity of that type leaves ll_bills
            // unchanged.
            if( Conf.isMobileNumber ){
                MonthEntity monthEntity = monthHead.getEntity();
                if (monthEntity != null) {
                    List<MonthEntity.DataBean.BillBean> billBeanList = monthEntity.getData().getBill();
                    viewHolder.ll_bills.removeAllViews();//需要移除所有子View，不然会重复出现
                    // Each bill item becomes one name/value row added to ll_bills; a list that
                    // StringUtils.isEmptyList reports as empty leaves the container with no rows.
                    if (!StringUtils.isEmptyList(billBeanList)) {
                        for (int i = 0; i < billBeanList.size(); i++) {
                            MonthEntity.DataBean.BillBean billBean = billBeanList.get(i);
                            View view = inflate.inflate(R.layout.item_month_bill, viewHolder.ll_bills, false);
                            TextView tv_name = view.findViewById(R.id.tv_name);
                            tv_name.setText(billBean.getItemName());

                            TextView tv_value = view.findViewById(R.id.tv_value);
                            tv_value.setText(billBean.getItemValue());

                            viewHolder.ll_bills.addView(view);

                        }
                    }
                }
            }else{
                MonthUnicomEntity monthEntity = monthHead.getUnicomEntity();
                if (monthEntity != null) {
                    // Builds the same rows as the mobile branch, using the unicom item's name and
                    // value.
                    List<MonthUnicomEntity.DataBean> billBeanList = monthEntity.getData();
                    viewHolder.ll_bills.removeAllViews();//需要移除所有子View，不然会重复出现
                    if (!StringUtils.isEmptyList(billBeanList)) {
                        for (int i = 0; i < billBeanList.size(); i++) {
                            MonthUnicomEntity.DataBean billBean = billBeanList.get(i);
                            View view = inflate.inflate(R.layout.item_month_bill, viewHolder.ll_bills, false);
                            TextView tv_name = view.findViewById(R.id.tv_name);
                            tv_name.setText(billBean.getName());

                            TextView tv_value = view.findViewById(R.id.tv_value);
                            tv_value.setText(billBean.getValue());

                            viewHolder.ll_bills.addView(view);

                        }
                    }
                }
            }
            return convertView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: notifyDataSetChanged binds every page again.
            return PagerAdapter.POSITION_NONE;
        }
    };

    /**
     * Holds the three child views of one page so that rebinding does not search the layout again.
     */
    static class ViewHolder {
        private ImageView iv_example;
        private TextView tv_title;
        private LinearLayout ll_bills;
    }

    /**
     * Must run before loadData, because it sets the number, the sign and the Conf.isMobileNumber
     * flag that the requests use.
     */
    public void initReqParams() {
        String phonesJsonStr = (String) SharedPreferencesUtils.getParam(mActivity, "LOCAL_SAVA_NUMBERS", "");
        // With no saved numbers the fragment falls back to example mode, using a fixed number, an
        // empty sign and the mobile endpoint.
        if (StringUtils.isEmpty(phonesJsonStr)) {
            //显示示例
            isExampleNm = true;
            Conf.isMobileNumber = true;
            sign = "";
            reqNumber = "13900000000";
        } else {
            //获取电话号码和Sign
            getLocalInfo(phonesJsonStr);
        }
    }

    /**
     * 获取当前的电话号码和sgin
     * @param phonesJsonStr
     */
    private void getLocalInfo(String phonesJsonStr) {
        PhonesEntity phonesEntity = GsonImpl.get().toObject(phonesJsonStr, PhonesEntity.class);
        List<PhonesEntity.DataBean.ListBean> list = phonesEntity.getData().getList();
        for(PhonesEntity.DataBean.ListBean bean:list){
            // Every entry is checked, so when several are marked "1" the last one wins; when none
            // is, reqNumber, sign, isExampleNm and Conf.isMobileNumber keep their earlier values.
            if("1".equals(bean.getIsCurNumber())) {
                reqNumber = bean.getPhone();
                sign = bean.getSign();
                isExampleNm = false;
                // Any type other than "mobile" selects the unicom endpoint and the unicom bill
                // type.
                if("mobile".equals(bean.getType())){
                    Conf.isMobileNumber = true;
                }else{
                    Conf.isMobileNumber = false;
                }
            }
        }
    }
}
