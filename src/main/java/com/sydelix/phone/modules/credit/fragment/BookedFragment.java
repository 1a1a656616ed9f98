/*
 * Shows the subscribed packages of the current phone number. initView calls loadData, which first
 * picks the number, sign and carrier from the phone list saved in shared preferences, or falls
 * back to a sample number, and then sends phone and sign to the mobile or unicom package path
 * through CommonFacade. On success the callback clears ll_container and rebuilds it from the
 * response, and on failure it shows the error message as a toast. The static Conf.isMobileNumber
 * picks both the request path and the parsing branch, so it must not change between the request
 * and its response.
 */
package com.sydelix.phone.modules.credit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import com.sydelix.phone.modules.common.fragment.BaseFragment;
import com.sydelix.phone.modules.common.utils.SharedPreferencesUtils;
import com.sydelix.phone.modules.common.utils.StringUtils;
import com.sydelix.phone.modules.credit.entity.BookedEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class BookedFragment extends BaseFragment {
    private LinearLayout ll_container;
    private LayoutInflater layoutInflater;

    private ImageView iv_example;

    /**
     * True while the sample number is being shown; it decides whether iv_example is visible.
     */
    private boolean isExampleNm;
    private String reqNumber;
    private String sign;

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // Built from the host activity and reused for every header, row and separator added to
        // ll_container.
        layoutInflater = LayoutInflater.from(mActivity);
        ll_container = (LinearLayout) view.findViewById(R.id.ll_container);
        iv_example = (ImageView) view.findViewById(R.id.iv_example);

        // Runs on each view creation, so the package list is fetched again whenever the view is
        // rebuilt.
        loadData();
    }


    private void initReqParams() {
        // The empty default means that a missing saved list takes the sample-number branch.
        String phonesJsonStr = (String) SharedPreferencesUtils.getParam(mActivity, "LOCAL_SAVA_NUMBERS", "");
        if (StringUtils.isEmpty(phonesJsonStr)) {
            //如果是空 就请求默认的样例数据
            isExampleNm = true;
            // Conf.isMobileNumber is a static flag shared across the app. The sample number always
            // uses the mobile endpoint with an empty sign.
            Conf.isMobileNumber = true;
            sign = "";
            reqNumber = "13800000000";
        } else {
            //如果不为空 就取本地保存的当前号码
              getLocalInfo(phonesJsonStr);

        }
        // When the saved list has no entry marked current, getLocalInfo changes nothing, so this
        // flag, reqNumber and sign keep their values from the previous load, and the number and
        // sign are null on the first load.
        if (isExampleNm) {
            iv_example.setVisibility(View.VISIBLE);
        } else {
            iv_example.setVisibility(View.GONE);

        }
    }

    public void loadData() {
        initReqParams();

        HashMap<String, String> map = new HashMap<>();
        map.put("phone", reqNumber);
        map.put("sign", sign);

        String reqUrl = "";
        // The flag was just set by initReqParams, so the path matches the number chosen above.
        if (Conf.isMobileNumber) {

            reqUrl = "/operator/mobile/package";
        } else {
            reqUrl = "/operator/unicom/package";

        }

        CommonFacade.getInstance().exec(reqUrl, map, true, new ViewCallBack() {
            @Override
            public void onSuccess(Object response) throws Exception {
                JSONObject jo_main = (JSONObject) response;
                // Clearing first keeps a repeated load, such as a refresh, from appending a second
                // copy of the list.
                ll_container.removeAllViews();

                if (Conf.isMobileNumber) {
                    // Mobile responses are mapped by Gson onto BookedEntity, and each package
                    // becomes a header row followed by its item rows.
                    BookedEntity bookedEntity = GsonImpl.get().toObject(jo_main.toString(), BookedEntity.class);
                    List<BookedEntity.DataBeanX.PackageBean> lis_package = bookedEntity.getData().getPackageX();
                    // When StringUtils.isEmptyList reports no packages, the container stays empty
                    // after the clear above.
                    if (!StringUtils.isEmptyList(lis_package)) {
                        for (int i = 0; i < lis_package.size(); i++) {

                            BookedEntity.DataBeanX.PackageBean bean = lis_package.get(i);

                            View headbill = layoutInflater.inflate(R.layout.head_item, ll_container, false);
                            TextView tv_head = (TextView) headbill.findViewById(R.id.tv_head);
                            tv_head.setText(bean.getTitle());
                            ll_container.addView(headbill);

                            List<BookedEntity.DataBeanX.PackageBean.DataBean> listItems = bean.getData();
                            if (!StringUtils.isEmptyList(listItems)) {
                                for (int j = 0; j < listItems.size(); j++) {
                                    BookedEntity.DataBeanX.PackageBean.DataBean dataBean = listItems.get(j);
                                    View pagChild = layoutInflater.inflate(R.layout.child_besines_item, ll_container, false);
                                    TextView tv_name = (TextView) pagChild.findViewById(R.id.tv_name);
                                    tv_name.setText(dataBean.getName());
                                    if (!StringUtils.isEmpty(dataBean.getEffectTime())) {
                                        // The time is split as characters 0 to 3, 4 to 5 and the
                                        // rest, so "12345678" shows as "1234-56-78"; text shorter
                                        // than six characters throws
                                        // StringIndexOutOfBoundsException.
                                        String effectTime = dataBean.getEffectTime();
                                        ((TextView) pagChild.findViewById(R.id.tv_time))
                                                .setText("生效时间：" + effectTime.substring(0, 4)
                                                        + "-" + effectTime.substring(4, 6) + "-" + effectTime.substring(6));
                                    }
                                    // An item without an effective time is listed with an empty time.
                                    ll_container.addView(pagChild);
                                    // A separator goes between a package's items, not after its last one.
                                    if (j != listItems.size() - 1) {
                                        View viewLine = layoutInflater.inflate(R.layout.item_split_line, ll_container, false);
                                        ll_container.addView(viewLine);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The non-mobile response must carry a "data" object, because optJSONObject
                    // returns null when it is missing or not an object.
                    JSONObject jo_data = jo_main.optJSONObject("data");
                    View headbill = layoutInflater.inflate(R.layout.head_item, ll_container, false);
                    TextView tv_head = (TextView) headbill.findViewById(R.id.tv_head);
                    // This branch always shows one fixed header and one row holding the "package"
                    // string.
                    tv_head.setText("已定业务");
                    ll_container.addView(headbill);


                    View pagChild = layoutInflater.inflate(R.layout.child_besines_item, ll_container, false);
                    TextView tv_name = (TextView) pagChild.findViewById(R.id.tv_name);
                    tv_name.setText(jo_data.optString("package"));
                    // INVISIBLE hides the time but keeps its layout space, so the row keeps the
                    // same height as mobile rows.
                    pagChild.findViewById(R.id.tv_time).setVisibility(View.INVISIBLE);
                    ll_container.addView(pagChild);
                }
            }

            @Override
            public void onFailed(SimpleMsg simpleMsg) {
                // On failure the container is left as it was, so the list from an earlier load
                // stays on screen.
                showToast(simpleMsg.getErrMsg());
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_booked_credit;
    }

    /**
     * Parses the saved JSON and takes the entry whose isCurNumber is "1". The loop does not stop
     * at a match, so if several entries are marked, the last one wins. Any type other than
     * "mobile", including null, selects the unicom path.
     */
    private void getLocalInfo(String phonesJsonStr)
    {
        PhonesEntity phonesEntity = GsonImpl.get().toObject(phonesJsonStr, PhonesEntity.class);
        List<PhonesEntity.DataBean.ListBean> list = phonesEntity.getData().getList();

        for (Iterator<PhonesEntity.DataBean.ListBean> iterator = list.iterator(); iterator.hasNext();)
        {
            PhonesEntity.DataBean.ListBean bean = iterator.next();

            if ("1".equals(bean.getIsCurNumber())) {
                reqNumber = bean.getPhone();
                sign = bean.getSign();
                isExampleNm = false;

                if ("mobile".equals(bean.getType())) {
                    Conf.isMobileNumber = true;
                } else {
                    Conf.isMobileNumber = false;
                }
            }
        }
    }
}
