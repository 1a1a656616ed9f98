package com.sydelix.phone.modules.common.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sydelix.phone.R;
import com.sydelix.phone.common.Conf;
import com.sydelix.phone.common.MaAgent;
import com.sydelix.phone.modules.common.utils.LogUtil;
import com.sydelix.phone.modules.credit.fragment.CreditFragment;
import com.sydelix.phone.modules.home.fragment.HomeFragment;
import com.sydelix.phone.modules.mine.fragment.MineFragment;

/**
 * 软件名称: sydelix.phone <br>
 * 类描述: 主页，底部三个标签：首页、账单、我的 <br>
 * The three tab fragments are added once and switched with hide and show. The banner
 * (mRlOpenRefresh) is filled by HomeFragment and shows on the Home tab only.
 */
public class HomeActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    public View mRlOpenRefresh;
    public TextView mTvRefresh;
    public TextView mTvOpen;
    private RadioGroup mRgTab;
    private HomeFragment homeFragment;
    private CreditFragment creditFragment;
    private MineFragment mineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_home);
        // Set before the fragments are added: MineFragment shows it when its view is made.
        try {
            MaAgent.appver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log_error("versionName", e);
        }
        initView();
    }

    private void initView() {
        mRlOpenRefresh = findViewById(R.id.rl_openRefresh);
        mTvRefresh = (TextView) findViewById(R.id.tv_openRefresh);
        mTvOpen = (TextView) findViewById(R.id.tv_open);
        // A recreated activity (after a rotation, say) gets its fragments back from its saved
        // state; only a new one adds them.
        homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
        creditFragment = (CreditFragment) getSupportFragmentManager().findFragmentByTag("credit");
        mineFragment = (MineFragment) getSupportFragmentManager().findFragmentByTag("mine");
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            creditFragment = new CreditFragment();
            mineFragment = new MineFragment();
            // commitNow, so the fragments are in place when onCreate returns; their views are made
            // when the activity starts.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_main, homeFragment, "home")
                    .add(R.id.fl_main, creditFragment, "credit")
                    .add(R.id.fl_main, mineFragment, "mine")
                    .hide(creditFragment).hide(mineFragment)
                    .commitNow();
        }
        mRgTab = (RadioGroup) findViewById(R.id.rg_tab);
        mRgTab.setOnCheckedChangeListener(this);
        mRgTab.check(R.id.rb_home);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (checkedId) {
            case R.id.rb_home:
                ft.hide(creditFragment).hide(mineFragment).show(homeFragment);
                mRlOpenRefresh.setVisibility(Conf.isShowRemind ? View.VISIBLE : View.GONE);
                break;
            case R.id.rb_credit:
                ft.hide(homeFragment).hide(mineFragment).show(creditFragment);
                mRlOpenRefresh.setVisibility(View.GONE);
                break;
            case R.id.rb_mine:
                ft.hide(homeFragment).hide(creditFragment).show(mineFragment);
                mRlOpenRefresh.setVisibility(View.GONE);
                break;
        }
        ft.commitNow();
    }

    /**
     * Code login, the service password and the saved numbers start this (singleTask) activity
     * again: go back to the Home tab and reload it with the extras they pass.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mRgTab.check(R.id.rb_home);
        homeFragment.loadDetailData(intent.getBooleanExtra("isRefresh", false),
                intent.getBooleanExtra("isNewNm", false));
    }
}
