/*
 * Part of the stand-in for the app's servers (see StubServer): the outside services the app calls, answered from the
 * store. douban's ISBN lookup (http://api.douban.com/book/subject/isbn/<isbn>, an Atom entry) and its cover images;
 * Baidu's geosearch (https://api.map.baidu.com/geosearch/v3/nearby, through HttpsTunnel): the seeded readers within
 * the radius of the location, nearest first, 10 a page from page_index 0.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class OutsideServices {

	private final Store store;

	public OutsideServices(Store store) {
		this.store = store;
	}

	public void register() {
		StubServer.register("api.map.baidu.com", "/geosearch/v3/nearby", this::nearby);
		StubServer.register("douban.com", "/book/subject/isbn/", c -> {
			Row b = Store.find(store.books, "isbn", c.path.substring(c.path.lastIndexOf('/') + 1));
			if (b == null) {
				c.send(404, "text/plain; charset=utf-8", "bad isbn".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:db=\"http://www.douban.com/xmlns/\">\n"
					+ "<title>" + esc(b.s("name")) + "</title>\n"
					+ "<link href=\"http://img3.douban.com/spic/" + b.s("cover_image") + "\" rel=\"image\"/>\n"
					+ "<db:attribute name=\"title\">" + esc(b.s("name")) + "</db:attribute>\n"
					+ "<db:attribute name=\"author\">" + esc(b.s("author")) + "</db:attribute>\n"
					+ "<db:attribute name=\"isbn13\">" + b.s("isbn") + "</db:attribute>\n"
					+ "<db:attribute name=\"publisher\">" + esc(b.s("publisher")) + "</db:attribute>\n"
					+ "<db:attribute name=\"pubdate\">" + esc(b.s("publish_date")) + "</db:attribute>\n"
					+ "<summary>" + esc(b.s("brief_introduction")) + "</summary>\n</entry>\n";
			c.send(200, "application/atom+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		});
		StubServer.register("douban.com", "/", c -> {
			String name = c.path.substring(c.path.lastIndexOf('/') + 1);
			if (store.images.contains(name)) {
				c.send(200, "image/png", FileServer.png(name.hashCode()));
			} else {
				c.send(404, "text/plain", new byte[0]);
			}
		});
	}

	private void nearby(StubServer.Call c) throws IOException {
		String[] at = c.p("location").split(",");
		double lng = Double.parseDouble(at[0]);
		double lat = Double.parseDouble(at[1]);
		double radius = Double.parseDouble(c.p("radius").isEmpty() ? "1000" : c.p("radius"));
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (Row r : store.readers) {
			int d = (int) distance(lng, lat, Double.parseDouble(r.s("longitude")), Double.parseDouble(r.s("latitude")));
			if (d <= radius) {
				JsonObject o = new JsonObject();
				o.addProperty("reader_face", r.s("face_image"));
				o.addProperty("reader_nichen", r.s("nickname"));
				o.addProperty("reader_id", r.s("reader_id"));
				o.addProperty("reader_sign", r.s("personality_sign"));
				o.addProperty("reader_sex", r.s("sex"));
				o.addProperty("distance", d);
				o.addProperty("city", r.s("city"));
				o.addProperty("district", r.s("district"));
				found.add(o);
			}
		}
		found.sort(Comparator.comparingInt(o -> o.get("distance").getAsInt()));
		int page = c.p("page_index").isEmpty() ? 0 : Integer.parseInt(c.p("page_index"));
		JsonArray contents = new JsonArray();
		// Every page here is Api.PAGE rows long, because the page_size argument that Baidu's
		// geosearch accepts (10 by default, at most 50) is never read. The geotable_id, q, tags
		// and filter arguments are ignored too, so every seeded reader inside the radius is a
		// candidate.
		for (int i = page * Api.PAGE; i < Math.min(found.size(), (page + 1) * Api.PAGE); i++) {
			contents.add(found.get(i));
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("status", 0);
		answer.addProperty("total", found.size());
		answer.addProperty("size", contents.size());
		answer.add("contents", contents);
		c.sendJson(answer.toString());
	}

	/** Metres between two points (haversine). */
	private static double distance(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
