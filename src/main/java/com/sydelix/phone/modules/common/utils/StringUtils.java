package com.sydelix.phone.modules.common.utils;

import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmptyList(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Returns true when the text is NOT an 11-digit mainland mobile number (1, then 3-9, then nine
     * digits), so callers warn on true.
     */
    public static boolean checkPhoneNumber(String phone) {
        return phone == null || !phone.matches("^1[3-9]\\d{9}$");
    }

    /** Undoes comma grouping: "1,234.50" gives "1234.50"; text without commas comes back as is. */
    public static String moneyAntiformatComma(String money) {
        if (money == null) {
            return null;
        }
        return money.replace(",", "");
    }
}
