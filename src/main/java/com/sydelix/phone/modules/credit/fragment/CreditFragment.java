/*
 * Hosts MonthFragment and BookedFragment as children in one container and switches between them
 * from a radio group by hiding one and showing the other, so neither child is recreated. The
 * children are added once under the tags "month" and "booked" and are found by tag when the view
 * is built again. The fragment registers with the default EventBus in initView and unregisters in
 * onDestroyView. Any posted String event reloads both children through refreshData.
 */
package com.sydelix.phone.modules.credit.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sydelix.phone.R;
import com.sydelix.phone.modules.common.fragment.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CreditFragment extends BaseFragment {

    private RadioGroup rg_credit;
    private MonthFragment monthFragment;
    private BookedFragment bookedFragment;

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        rg_credit = (RadioGroup) view.findViewById(R.id.rg_credit);
        RadioButton childAt = (RadioButton) rg_credit.getChildAt(0);
        // The first button is checked before the listener is set, so no transaction runs for it;
        // initFragment shows the month child to match.
        childAt.setChecked(true);
        rg_credit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                switch (checkedId) {
                    case R.id.rb_month:

                        ft.hide(bookedFragment).show(monthFragment);
                        break;
                    case R.id.rb_booked:
                        ft.hide(monthFragment).show(bookedFragment);
                        break;

                    // Any other id commits an empty transaction and changes nothing.
                    default:
                        break;
                }

                ft.commit();
            }
        });

        initFragment();
    }

    private void initFragment() {
        // A recreated view finds the two children still in the child fragment manager.
        monthFragment = (MonthFragment) getChildFragmentManager().findFragmentByTag("month");
        bookedFragment = (BookedFragment) getChildFragmentManager().findFragmentByTag("booked");
        // Only the month child is checked, on the rule that both children are always added
        // together in one transaction.
        if (monthFragment == null) {
            monthFragment = new MonthFragment();
            bookedFragment = new BookedFragment();
            //同时添加两个Fragment到当前Fragment当中
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, monthFragment, "month").
                    add(R.id.fragment_container, bookedFragment, "booked").commit();
        }
        //隐藏BookedFragment，显示MonthFragment
        getChildFragmentManager().beginTransaction().hide(bookedFragment).show(monthFragment).commit();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_create;
    }

    /**
     * The null checks cover calls made before initFragment has set the children; each child then
     * starts its own request.
     */
    public void refreshData() {

        if (bookedFragment != null) {
            bookedFragment.loadData();
        }

        if (monthFragment != null) {

            monthFragment.getSixMonthData();
        }

    }

    /**
     * The posted String's value is ignored; every String event posted to the default bus triggers
     * a full refresh on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshData(String refresh) {
        refreshData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the register call in initView, since EventBus throws if
        // the same subscriber registers twice when the view is created again.
        EventBus.getDefault().unregister(this);
    }

}
