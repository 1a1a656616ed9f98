package com.sydelix.phone.modules.common.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.sydelix.phone.R;
import com.sydelix.phone.modules.common.control.LoadingDialog;

/**
 * Base for the app's activities: one reused Toast and one managed dialog (loading or alert) at a
 * time, as BaseFragment does for fragments.
 */
public class BaseActivity extends FragmentActivity {
    public boolean isDestroy;
    protected Context mContext;
    protected Toast toast;
    protected Dialog managedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    protected void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }

    public void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public void showLoadingDialog() {
        if (!isDestroy) {
            dismissDialog();
            managedDialog = new LoadingDialog(this, R.layout.dialog_layout, R.style.DialogTheme);
            managedDialog.setCancelable(false);
            managedDialog.show();
        }
    }

    public void dismissDialog() {
        if (!isDestroy) {
            if (managedDialog != null && managedDialog.isShowing()) {
                managedDialog.dismiss();
            }
            managedDialog = null;
        }
    }

    /**
     * Shows the managed alert with title, message and an ok button, plus a cancel button when
     * showCancel is true; cancelable lets back/outside taps close it. Each button hands its own
     * view to the listener given for it (the dialog also closes itself on a tap).
     */
    public void showSimpleAlertDialog(String title, String msg, String okText, String cancelText, boolean cancelable,
                                      boolean showCancel, final View.OnClickListener ok, final View.OnClickListener cancel) {
        if (isDestroy) {
            return;
        }
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ok.onClick(((AlertDialog) dialog).getButton(which));
                    }
                });
        if (showCancel) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel.onClick(((AlertDialog) dialog).getButton(which));
                }
            });
        }
        managedDialog = builder.create();
        managedDialog.show();
    }

    public void showSimpleAlertDialog(String title, String msg, String buttonText, boolean cancelable, View.OnClickListener ok) {
        showSimpleAlertDialog(title, msg, buttonText, null, cancelable, false, ok, null);
    }
}
