/*
 * Part of the stand-in for the app's API server (see StubServer): base of the resource groups on port 6001 and the
 * answer envelope {"code","message","result":{"<Model>": {...} | [...]}}; lists 10 a page from pageId 1.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public abstract class Api {

	public interface Route {
		String answer(StubServer.Call c);
	}

	public static final int PAGE = 10;

	protected Store store;

	/** Puts this group's paths into the map. */
	protected abstract void routes(Map<String, Route> r);

	public static String envelope(String code, String message, JsonObject result) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("message", message);
		o.add("result", result == null ? new JsonObject() : result);
		return o.toString();
	}

	public static String ok(String message) {
		return envelope("10000", message, null);
	}

	public static String ok() {
		return ok("操作成功");
	}

	public static String fail(String message) {
		return envelope("10001", message, null);
	}

	public static String code(String code, String message) {
		return envelope(code, message, null);
	}

	public static String one(String model, JsonElement value) {
		if (value == null) {
			return fail("没有相关数据");
		}
		JsonObject r = new JsonObject();
		r.add(model, value);
		return envelope("10000", "操作成功", r);
	}

	/** The page pageId (from 1) of all; an empty page answers 10001. */
	public static String page(String model, List<JsonObject> all, StubServer.Call c) {
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(c.p("pageId").trim()));
		} catch (NumberFormatException e) {
			page = 1;
		}
		int from = (page - 1) * PAGE;
		if (from >= all.size()) {
			return fail("没有更多数据");
		}
		JsonArray a = new JsonArray();
		for (JsonObject o : all.subList(from, Math.min(all.size(), from + PAGE))) {
			a.add(o);
		}
		JsonObject r = new JsonObject();
		r.add(model, a);
		return envelope("10000", "操作成功", r);
	}

	/** The whole list in one answer (the reply threads, original last); an empty one answers 10001. */
	public static String all(String model, List<JsonObject> all) {
		if (all.isEmpty()) {
			return fail("没有相关数据");
		}
		JsonArray a = new JsonArray();
		for (JsonObject o : all) {
			a.add(o);
		}
		JsonObject r = new JsonObject();
		r.add(model, a);
		return envelope("10000", "操作成功", r);
	}

	/** A model object of the row's keys; an absent value is "null". */
	public static JsonObject obj(Row row, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) {
			String v = row == null ? null : row.get(k);
			o.addProperty(k, v == null ? "null" : v);
		}
		return o;
	}

	protected static String needLogin() {
		return fail("请先登录");
	}
}
