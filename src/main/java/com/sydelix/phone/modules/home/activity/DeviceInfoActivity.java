/*
 * Shows a read-only snapshot of the phone: model, brand and Android release, RAM and SD usage with
 * progress bars, network addresses and carrier, screen figures, and whether four sensors exist.
 * onCreate inflates the layout and then calls initView. initView looks up each view and fills it
 * once from AgentUtil, DensityUtil and SensorManager, and nothing is refreshed after that. The
 * back arrow is the only control that reacts to input, and it closes the screen.
 */
package com.sydelix.phone.modules.home.activity;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydelix.phone.R;
import com.sydelix.phone.modules.common.activity.BaseActivity;
import com.sydelix.phone.modules.common.utils.AgentUtil;
import com.sydelix.phone.modules.common.utils.DensityUtil;

/**
 * 软件名称: sydelix.phone <br>
 * 类描述: 设备信息<br>
 */
public class DeviceInfoActivity extends BaseActivity {

    /**
     * View references found in initView and used only there, so every value shown is read once
     * when the screen opens.
     */
    private ImageView mIvBack;
    private TextView mTvTitle;
    private TextView tv_deviceName;
    private TextView tv_brand;
    private TextView mTvCpuUsed;
    private ProgressBar mCpuProgressBar;
    private TextView mTvCpuCanUse;
    private TextView mTvMerUsed;
    private TextView mTvMerCanUsed;
    private ProgressBar mMermeryProgressBar;
    private TextView mTvSdUsed;
    private TextView mTvSdCanUsed;
    private ProgressBar mStorygeProgressBar;
    private TextView mTvIpAddr;
    private TextView mTvCarType;
    private TextView mTvCarIpAddr;
    private TextView mTvScreenSp;
    private TextView mTvShowPx;
    private TextView mTvDensity;
    private TextView mTvDirection;
    private TextView mTvSpeedUp;
    private TextView mTvNear;
    private TextView mTvLight;
    private TextView mTvRuningTm;
    private TextView mTvLastStartTm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_activity_deviceinfo);
        // Must come after setContentView, because every findViewById in initView looks in that
        // layout.
        initView();
    }

    private void initView() {
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("设备信息");
        tv_deviceName = (TextView) findViewById(R.id.tv_deviceName);
        tv_deviceName.setText(AgentUtil.getMobileModel());
        tv_brand = (TextView) findViewById(R.id.tv_brand);
        tv_brand.setText(AgentUtil.getMobileBrand() + " " + AgentUtil.getAndroidRelease());
        mTvCpuUsed = (TextView) findViewById(R.id.tv_cpuUsed);
        long canUsememory = AgentUtil.getAvailMemory(mContext);
        // The used figure below is derived from the total, in bytes.
        long totalmemory = AgentUtil.getTotalMemory(mContext);
        long usedmemory = totalmemory - canUsememory;
        mTvMerUsed = (TextView) findViewById(R.id.tv_merUsed);
        mTvMerCanUsed = (TextView) findViewById(R.id.tv_merCanUsed);
        mMermeryProgressBar = (ProgressBar) findViewById(R.id.mermery_progressBar);
        mTvMerUsed.setText("已用" + Formatter.formatFileSize(mContext, usedmemory));
        mTvMerCanUsed.setText("可用" + Formatter.formatFileSize(mContext, canUsememory));
        // The longs are widened to double before dividing so integer division does not cut the
        // ratio to zero; for example 3,000,000,000 used of 4,000,000,000 total gives 0.75, times
        // 100, cast to 75.
        mMermeryProgressBar.setProgress((int) (((double) usedmemory / totalmemory) * 100));

        long totalSd = AgentUtil.getSDtotalSize();
        long canUseSd = AgentUtil.getSDavailableSize();
        long usedSd = totalSd - canUseSd;
        mTvSdUsed = (TextView) findViewById(R.id.tv_sdUsed);
        mTvSdCanUsed = (TextView) findViewById(R.id.tv_sdCanUsed);
        mStorygeProgressBar = (ProgressBar) findViewById(R.id.storyge_progressBar);
        // The SD figures are printed as raw numbers with a GB suffix rather than through Formatter
        // as memory is, so the unit shown is right only if AgentUtil returns whole gigabytes.
        mTvSdUsed.setText("已用" + usedSd + "GB");
        mTvSdCanUsed.setText("可用" + canUseSd + "GB");
        // Same percentage rule as memory: total 64 and available 16 give used 48, and 48 / 64 *
        // 100 gives 75.
        mStorygeProgressBar.setProgress((int) (((double) usedSd / totalSd) * 100));

        mTvIpAddr = (TextView) findViewById(R.id.tv_ipAddr);
        mTvIpAddr.setText(AgentUtil.getWIFILocalIpAdress(mContext));
        mTvCarType = (TextView) findViewById(R.id.tv_carType);
        mTvCarType.setText(AgentUtil.getSimOperatorInfo(mContext));
        mTvCarIpAddr = (TextView) findViewById(R.id.tv_carIpAddr);
        mTvCarIpAddr.setText(AgentUtil.getLocalIpAddress());
        mTvScreenSp = (TextView) findViewById(R.id.tv_screenSp);
        // Only the first three characters of the measured value are kept after the IPS prefix; a
        // value shorter than three characters makes substring throw
        // StringIndexOutOfBoundsException.
        mTvScreenSp.setText("IPS" + AgentUtil.getMeasureSpValue(this).substring(0, 3));
        mTvShowPx = (TextView) findViewById(R.id.tv_showPx);
        mTvShowPx.setText(AgentUtil.getResolutionValue(this));
        mTvDensity = (TextView) findViewById(R.id.tv_density);
        mTvDensity.setText(DensityUtil.getDensityValue(this) + "ppi");
        mTvDirection = (TextView) findViewById(R.id.tv_direction);
        mTvSpeedUp = (TextView) findViewById(R.id.tv_speedUp);
        mTvNear = (TextView) findViewById(R.id.tv_near);
        mTvLight = (TextView) findViewById(R.id.tv_light);
        // getDefaultSensor returns null when the device has no sensor of the requested type, so
        // each of the four checks below writes 无 (none) or 有 (present) into its row: gyroscope,
        // accelerometer, proximity and light.
        SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
            mTvDirection.setText("无");
        } else {
            mTvDirection.setText("有");
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            mTvSpeedUp.setText("无");
        } else {
            mTvSpeedUp.setText("有");
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
            mTvNear.setText("无");
        } else {
            mTvNear.setText("有");
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) == null) {
            mTvLight.setText("无");
        } else {
            mTvLight.setText("有");
        }

    }
}
