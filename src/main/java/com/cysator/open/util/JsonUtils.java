package com.cysator.open.util;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JsonUtils {
	/**
	 * Returns null on any parse error.
	 */
	public static <T> T parseObject(String text, Class<T> clazz) {
		T json = null;

		try {
			json = JSON.parseObject(text, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Returns null on any parse error, so check it before iterating.
	 */
	public static <T> List<T> parseList(String text, Class<T> clazz) {
		List<T> jsonArray = null;

		try {
			jsonArray = JSON.parseArray(text, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonArray;
	}


}
