/*
 * Stand-in for the Baidu push service (its cloud side), which can't be had: at http://channel.push.example:6001/rest/
 * (any *.push.example host) it binds devices (user_id, channel_id), keeps each device's tags and a queue of messages
 * per device; a message goes to one user id or to every device on a tag. The push SDK stand-in (PushManager) binds and
 * fetches the queue; the app's BaiduPush client sets and deletes tags and sends. Also the API path the app uses after
 * binding, /baidu/setBaiduId {userId, channelId}: it keeps them on the session reader for /baidu/getBaiduId.
 * The API stand-in also queues its reply notices for a reader's device here (send).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PushService {

	private final Map<String, String> channels = new HashMap<String, String>();
	private final Map<String, Set<String>> tags = new HashMap<String, Set<String>>();
	private final Map<String, List<String>> queues = new HashMap<String, List<String>>();
	private static PushService service;

	/** Queues a message for one bound device, as push_msg to a user id does. */
	static void send(String user, String message) {
		synchronized (service) {
			if (service.queues.containsKey(user)) {
				service.queues.get(user).add(message);
			}
		}
	}

	public void register() {
		service = this;
		StubServer.register("push.example", "/rest/", new StubServer.Handler() {
			public void handle(StubServer.Call call) throws IOException {
				call.sendJson(answer(call.path.substring("/rest/".length()), call));
			}
		});
		// the app tells the API server its device's push ids after binding, so /baidu/getBaiduId answers them
		StubServer.register("6001", "/baidu/setBaiduId", new StubServer.Handler() {
			public void handle(StubServer.Call call) throws IOException {
				if (call.reader == null) {
					call.sendJson(Api.needLogin());
					return;
				}
				call.reader.put("user_id", call.p("userId"));
				call.reader.put("channel_id", call.p("channelId"));
				call.sendJson(Api.ok());
			}
		});
	}

	private synchronized String answer(String method, StubServer.Call c) {
		String user = c.p("user_id");
		JsonObject o = new JsonObject();
		if (method.equals("bind")) {
			user = Long.toString(600000000000L + channels.size() + 1);
			channels.put(user, Long.toString(3000000L + channels.size() + 1));
			tags.put(user, new LinkedHashSet<String>());
			queues.put(user, new ArrayList<String>());
			o.addProperty("user_id", user);
			o.addProperty("channel_id", channels.get(user));
		} else if (!channels.containsKey(user) && !method.equals("push_msg")) {
			o.addProperty("error_code", "30608");
			o.addProperty("error_msg", "bind relation not found");
		} else if (method.equals("set_tag")) {
			tags.get(user).add(c.p("tag"));
			o.addProperty("tag", c.p("tag"));
		} else if (method.equals("delete_tag")) {
			tags.get(user).remove(c.p("tag"));
			o.addProperty("tag", c.p("tag"));
		} else if (method.equals("push_msg")) {
			int amount = 0;
			for (String u : channels.keySet()) {
				if (c.p("tag").isEmpty() ? u.equals(user) : tags.get(u).contains(c.p("tag"))) {
					queues.get(u).add(c.p("messages"));
					amount++;
				}
			}
			o.addProperty("success_amount", amount);
		} else if (method.equals("fetch_msg")) {
			JsonArray a = new JsonArray();
			for (String m : queues.get(user)) {
				a.add(m);
			}
			queues.get(user).clear();
			return a.toString();
		} else {
			o.addProperty("error_code", "30602");
			o.addProperty("error_msg", "no method " + method);
		}
		return o.toString();
	}
}
