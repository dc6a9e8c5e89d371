/*
 * Parsed server reply. The code and message come from the outer envelope, and setResult turns the
 * result object into model instances by reflection. Each key of result is tried as a class name in
 * the model package. An object value becomes one model in resultMap, an array becomes a list in
 * resultList, and any other value stays only in the raw text. Lookups by model name return null
 * when the key was absent or did not name a model.
 */
package com.norvodor.shuyou.base;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 服务器返回的消息：{"code":"10000","message":"...","result":{"<模型名>":{...}|[{...}]}}
 */
public class BaseMessage {

	private String code;
	private String message;
	private String result;
	private HashMap<String, BaseModel> resultMap = new HashMap<String, BaseModel>();
	private HashMap<String, ArrayList<BaseModel>> resultList = new HashMap<String, ArrayList<BaseModel>>();

	public BaseMessage() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	// result 的原始文本
	public String getResult() {
		return result;
	}

	public Object getResult(String modelName) throws Exception {
		return resultMap.get(modelName);
	}

	public ArrayList<? extends BaseModel> getResultList(String modelName) throws Exception {
		return resultList.get(modelName);
	}

	public void setResult(String result) throws Exception {
		this.result = result;
		// Cleared first so a reused message never keeps models from an earlier result, even when
		// the new result is empty.
		resultMap.clear();
		resultList.clear();
		if (result == null || result.length() == 0) {
			return;
		}
		// Throws if result is not a JSON object, which aborts the whole parse.
		JSONObject resultJson = new JSONObject(result);
		Iterator<String> it = resultJson.keys();
		while (it.hasNext()) {
			String modelName = it.next();
			Class<?> modelClass;
			try {
				modelClass = Class.forName("com.norvodor.shuyou.model." + modelName);
			} catch (ClassNotFoundException e) {
				// 不是模型（如 "Tag":"5"），只保留在原始文本中
				continue;
			}
			Object value = resultJson.get(modelName);
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				ArrayList<BaseModel> list = new ArrayList<BaseModel>();
				for (int i = 0; i < array.length(); i++) {
					// getJSONObject throws on a non-object element, so one bad element fails the
					// whole list.
					list.add(json2model(modelClass, array.getJSONObject(i)));
				}
				resultList.put(modelName, list);
			} else if (value instanceof JSONObject) {
				resultMap.put(modelName, json2model(modelClass, (JSONObject) value));
			}
		}
	}

	// 按字段名填充模型，JSON 的 null 得到字符串 "null"
	private BaseModel json2model(Class<?> modelClass, JSONObject json) throws Exception {
		// Needs an accessible no-argument constructor. Only String fields declared by the class
		// itself are filled, so fields inherited from a superclass stay null.
		BaseModel model = (BaseModel) modelClass.newInstance();
		for (Field field : modelClass.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) {
				continue;
			}
			// Keys absent from the JSON leave the field null; extra JSON keys are ignored.
			if (json.has(field.getName())) {
				field.setAccessible(true);
				field.set(model, json.getString(field.getName()));
			}
		}
		return model;
	}
}
