/*
 * Drives the app end to end, one test per job a user does. Each test starts from launch and sends
 * the device commands such as tap, type, longtap, back and wait. It then checks the text of the
 * resulting screen, the top activity, the numbers saved in preferences or Conf's fields. The
 * server started by AppCase answers the app's calls, so the SMS codes, packages and fees come from
 * its account data.
 */
package com.sydelix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.sydelix.phone.common.Conf;
import com.sydelix.phone.modules.common.PhonesEntity;
import com.sydelix.phone.modules.common.activity.HomeActivity;
import com.sydelix.phone.modules.home.activity.DeviceInfoActivity;
import com.sydelix.phone.modules.mine.activity.CodeLoginActivity;
import com.sydelix.phone.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** One test a job of the app, each from the app's start. */
public class JobsTest extends AppCase {

    /**
     * With nothing saved, home fills its cards from the example number and shows iv_example; its
     * 立即添加 button leads to adding a number.
     */
    @Test
    public void homeShowsTheExampleNumberWhenNoneIsSaved() {
        String screen = device.launch();
        assertShows(screen, "tv_percent TextView \"712.00\"", "tv_CurCost TextView \"71.20元\"",
                "tv_billExtra TextView \"42.60元\"", "国内主叫  (总量200分钟)", "可用132分钟",
                "国内通用流量  (总量1024.0M)", "本月话费详单", "套餐及固定费", "已订业务", "来电显示",
                "生效时间：2022-03-15", "tv_name TextView \"彩铃\"", "您还未添加您的手机号码", "tv_open TextView \"立即添加\"");
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.iv_example).getVisibility());
        assertTrue(run("tap 立即添加").startsWith("[AddNumberActivity]"));
    }

    /**
     * The number added before the relaunch is read back from preferences as current, so the add
     * link is gone. It has no service password, so home offers 立即开启, which opens the password
     * setup.
     */
    @Test
    public void homeShowsTheSavedCurrentNumber() {
        device.launch();
        addNumber("13812345678");
        String screen = relaunch();
        assertShows(screen, "tv_phones TextView \"13812345678\"", "tv_billExtra TextView \"8.90元\"",
                "花卡宝藏版19元", "通过密码登录可实现实时刷新", "tv_open TextView \"立即开启\"");
        assertFalse(screen.contains("tv_addNm"));
        assertTrue(run("tap 立即开启").startsWith("[SetServicePwActivity]"));
    }

    /**
     * Numbers are saved in the order added, so index 0 is 13812345678. Tapping it in the popup
     * sets its isCurNumber to "1" and the other's to "0", and the credit and booked tabs then show
     * its package rather than the other number's.
     */
    @Test
    public void switchingNumberMakesItCurrentAndReloadsTheOtherTabs() {
        device.launch();
        addNumber("13812345678");
        addNumber("13012345678");
        String popup = run("tap tv_phones");
        assertShows(popup, "--- popup ---", "+ 添加号码", "tv_number TextView \"13812345678\"",
                "tv_number TextView \"13012345678\"");
        String screen = run("tap 13812345678");
        assertShows(screen, "tv_phones TextView \"13812345678\"", "花卡宝藏版19元");
        assertEquals("1", saved().get(0).getIsCurNumber());
        assertEquals("0", saved().get(1).getIsCurNumber());
        screen = run("tap rb_credit", "tap rb_booked");
        assertShows(screen, "花卡宝藏版19元");
        assertFalse(screen.contains("冰激凌套餐59元"));
    }

    @Test
    public void refreshPollsTheTaskItStartedUntilItIsDone() {
        // Tasks on this server take 1.5 seconds, so within the second wait of 6 the polled task
        // ends and the label goes from 刷新中… back to 刷新 with 刚刚刷新.
        startServer(1500);
        device.launch();
        addNumber("15012345678");
        run("wait 6");
        String screen = run("tap tv_refresh");
        assertShows(screen, "tv_refreshing TextView \"刷新中…\"");
        // The refresh link is hidden, not just relabelled, while the task runs.
        assertEquals(View.GONE, device.top().findViewById(R.id.tv_refresh).getVisibility());
        screen = run("wait 6");
        assertShows(screen, "tv_refresh TextView \"刷新\"", "tv_refresh_ago TextView \"刚刚刷新\"");
        assertFalse(screen.contains("刷新中…"));
    }

    @Test
    public void deviceInfoShowsMemoryStorageScreenAndSensors() {
        // 4,000,000,000 total and 1,000,000,000 available bytes leave 3,000,000,000 used, which
        // reads as 3.00 GB, so the screen divides by 1000 three times; 3 of 4 gives progress 75 of
        // 100.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000000000L;
        memory.availMem = 1000000000L;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        device.launch();
        String screen = run("tap tv_equipmentMsg");
        assertTrue(device.top() instanceof DeviceInfoActivity);
        assertShows(screen, "tv_title TextView \"设备信息\"", "tv_merUsed TextView \"已用3.00 GB\"",
                "tv_merCanUsed TextView \"可用1.00 GB\"", "mermery_progressBar ProgressBar progress=75/100",
                "tv_screenSp TextView \"IPS", "ppi\"", "tv_light TextView \"无\"");
        assertTrue(run("back").startsWith("[HomeActivity]"));
    }

    @Test
    public void marketLinksToastWithoutAMarketApp() {
        device.launch();
        assertShows(run("tap ll_upData"), "toast \"Couldn't launch the market !\"");
        assertShows(run("tap rb_mine", "tap rl_setting_praise"), "toast \"Couldn't launch the market !\"");
    }

    @Test
    public void addingANumberAsksItsOperatorThenOpensCodeLogin() {
        device.launch();
        assertTrue(run("tap rb_mine", "tap rl_mobiles").startsWith("[AddNumberActivity]"));
        String screen = run("type et_inputNumber 13012345678", "tap bt_login");
        assertTrue(device.top() instanceof CodeLoginActivity);
        assertShows(screen, "tv_title TextView \"登录\"", "tv_phone TextView \"13012345678\"");
        assertEquals("unicom", Conf.type);
        assertFalse(Conf.isMobileNumber);
    }

    @Test
    public void codeLoginSavesTheNumberAsCurrentAndRefreshesHome() {
        device.launch();
        run("tap tv_addNm", "type et_inputNumber 13812345678", "tap bt_login");
        // The get-code button starts a countdown, so its text begins with 重新获取( followed by the
        // count.
        assertShows(run("tap tv_getCode"), "tv_getCode TextView \"重新获取(");
        assertShows(run("type et_code " + server.smsCode("13812345678"), "tap bt_login"),
                "[HomeActivity]", "tv_phones TextView \"13812345678\"", "tv_refresh_ago TextView \"刚刚刷新\"");
        PhonesEntity.DataBean.ListBean bean = saved().get(0);
        assertEquals("13812345678", bean.getPhone());
        assertEquals("mobile", bean.getType());
        assertEquals("1", bean.getIsCurNumber());
        // The saved sign is 32 characters long, and a refresh task id is stored with it.
        assertEquals(32, bean.getSign().length());
        assertFalse(bean.getTaskId().isEmpty());
    }

    @Test
    public void servicePasswordIsSetAndMarksTheSavedNumber() {
        device.launch();
        addNumber("13812345678");
        run("tap 立即开启");
        assertShows(run("tap tv_forgetPw"), "--- dialog ---", "MMCZ发送至10086");
        run("tap 知道了");
        // An empty password only shows a toast.
        assertShows(run("tap bt_login"), "toast \"请输入服务密码\"");
        run("type et_code 888888", "tap bt_login");
        assertTrue(device.top() instanceof HomeActivity);
        assertTrue(savedJson().contains("\"hasPassword\":\"1\""));
        assertFalse(run("wait 1").contains("立即开启"));
    }

    @Test
    public void savedNumbersAreMadeCurrentAndDeleted() {
        device.launch();
        addNumber("13812345678");
        addNumber("13012345678");
        assertShows(run("tap rb_mine", "tap rl_mobiles"), "[AddedNumberActivity]", "共添加2个手机号");
        assertShows(run("tap 13812345678"), "[HomeActivity]", "tv_phones TextView \"13812345678\"");
        run("tap rb_mine", "tap rl_mobiles");
        assertShows(run("longtap 13812345678"), "[AddedNumberActivity]", "确定删除该号码吗？");
        assertShows(run("tap 确定"), "共添加1个手机号");
        assertEquals("13012345678", saved().get(0).getPhone());
        assertEquals("1", saved().get(0).getIsCurNumber());
    }

    @Test
    public void monthlyBillsShowSixMonthsOfTheExampleNumber() {
        device.launch();
        String screen = run("tap rb_credit", "wait 2.5");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        String title = new SimpleDateFormat("MM").format(lastMonth.getTime());
        assertShows(screen, "\"本月\"", "\"" + title + "\"", "本月话费详单", "上网费", "2.00");
        assertFalse(screen.contains("12.30"));
        assertShows(run("tap " + title), title + "话费详单", "语音通信费", "12.30");
    }

    @Test
    public void bookedPackagesListTheirItemsWithSeparatorsBetweenThem() {
        device.launch();
        String screen = run("tap rb_credit", "tap rb_booked");
        assertShows(screen, "基础套餐", "4G飞享套餐58元", "生效时间：2023-01-01", "增值业务", "流量加油包10元", "彩铃");
        ViewGroup list = device.top().findViewById(R.id.ll_container);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(row.findViewById(R.id.tv_head) != null ? "H" : row.findViewById(R.id.tv_name) != null ? "I" : "-");
        }
        assertEquals("HIHI-I-I", rows.toString());
    }

    @Test
    public void mineCountsTheSavedNumbersAndShowsTheVersion() {
        device.launch();
        assertShows(run("tap rb_mine"), "tv_mobileNm TextView \"还未添加\"", "tv_versionNb TextView \"1.0\"");
        addNumber("13812345678");
        assertShows(run("tap rb_mine"), "tv_mobileNm TextView \"1个\"");
    }

    @Test
    public void feedbackIsSentToTheServer() {
        device.launch();
        run("tap rb_mine");
        assertTrue(run("tap rl_setting_question_return").startsWith("[QuestionReturnActivity]"));
        assertShows(run("tap bt_submit"), "toast \"请输入反馈内容\"");
        String screen = run("type et_content 希望支持电信号码", "tap bt_submit");
        assertShows(screen, "[HomeActivity]", "toast \"感谢您的反馈\"");
    }

    @Test
    public void invitingFriendsOpensTheSharePanelAndToastsTheResult() {
        device.launch();
        String panel = run("tap rb_mine", "tap rl_invitation");
        assertShows(panel, "--- dialog ---", "推荐你试试哟", "新浪微博", "QQ空间", "微信朋友圈");
        assertShows(run("tap 微信"), "toast \"分享成功啦\"");
        run("tap rl_invitation");
        assertShows(run("back"), "toast \"分享取消了\"");
    }

    @Test
    public void weChatCallbackIsDeclaredAndClosesItself() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, "com.sydelix.phone.wxapi.WXEntryActivity");
        assertTrue(app.getPackageManager().getActivityInfo(name, 0).exported);
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, new Intent().setComponent(name)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
