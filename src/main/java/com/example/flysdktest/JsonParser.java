/*
 * Pulls text out of two JSON reply shapes: one joins the first word candidate of each ws entry,
 * the other reads one field of a trans_result object.
 */
package com.example.flysdktest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Json结果解析类：解析语音听写返回的 JSON。
 */
public class JsonParser {

	/**
	 * 听写结果：依次取 ws[i].cw[0].w 拼接成文本。
	 * 例：{"sn":1,"ls":true,"ws":[{"cw":[{"w":"你好"}]},{"cw":[{"w":"世界"}]}]} 得到 "你好世界"。
	 * 解析出错时返回已拼好的部分（可能为空串）。
	 */
	public static String parseIatResult(String json) {
		StringBuffer ret = new StringBuffer();
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONObject joResult = new JSONObject(tokener);

			JSONArray words = joResult.getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				// 转写结果词，默认使用第一个结果
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				JSONObject obj = items.getJSONObject(0);
				ret.append(obj.getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}

	/**
	 * 翻译结果：取 trans_result 中 key 的值（"dst" 译文，"src" 原文）。
	 * 没有 trans_result 或没有该键时返回 null。
	 */
	public static String parseTransResult(String json, String key) {
		if (json == null) {
			return null;
		}
		try {
			// Malformed text throws here and is turned into null below.
			JSONObject resultJson = new JSONObject(json);
			JSONObject transResult = resultJson.optJSONObject("trans_result");
			if (transResult == null) {
				return null;
			}
			// optString with a null fallback gives null for an absent key instead of throwing.
			return transResult.optString(key, null);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
