/*
 * Base for fragments hosted by a BaseActivity: onAttach keeps the host in mActivity, and
 * onCreateView inflates the layout from getLayoutId, passes it to initView and then logs the
 * class's simple name. Each fragment also holds one reusable Toast and at most one managed loading
 * dialog. Every dialog call does nothing once the host's isDestroy flag is set. The toast and
 * dialog methods read mActivity, so they must run after onAttach.
 */
package com.sydelix.phone.modules.common.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sydelix.phone.R;
import com.sydelix.phone.modules.common.activity.BaseActivity;
import com.sydelix.phone.modules.common.control.LoadingDialog;
import com.sydelix.phone.modules.common.utils.LogUtil;

public abstract class BaseFragment extends Fragment {
    protected Toast toast;
    protected Dialog managedDialog;

    public void showToast(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    public void showToast(String msg, int duration) {
        // One Toast is reused, so a new message replaces the text of the current one rather than
        // queuing a second toast.
        if (toast == null) {
            toast = Toast.makeText(mActivity, msg, duration);
        } else {
            toast.setText(msg);
            toast.setDuration(duration);
        }
        toast.show();
    }

    public void showLoadingDialog() {
        if (!mActivity.isDestroy) {
            // Dropping the earlier dialog first means a second call never leaves an old dialog on
            // screen with no reference to dismiss it.
            dismissDialog();
            managedDialog = new LoadingDialog(mActivity, R.layout.dialog_layout, R.style.DialogTheme);

            // Not cancelable means the back key cannot close it; only dismissDialog does.
            managedDialog.setCancelable(false);
            managedDialog.show();
        }
    }

    public void showLoadingDialog(boolean isDialogCanDismiss) {
        if (!mActivity.isDestroy) {
            dismissDialog();
            managedDialog = new LoadingDialog(mActivity, R.layout.dialog_layout, R.style.DialogTheme);

            managedDialog.setCancelable(isDialogCanDismiss);
            managedDialog.show();
        }
    }

    public void dismissDialog() {
        // After the host is destroyed nothing happens here, and managedDialog keeps whatever it
        // held.
        if (!mActivity.isDestroy) {
            if (managedDialog != null && managedDialog.isShowing()) {
                managedDialog.dismiss();
            }
            managedDialog = null;
        }
    }

    protected BaseActivity mActivity;

    protected BaseActivity getHoldingActivity() {
        return mActivity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity; any other activity type throws ClassCastException here.
        mActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the returned view to the fragment manager.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view, savedInstanceState);
        LogUtil.log_msg(getClass().getSimpleName());
        return view;
    }

    protected abstract int getLayoutId();

    /**
     * 初始化View及控件事件
     *
     * @param view
     * @param savedInstanceState
     */
    protected abstract void initView(View view, Bundle savedInstanceState);
}
