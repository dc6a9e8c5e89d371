/*
 * Static helpers: reflection-based conversion of models into adapter rows, parsing of the server's
 * JSON envelope into a BaseMessage, and access to the shared preferences file.
 */
package com.norvodor.shuyou.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseModel;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppUtil {

	// 模型列表转为列表数据，按字段名取值
	public static ArrayList<HashMap<String, Object>> dataToList(List<? extends BaseModel> data, String[] fields) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// An empty list gives an empty result; each model yields one map.
		for (BaseModel item : data) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (String key : fields) {
				try {
					// getDeclaredField looks only at the item's own class, not its superclasses. A
					// missing field is printed, and its key is left out of that row.
					Field field = item.getClass().getDeclaredField(key);
					field.setAccessible(true);
					map.put(key, field.get(item));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			list.add(map);
		}
		return list;
	}

	// 解析接口返回的消息
	public static BaseMessage getMessage(String jsonStr) throws Exception {
		BaseMessage message = new BaseMessage();
		JSONObject jsonObject = new JSONObject(jsonStr);
		// "code" is required, since getString throws when it is absent. A missing "message"
		// becomes an empty string.
		message.setCode(jsonObject.getString("code"));
		message.setMessage(jsonObject.optString("message"));
		JSONObject result = jsonObject.optJSONObject("result");
		// The result object is stored as re-serialized JSON text; a missing or non-object result
		// becomes an empty string.
		message.setResult(result == null ? "" : result.toString());
		return message;
	}

	// 与 PushApplication.getSpUtil() 同一个配置文件
	public static SharedPreferences getSharedPreferences(Context ctx) {
		// MODE_PRIVATE keeps the file readable only by this app.
		return ctx.getSharedPreferences(PushApplication.SP_FILE_NAME, Context.MODE_PRIVATE);
	}
}
