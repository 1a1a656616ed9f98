/*
 * Checks the rules and error paths one at a time. These cover input checks when adding a number,
 * failed code logins, a second login of a known or expired number, refresh without a password or
 * past its time limit, deletion, the unicom layout, late replies, timers after closing, and
 * fragments after recreation. Some tests edit preferences or Conf first, or move the main looper's
 * clock.
 */
package com.sydelix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.sydelix.phone.common.Conf;
import com.sydelix.phone.modules.common.activity.HomeActivity;
import com.sydelix.phone.modules.common.utils.SharedPreferencesUtils;
import com.sydelix.phone.modules.credit.fragment.CreditFragment;
import com.sydelix.phone.modules.mine.activity.CodeLoginActivity;
import com.sydelix.phone.modules.mine.activity.SetServicePwActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends AppCase {

    @Test
    public void addNumberRejectsEmptyWrongAndTelecomNumbers() {
        device.launch();
        run("tap tv_addNm");
        assertShows(run("tap bt_login"), "toast \"请输入手机号\"");
        assertShows(run("type et_inputNumber 1381234567", "tap bt_login"), "toast \"请输入正确的手机号\"");
        assertShows(run("type et_inputNumber 12812345678", "tap bt_login"), "toast \"请输入正确的手机号\"");
        String screen = run("type et_inputNumber 18912345678", "tap bt_login");
        assertShows(screen, "[AddNumberActivity]", "toast \"暂不支持添加电信号码\"");
    }

    @Test
    public void codeLoginFailuresLetTheUserTryAgain() {
        device.launch();
        run("tap tv_addNm", "type et_inputNumber 13712345678", "tap bt_login");
        // An unknown number gets an error toast, and the code button resets to 重新获取 without a
        // countdown.
        assertShows(run("tap tv_getCode"), "toast \"未找到该号码的账户\"", "tv_getCode TextView \"重新获取\"");
        run("back", "tap tv_addNm", "type et_inputNumber 13812345678", "tap bt_login", "tap tv_getCode");
        // Picks a code that differs from the real one, so the wrong-code case can't pass by
        // matching it.
        String wrong = "000000".equals(server.smsCode("13812345678")) ? "111111" : "000000";
        String screen = run("type et_code " + wrong, "tap bt_login");
        assertShows(screen, "[CodeLoginActivity]", "toast \"验证码错误\"");
        // Failed logins save nothing, so the stored value is still empty.
        assertEquals("", savedJson());
    }

    @Test
    public void loggingInAKnownNumberAgainReplacesItsEntryAndRefreshes() {
        device.launch();
        addNumber("15012345678");
        addNumber("13012345678");
        String screen = addNumber("15012345678");
        assertShows(screen, "[HomeActivity]", "tv_phones TextView \"15012345678\"", "5G智享套餐128元");
        assertEquals(2, saved().size());
        assertEquals("13012345678", saved().get(0).getPhone());
        assertEquals("0", saved().get(0).getIsCurNumber());
        assertEquals("15012345678", saved().get(1).getPhone());
        assertEquals("1", saved().get(1).getIsCurNumber());
    }

    @Test
    public void reLoginAfter401KeepsTheOperatorOfTheNumberInUse() {
        device.launch();
        addNumber("13012345678");
        relaunch();
        // Conf.type is set to the wrong operator and the saved sign is replaced so the server
        // rejects it. The new login has to take unicom from the saved entry rather than from Conf.
        Conf.type = "mobile";
        SharedPreferencesUtils.setParam(RuntimeEnvironment.getApplication(), "LOCAL_SAVA_NUMBERS",
                savedJson().replace(saved().get(0).getSign(), "expired"));
        String screen = run("tap tv_refresh");
        assertTrue(device.top() instanceof CodeLoginActivity);
        assertShows(screen, "tv_title TextView \"刷新手机账单信息\"", "tv_phone TextView \"13012345678\"", "btn_refresh");
        run("tap tv_getCode");
        screen = run("type et_code " + server.smsCode("13012345678"), "tap bt_login");
        assertEquals("unicom", saved().get(0).getType());
        assertShows(screen, "[HomeActivity]", "套餐余量：冰激凌套餐59元");
    }

    @Test
    public void refreshOfANumberWithoutServicePasswordOpensItsSetup() {
        device.launch();
        addNumber("13812345678");
        String screen = run("tap tv_refresh");
        assertTrue(device.top() instanceof SetServicePwActivity);
        assertShows(screen, "tv_phone TextView \"13812345678\"");
    }

    @Test
    public void refreshTimesOutAfterFiveMinutesAndASecondOneIsRefused() {
        startServer(60000);
        device.launch();
        addNumber("15012345678");
        relaunch();
        assertShows(run("tap tv_refresh"), "tv_refreshing TextView \"刷新中…\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertShows(run("wait 0"), "tv_refresh_ago TextView \"刷新失败请重试\"", "iv_loadFailure", "toast \"数据加载超时\"");
        relaunch();
        assertShows(run("tap tv_refresh"), "toast \"正在刷新，请稍后再试\"");
    }

    @Test
    public void deletingTheLastNumberLeavesNoneAndCancelKeepsIt() {
        device.launch();
        addNumber("13812345678");
        run("tap rb_mine", "tap rl_mobiles", "longtap 13812345678");
        // 取消 closes the dialog and keeps the number.
        assertShows(run("tap 取消"), "共添加1个手机号");
        run("longtap 13812345678");
        String screen = run("tap 确定");
        assertShows(screen, "iv_nodata");
        assertFalse(screen.contains("13812345678"));
        // Deleting the last number stores an empty string, as before any was added.
        assertEquals("", savedJson());
        assertShows(run("back"), "tv_mobileNm TextView \"还未添加\"");
    }

    @Test
    public void unicomNumberIsShownInTheUnicomShapesOnEveryTab() {
        device.launch();
        String screen = addNumber("13012345678");
        assertShows(screen, "套餐余量：冰激凌套餐59元", "语音  (总量300分钟)", "可用188分钟", "流量  (总量2048.0M)",
                "可用1536.5M", "月固定费", "1.80元", "tv_CurCost TextView \"60.80元\"");
        assertShows(run("tap rb_credit", "wait 2.5"), "本月话费详单", "语音通话费", "1.80元");
        screen = run("tap rb_booked");
        assertShows(screen, "已定业务", "tv_name TextView \"冰激凌套餐59元\"");
        assertFalse(screen.contains("生效时间"));
    }

    @Test
    public void monthlyBillsThatArriveAfterThePagesAreBoundAreShown() {
        // the stand-in server answers under its own lock: holding it keeps the replies back, as a slow network would
        synchronized (server) {
            device.launch();
            run("wait 2.5");
        }
        assertShows(run("tap rb_credit", "wait 1"), "本月话费详单", "上网费", "2.00");
    }

    @Test
    public void closingTheAppDuringARefreshStopsItsTimers() {
        startServer(60000);
        device.launch();
        addNumber("15012345678");
        // Back closes the app while a refresh is running; five more minutes on the main looper
        // must add no toast, as the timeout toast would.
        run("back");
        int toasts = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aRecreatedHomeKeepsOneSetOfTabsAndMonthAndBookedPages() {
        Bundle state = new Bundle();
        // Saves a first home's state and destroys it, then builds a second home from that state,
        // as Android does when it recreates the activity.
        Robolectric.buildActivity(HomeActivity.class).setup().saveInstanceState(state).pause().stop().destroy();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup(state);
        List<Fragment> tabs = home.get().getSupportFragmentManager().getFragments();
        // Exactly 3 tabs, and 2 pages inside the credit tab, so no restored fragment is added a
        // second time.
        assertEquals(3, tabs.size());
        for (Fragment tab : tabs) {
            if (tab instanceof CreditFragment) {
                assertEquals(2, tab.getChildFragmentManager().getFragments().size());
            }
        }
        // Ends the second home's lifecycle, as the first was ended above.
        home.pause().stop().destroy();
    }
}
