/*
 * Unit checks of the helpers the screens rely on: StringUtils' phone, money and emptiness rules,
 * DateUtil's time-ago text, and SharedPreferencesUtils' typed storage. The Robolectric runner
 * supplies the application Context that the preference helper needs.
 */
package com.sydelix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sydelix.phone.modules.common.utils.DateUtil;
import com.sydelix.phone.modules.common.utils.SharedPreferencesUtils;
import com.sydelix.phone.modules.common.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void stringRules() {
        // checkPhoneNumber is false for a number it accepts and true for one it rejects: 138 and
        // 199 pass, while the 128 prefix, 10 or 12 digits and a letter fail.
        assertFalse(StringUtils.checkPhoneNumber("13812345678"));
        assertFalse(StringUtils.checkPhoneNumber("19912345678"));
        assertTrue(StringUtils.checkPhoneNumber("12812345678"));
        assertTrue(StringUtils.checkPhoneNumber("1381234567"));
        assertTrue(StringUtils.checkPhoneNumber("138123456789"));
        assertTrue(StringUtils.checkPhoneNumber("1381234567a"));
        // Commas are removed, so "1,234,567.50" gives "1234567.50"; text without commas comes back
        // as it is.
        assertEquals("1234567.50", StringUtils.moneyAntiformatComma("1,234,567.50"));
        assertEquals("2.0", StringUtils.moneyAntiformatComma("2.0"));
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        // Only null and "" are empty; a single space is not.
        assertFalse(StringUtils.isEmpty(" "));
        assertTrue(StringUtils.isEmptyList(null));
        assertTrue(StringUtils.isEmptyList(new ArrayList<>()));
    }

    @Test
    public void updateTimesReadAsTimeAgoThenAsDate() {
        long now = System.currentTimeMillis();
        // The input is epoch milliseconds as text. Anything under 60 seconds reads 刚刚; after that
        // come whole minutes up to 3599 seconds (59), whole hours up to 86399 seconds (23), and
        // days from 86400 seconds. 31 days back gives the yyyy-MM-dd date instead.
        assertEquals("刚刚", DateUtil.convertTimeToFormat(String.valueOf(now - 59 * 1000L)));
        assertEquals("1分钟前", DateUtil.convertTimeToFormat(String.valueOf(now - 60 * 1000L)));
        assertEquals("59分钟前", DateUtil.convertTimeToFormat(String.valueOf(now - 3599 * 1000L)));
        assertEquals("1小时前", DateUtil.convertTimeToFormat(String.valueOf(now - 3600 * 1000L)));
        assertEquals("23小时前", DateUtil.convertTimeToFormat(String.valueOf(now - 86399 * 1000L)));
        assertEquals("1天前", DateUtil.convertTimeToFormat(String.valueOf(now - 86400 * 1000L)));
        assertEquals("29天前", DateUtil.convertTimeToFormat(String.valueOf(now - 29 * 86400 * 1000L)));
        long old = now - 31 * 86400 * 1000L;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(old)), DateUtil.convertTimeToFormat(String.valueOf(old)));
        // Empty input gives empty text.
        assertEquals("", DateUtil.convertTimeToFormat(""));
    }

    @Test
    public void preferencesKeepEachTypeAndFallBackToTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // A key that was never set returns the default.
        assertEquals("", SharedPreferencesUtils.getParam(context, "LOCAL_SAVA_NUMBERS", ""));
        SharedPreferencesUtils.setParam(context, "s", "text");
        SharedPreferencesUtils.setParam(context, "i", 3);
        SharedPreferencesUtils.setParam(context, "b", true);
        SharedPreferencesUtils.setParam(context, "f", 1.5f);
        SharedPreferencesUtils.setParam(context, "l", 7L);
        assertEquals("text", SharedPreferencesUtils.getParam(context, "s", ""));
        // getParam returns the default's type, so an int default reads back the stored Integer 3.
        assertEquals(3, SharedPreferencesUtils.getParam(context, "i", 0));
        assertEquals(true, SharedPreferencesUtils.getParam(context, "b", false));
        assertEquals(1.5f, SharedPreferencesUtils.getParam(context, "f", 0f));
        assertEquals(7L, SharedPreferencesUtils.getParam(context, "l", 0L));
        // A missing key falls back to the default, whatever its type.
        assertEquals(9, SharedPreferencesUtils.getParam(context, "missing", 9));
    }
}
