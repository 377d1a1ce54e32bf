/*
 * Static string helpers cover URL encoding, blank and emptiness checks, lenient integer parsing,
 * phone number and username validation by regular expression, and truncation. isMobileNumber also
 * decides which column CityManager and DbUtil search. A static block fills the lookup tables once
 * when the class loads.
 */
package com.cysator.open.util;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * 字符串相关工具类
 */
@SuppressLint({ "NewApi", "DefaultLocale", "SimpleDateFormat" })
public class StringUtils {

    private static Random random = null;
    private static Object lock = new Object();
    private static char[] chars = null;
    // area code -> region name
    static final Map<Integer, String> areaCodes = new HashMap<>();
    static final int[] checkCodes;
    static final int[] weights;

    static {
        areaCodes.put(11, "\u5317\u4eac");
        areaCodes.put(12, "\u5929\u6d25");
        areaCodes.put(13, "\u6cb3\u5317");
        areaCodes.put(14, "\u5c71\u897f");
        areaCodes.put(15, "\u5185\u8499\u53e4");
        areaCodes.put(21, "\u8fbd\u5b81");
        areaCodes.put(22, "\u5409\u6797");
        areaCodes.put(23, "\u9ed1\u9f99\u6c5f");
        areaCodes.put(31, "\u4e0a\u6d77");
        areaCodes.put(32, "\u6c5f\u82cf");
        areaCodes.put(33, "\u6d59\u6c5f");
        areaCodes.put(34, "\u5b89\u5fbd");
        areaCodes.put(35, "\u798f\u5efa");
        areaCodes.put(36, "\u6c5f\u897f");
        areaCodes.put(37, "\u5c71\u4e1c");
        areaCodes.put(41, "\u6cb3\u5357");
        areaCodes.put(42, "\u6e56\u5317");
        areaCodes.put(43, "\u6e56\u5357");
        areaCodes.put(44, "\u5e7f\u4e1c");
        areaCodes.put(45, "\u5e7f\u897f");
        areaCodes.put(46, "\u6d77\u5357");
        areaCodes.put(50, "\u91cd\u5e86");
        areaCodes.put(51, "\u56db\u5ddd");
        areaCodes.put(52, "\u8d35\u5dde");
        areaCodes.put(53, "\u4e91\u5357");
        areaCodes.put(54, "\u897f\u85cf");
        areaCodes.put(61, "\u9655\u897f");
        areaCodes.put(62, "\u7518\u8083");
        areaCodes.put(63, "\u9752\u6d77");
        areaCodes.put(64, "\u5b81\u590f");
        areaCodes.put(65, "\u65b0\u7586");
        areaCodes.put(71, "\u53f0\u6e7e");
        areaCodes.put(81, "\u9999\u6e2f");
        areaCodes.put(82, "\u6fb3\u95e8");
        areaCodes.put(91, "\u5916\u56fd");
        // check characters '1','0','X','9'...'2'
        checkCodes = new int[]{49, 48, 88, 57, 56, 55, 54, 53, 52, 51, 50};
        weights = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    }

    public static String urlEncode(String source) {
        try {
            source = URLEncoder.encode(source, "utf-8");
            // URLEncoder turns spaces into '+' and a literal '+' into %2B, so this swap only
            // affects spaces: "a b+c" becomes "a%20b%2Bc". If encoding throws, the input comes
            // back unchanged.
            source = source.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return source;
    }

    public static boolean isBlank(String value) {
        // trim drops leading and trailing characters up to U+0020, so "  " and "\t" both count as
        // blank.
        return value == null || value.trim().length() < 1;
    }
    // null counts as empty, and strings, collections and maps are empty when they have no
    // elements. An array is empty when it has no elements or every element is itself empty by this
    // test, so {"", null} gives true. Any other non-null object, such as an Integer, gives false.
    public static boolean isEmpty(Object v) {  
        boolean result = false;  
        if (v != null) {  
            //  String  
            if (v instanceof CharSequence) {  
                result = ((CharSequence) v).length() == 0;  
            //  Collection  
            } else if (v instanceof Collection<?>) {  
                result = ((Collection<?>) v).isEmpty();  
            //  Map  
            } else if (v instanceof Map<?, ?>) {  
                result = ((Map<?, ?>) v).isEmpty();  
            //  Array  
            } else if (v instanceof Object[]) {  
                Object[] array = (Object[]) v;  
                if (array.length == 0) {  
                    result = true;  
                } else {  
                      boolean empty = true;  
                      for (int i = 0; i < array.length; i++) {  
                          if (!isEmpty(array[i])) {  
                              empty = false;  
                          }  
                      }  
                      result = empty;  
                }  
            }  
        } else {
        	result = true;  
        }
        return result;  
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isListEmpty(@SuppressWarnings("rawtypes") List lists) {
        return lists == null || lists.isEmpty();
    }

    public static boolean isListNotEmpty(@SuppressWarnings("rawtypes") List lists) {
        return !isListEmpty(lists);
    }

    public static int parseIntOrDefault(String value, int defVal) {
        try {
            // Any failure yields defVal: null, "12a" and " 12" (because of the space) all give
            // defVal.
            return Integer.parseInt(value);
        } catch (Exception e) {
        }
        return defVal;
    }

    public static int parseInt(String value) {
        return parseIntOrDefault(value, 0);
    }

    public static boolean isMobileNumber(String cellphone) {
        if (isBlank(cellphone))
            return false;
        // Matches eleven digits: 1, then a second digit from 3 to 9, any third digit, then eight
        // more. "13812345678" matches, while "12812345678" and any 12-digit string do not.
        String reg = "^((13[0-9])|(14[0-9])|(15[0-9])|(16[0-9])|(18[0-9])|(19[0-9])|(17[0-9]))\\d{8}$";
        return Pattern.compile(reg).matcher(cellphone).matches();
    }

    public static boolean isValidUsername(String username) {
        if (isBlank(username))
            return false;
        // \w covers ASCII letters, digits and underscore, and the dot is also allowed, with a
        // length of 6 to 20: "ab.c_1" passes, while "abc" and "ab-cde" fail.
        String reg = "^[\\w.]{6,20}$";
        return Pattern.compile(reg).matcher(username).matches();
    }

    public static String truncate(String value, int len) {
        if (isBlank(value))
            return value;
        // Keeps len - 1 characters before the ellipsis: "abcdefgh" with len 5 gives "abcd...".
        // Null and blank input come back as given.
        return value.length() > len ? value.substring(0, len - 1) + "..." : value;
    }

}
