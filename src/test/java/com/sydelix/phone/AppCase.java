package com.sydelix.phone;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sydelix.phone.common.Conf;
import com.sydelix.phone.common.GsonImpl;
import com.sydelix.phone.modules.common.PhonesEntity;
import com.sydelix.phone.modules.common.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.List;

import stubs.host.ConsoleDevice;
import stubs.server.BillServer;

/**
 * Starts the app as the device does, against the stand-in server on a free port, and leaves the
 * static state of Conf as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected BillServer server;
    protected ConsoleDevice device;
    private final String baseUrl = Conf.baseUrl;
    private final boolean isMobileNumber = Conf.isMobileNumber;
    private final boolean isShowRemind = Conf.isShowRemind;
    private final String type = Conf.type;

    @Before
    public void startServer() {
        startServer(0);
        device = new ConsoleDevice();
    }

    /** A new server whose refresh tasks take taskMillis. */
    protected void startServer(long taskMillis) {
        if (server != null) {
            server.stop();
        }
        server = new BillServer(0, Paths.get("stubs/server/accounts.json"), taskMillis).start();
        Conf.baseUrl = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopAll() {
        device.close();
        server.stop();
        Conf.baseUrl = baseUrl;
        Conf.isMobileNumber = isMobileNumber;
        Conf.isShowRemind = isShowRemind;
        Conf.type = type;
    }

    /** Runs the commands and returns the last screen. */
    protected String run(String... commands) {
        String screen = "";
        for (String command : commands) {
            screen = device.run(command);
        }
        return screen;
    }

    /** Closes the app and starts it again. */
    protected String relaunch() {
        device.close();
        device = new ConsoleDevice();
        return device.launch();
    }

    /** Adds a number from Home and logs in with the SMS code that the server sent. */
    protected String addNumber(String phone) {
        if (device.top().findViewById(R.id.tv_addNm).getVisibility() == View.VISIBLE) {
            run("tap rb_home", "tap tv_addNm");
        } else {
            run("tap rb_home", "tap tv_phones", "tap 添加号码");
        }
        run("type et_inputNumber " + phone, "tap bt_login", "tap tv_getCode");
        return run("type et_code " + server.smsCode(phone), "tap bt_login");
    }

    protected static void assertShows(String screen, String... texts) {
        for (String text : texts) {
            assertTrue("no \"" + text + "\" on\n" + screen, screen.contains(text));
        }
    }

    protected static String savedJson() {
        return (String) SharedPreferencesUtils.getParam(RuntimeEnvironment.getApplication(), "LOCAL_SAVA_NUMBERS", "");
    }

    protected static List<PhonesEntity.DataBean.ListBean> saved() {
        return GsonImpl.get().toObject(savedJson(), PhonesEntity.class).getData().getList();
    }
}
