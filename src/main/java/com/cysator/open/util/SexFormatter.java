/*
 * Maps codes 0, 1 and 2 to their Chinese labels; any other code yields an empty string.
 */
package com.cysator.open.util;

/**
 * 性别的格式化输出类
 *
 **/
public class SexFormatter {
    public static String getSexText(int sex){
        String sexText = "";
        switch (sex){
            case 0:sexText = "男";break;
            case 1:sexText = "女";break;
            case 2:sexText = "保密";break;
        }
        return sexText;
    }
}
