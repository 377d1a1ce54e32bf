/*
 * Thin fastjson wrappers turn JSON text into an object or a typed list, printing errors and
 * returning null instead of throwing.
 */
package com.cysator.open.util;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JsonUtils {
	/**
	 * Returns null on any parse error.
	 */
	public static <T> T parseObject(String text, Class<T> clazz) {
		T result = null;

		try {
			result = JSON.parseObject(text, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static <T> List<T> parseList(String text, Class<T> clazz) {
		// Failure is signalled by null, not by an empty list.
		List<T> list = null;

		try {
			list = JSON.parseArray(text, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}


}
