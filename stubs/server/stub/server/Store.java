/*
 * Part of the stand-in for the app's API server (see StubServer): the in-memory store, filled from seed.json beside
 * this file; the writes the API paths share (they keep the counts and the timeline items), the model objects the app
 * reads (joined at read time), and the stored files.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class Store {

	public final List<Row> readers = new ArrayList<Row>();
	public final List<Row> books = new ArrayList<Row>();
	public final List<Row> shelves = new ArrayList<Row>();
	public final List<Row> recommends = new ArrayList<Row>();
	public final List<Row> reviews = new ArrayList<Row>();
	public final List<Row> groups = new ArrayList<Row>();
	public final List<Row> members = new ArrayList<Row>();
	public final List<Row> topics = new ArrayList<Row>();
	public final List<Row> activities = new ArrayList<Row>();
	public final List<Row> activityReviews = new ArrayList<Row>();
	public final List<Row> dailywords = new ArrayList<Row>();
	public final List<Row> favorites = new ArrayList<Row>();
	public final List<Row> timeline = new ArrayList<Row>();
	public final List<Row> timelineReplies = new ArrayList<Row>();
	public final List<Row> messages = new ArrayList<Row>();
	public final List<Row> feedback = new ArrayList<Row>();
	public final List<Row> tagMessages = new ArrayList<Row>();
	/** "from>to": from follows to, in the order made. */
	public final Set<String> follows = new LinkedHashSet<String>();
	/** "kind:id:readerId", in the order made. */
	public final Set<String> praises = new LinkedHashSet<String>();
	/** "topicId>readerId": replied topics the reader hid. */
	public final Set<String> hidden = new LinkedHashSet<String>();
	/** "tag>readerId": members of a push tag. */
	public final Set<String> tags = new LinkedHashSet<String>();
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** Uploaded files by stored name, and the names of the seeded images (served as plain PNGs). */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final Map<String, String> fileTypes = new HashMap<String, String>();
	public final Set<String> images = new LinkedHashSet<String>();
	private final Map<String, Integer> seq = new HashMap<String, Integer>();
	private long clock = -1;

	// ---------------------------------------------------------------- basics

	public String now() {
		long t = System.currentTimeMillis();
		// While seed runs, clock is set to three days back, and each call moves it five minutes
		// on, so seeded rows get spread-out times. A real server would stamp the actual time.
		// Outside seeding, clock is -1 and the machine's current time is used.
		if (clock > 0) {
			clock += 5 * 60 * 1000L;
			t = clock;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	/** Adds the row with a new id under idKey (per-table numbers from 1). */
	public Row add(List<Row> table, String idKey, Row row) {
		String key = idKey + "@" + System.identityHashCode(table);
		int n = seq.getOrDefault(key, 0) + 1;
		seq.put(key, n);
		row.put(idKey, String.valueOf(n));
		table.add(row);
		return row;
	}

	public static Row find(List<Row> table, String key, String value) {
		for (Row r : table) {
			if (r.is(key, value)) {
				return r;
			}
		}
		return null;
	}

	public static List<Row> where(List<Row> table, Predicate<Row> p) {
		List<Row> out = new ArrayList<Row>();
		for (Row r : table) {
			if (p.test(r)) {
				out.add(r);
			}
		}
		return out;
	}

	/** Newest first (the order of writing, reversed). */
	public static List<Row> newest(List<Row> rows) {
		List<Row> out = new ArrayList<Row>(rows);
		Collections.reverse(out);
		return out;
	}

	public static int count(List<Row> table, Predicate<Row> p) {
		int n = 0;
		for (Row r : table) {
			if (p.test(r)) {
				n++;
			}
		}
		return n;
	}

	public Row reader(String id) {
		return find(readers, "reader_id", id);
	}

	public Row book(String id) {
		return find(books, "book_id", id);
	}

	public Row group(String id) {
		return find(groups, "group_id", id);
	}

	public Row topic(String id) {
		return find(topics, "topic_id", id);
	}

	public Row sessionReader(String sid) {
		return sid == null ? null : reader(sessions.get(sid));
	}

	public String newSession(Row reader) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, reader.s("reader_id"));
		return sid;
	}

	/** Keeps the digits of a voice length sent as "12″"; "0" when none. */
	public static String digits(String s) {
		String d = s == null ? "" : s.replaceAll("[^0-9]", "");
		return d.isEmpty() ? "0" : d;
	}

	/** "null" for an empty text. */
	public static String orNull(String s) {
		return s == null || s.isEmpty() ? "null" : s;
	}

	public String saveFile(byte[] data, String contentType, String filename) {
		int dot = filename.lastIndexOf('.');
		String ext = dot >= 0 ? filename.substring(dot) : contentType.startsWith("audio") ? ".amr" : ".jpg";
		int n = seq.getOrDefault("file", 0) + 1;
		seq.put("file", n);
		String name = "up" + System.currentTimeMillis() + "_" + n + ext;
		files.put(name, data);
		fileTypes.put(name, contentType);
		return name;
	}

	// ---------------------------------------------------------------- praise (once per reader)

	/** True when the reader had not praised the item yet. */
	public boolean praise(String kind, String id, String readerId) {
		return praises.add(kind + ":" + id + ":" + readerId);
	}

	public int praiseCount(String kind, String id) {
		int n = 0;
		String p = kind + ":" + id + ":";
		for (String k : praises) {
			if (k.startsWith(p)) {
				n++;
			}
		}
		return n;
	}

	/** Reader ids that praised the item, newest first. */
	public List<String> praisers(String kind, String id) {
		List<String> out = new ArrayList<String>();
		String p = kind + ":" + id + ":";
		for (String k : praises) {
			if (k.startsWith(p)) {
				out.add(0, k.substring(p.length()));
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- writes shared by the paths and the seed

	public static final String[] SHELF_ITEMS = { "addReadBook", "addReadingBook", "addToreadBook", "addChildBook" };

	/** One shelf per reader and book: putting a book on a shelf takes it off the other. */
	public void shelfAdd(String readerId, String bookId, String type, String toreadTime) {
		shelves.removeIf(s -> s.is("reader_id", readerId) && s.is("book_id", bookId));
		add(shelves, "shelf_id", new Row("reader_id", readerId, "book_id", bookId, "type", type, "toread_time",
				orNull(toreadTime), "create_time", now()));
		Row b = book(bookId);
		timelineItem(readerId, SHELF_ITEMS[Integer.parseInt(type)], null, null, null, b.s("book_id"), b.s("name"),
				b.s("cover_image"), b.s("author"), null, null);
	}

	public void recommend(String readerId, String bookId) {
		if (find(where(recommends, r -> r.is("reader_id", readerId)), "book_id", bookId) == null) {
			add(recommends, "recommend_id", new Row("reader_id", readerId, "book_id", bookId, "create_time", now()));
			Row b = book(bookId);
			timelineItem(readerId, "recommendBook", null, null, null, bookId, b.s("name"), b.s("cover_image"),
					b.s("author"), null, null);
		}
	}

	/** A review of a book, or (parentId not "0") a reply to one, which keeps the parent's book. */
	public Row review(String readerId, String bookId, String parentId, String text, String images, String voice,
			String voiceLength, String location, String isPrivate) {
		if (!"0".equals(parentId)) {
			bookId = find(reviews, "review_id", parentId).s("book_id");
		}
		Row r = add(reviews, "review_id", new Row("book_id", bookId, "reader_id", readerId, "parent_id", parentId,
				"text_content", text, "image_content", orNull(images), "voice_content", orNull(voice), "voice_length",
				digits(voiceLength), "location", orNull(location), "is_private", isPrivate.isEmpty() ? "0" : isPrivate,
				"create_time", now()));
		if ("0".equals(parentId) && !"1".equals(r.get("is_private"))) {
			Row b = book(bookId);
			timelineItem(readerId, "newBookReview", text, images, voice, bookId, b.s("name"), b.s("cover_image"),
					b.s("author"), null, null, r.s("voice_length"));
		}
		return r;
	}

	public boolean follow(String from, String to) {
		return follows.add(from + ">" + to);
	}

	public boolean isMember(String groupId, String readerId) {
		return count(members, m -> m.is("group_id", groupId) && m.is("reader_id", readerId)) > 0;
	}

	public boolean join(String readerId, String groupId) {
		if (isMember(groupId, readerId)) {
			return false;
		}
		add(members, "member_id", new Row("group_id", groupId, "reader_id", readerId, "create_time", now()));
		Row g = group(groupId);
		timelineItem(readerId, "joinGroup", null, null, null, groupId, g.s("group_name"), g.s("face_image"), null,
				null, null);
		return true;
	}

	public Row groupCreate(String readerId, String name, String type, String introduction, String face) {
		Row g = add(groups, "group_id", new Row("group_name", name, "group_type", type, "introduction", orNull(introduction),
				"ower_reader_id", readerId, "face_image", orNull(face), "create_time", now()));
		join(readerId, g.s("group_id"));
		return g;
	}

	public Row topicCreate(String readerId, String groupId, String title, String text, String images, String location) {
		String t = now();
		Row r = add(topics, "topic_id", new Row("group_id", groupId, "reader_id", readerId, "root_id", "0", "parent_id",
				"0", "title", title, "text_content", text, "image_content", orNull(images), "voice_content", "null",
				"voice_length", "0", "location", orNull(location), "create_time", t, "update_time", t));
		Row g = group(groupId);
		timelineItem(readerId, "newTopic", text, images, null, r.s("topic_id"), title, orNull(images), null, groupId,
				g.s("group_name"));
		return r;
	}

	/** A reply row of the topic rootId; parentId is the reply it answers ("0" for the topic itself). */
	public Row topicReply(String readerId, String rootId, String parentId, String text, String images, String voice,
			String voiceLength, String location) {
		Row root = topic(rootId);
		String t = now();
		root.put("update_time", t);
		return add(topics, "topic_id", new Row("group_id", root.s("group_id"), "reader_id", readerId, "root_id", rootId,
				"parent_id", parentId, "title", root.s("title"), "text_content", text, "image_content", orNull(images),
				"voice_content", orNull(voice), "voice_length", digits(voiceLength), "location", orNull(location),
				"create_time", t, "update_time", t));
	}

	public Row story(String readerId, String text, String images, String location) {
		Row t = timelineItem(readerId, "newStory", text, images, null, null, null, null, null, null, null);
		t.put("location", orNull(location));
		return t;
	}

	public boolean favorite(String readerId, String type, String itemId) {
		if (isFavorite(readerId, type, itemId)) {
			return false;
		}
		add(favorites, "favorite_id", new Row("reader_id", readerId, "type", type, "item_id", itemId, "create_time",
				now()));
		return true;
	}

	public boolean isFavorite(String readerId, String type, String itemId) {
		return count(favorites, f -> f.is("reader_id", readerId) && f.is("type", type) && f.is("item_id", itemId)) > 0;
	}

	public Row timelineItem(String readerId, String type, String text, String images, String voice, String linkId,
			String linkName, String linkImage, String ext1, String ext2, String ext3) {
		return timelineItem(readerId, type, text, images, voice, linkId, linkName, linkImage, ext1, ext2, ext3, "0");
	}

	public Row timelineItem(String readerId, String type, String text, String images, String voice, String linkId,
			String linkName, String linkImage, String ext1, String ext2, String ext3, String voiceLength) {
		return add(timeline, "timeline_id", new Row("reader_id", readerId, "item_type", type, "item_time", now(),
				"item_text_content", orNull(text), "item_image_content", orNull(images), "item_voice_content",
				orNull(voice), "item_voice_length", voiceLength, "link_id", orNull(linkId), "link_name",
				orNull(linkName), "link_image", orNull(linkImage), "link_ext1", orNull(ext1), "link_ext2", orNull(ext2),
				"link_ext3", orNull(ext3)));
	}

	// ---------------------------------------------------------------- model objects the app reads

	public static final String[] READER_KEYS = { "id", "reader_id", "username", "nickname", "birthday", "sex",
			"face_image", "reader_level", "friend_count", "fans_count", "personality_sign", "city", "address",
			"user_type", "child_count", "interest_type", "read_count", "reading_count", "toread_count", "user_id",
			"channel_id" };

	public JsonObject readerInfo(Row r) {
		String id = r.s("reader_id");
		JsonObject o = Api.obj(r, READER_KEYS);
		o.addProperty("id", id);
		o.addProperty("friend_count", String.valueOf(countFollows(id + ">", true)));
		o.addProperty("fans_count", String.valueOf(countFollows(">" + id, false)));
		String[] counts = { "read_count", "reading_count", "toread_count", "child_count" };
		for (int t = 0; t < 4; t++) {
			String type = String.valueOf(t);
			o.addProperty(counts[t], String.valueOf(count(shelves, s -> s.is("reader_id", id) && s.is("type", type))));
		}
		return o;
	}

	private int countFollows(String part, boolean prefix) {
		int n = 0;
		for (String f : follows) {
			if (prefix ? f.startsWith(part) : f.endsWith(part)) {
				n++;
			}
		}
		return n;
	}

	public List<JsonObject> readerInfos(List<String> ids) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (String id : ids) {
			Row r = reader(id);
			if (r != null) {
				out.add(readerInfo(r));
			}
		}
		return out;
	}

	public static final String[] BOOK_KEYS = { "book_id", "name", "isbn", "book_type", "author", "publisher",
			"publish_date", "price", "cover_image", "brief_introduction", "read_count", "reading_count", "toread_count",
			"recommend_count", "recommend_index", "review_count", "child_count", "toread_time", "create_time",
			"update_time" };

	public JsonObject book(Row b, String toreadTime) {
		String id = b.s("book_id");
		JsonObject o = Api.obj(b, BOOK_KEYS);
		String[] counts = { "read_count", "reading_count", "toread_count", "child_count" };
		for (int t = 0; t < 4; t++) {
			String type = String.valueOf(t);
			o.addProperty(counts[t], String.valueOf(count(shelves, s -> s.is("book_id", id) && s.is("type", type))));
		}
		o.addProperty("recommend_count", String.valueOf(count(recommends, r -> r.is("book_id", id))));
		o.addProperty("review_count",
				String.valueOf(count(reviews, r -> r.is("book_id", id) && r.is("parent_id", "0"))));
		o.addProperty("toread_time", toreadTime == null ? "null" : toreadTime);
		return o;
	}

	public List<JsonObject> books(List<Row> rows) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Row b : rows) {
			out.add(book(b, null));
		}
		return out;
	}

	/** Puts the reader's current nickname, face (and user name) into o. */
	public void joinReader(JsonObject o, String readerId, String nickKey, String faceKey) {
		Row r = reader(readerId);
		o.addProperty(nickKey, r == null ? "null" : r.s("nickname"));
		o.addProperty(faceKey, r == null ? "null" : orNull(r.s("face_image")));
	}

	public JsonObject group(Row g) {
		String id = g.s("group_id");
		JsonObject o = Api.obj(g, "group_id", "group_name", "group_type", "introduction", "fans_count",
				"ower_reader_id", "username", "nickname", "face_image", "topic_count", "create_time");
		o.addProperty("fans_count", String.valueOf(count(members, m -> m.is("group_id", id))));
		o.addProperty("topic_count",
				String.valueOf(count(topics, t -> t.is("group_id", id) && t.is("root_id", "0"))));
		Row owner = reader(g.s("ower_reader_id"));
		o.addProperty("username", owner == null ? "null" : owner.s("username"));
		o.addProperty("nickname", owner == null ? "null" : owner.s("nickname"));
		return o;
	}

	public List<JsonObject> groups(List<Row> rows) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Row g : rows) {
			out.add(group(g));
		}
		return out;
	}

	public JsonObject topic(Row t) {
		String id = t.s("topic_id");
		JsonObject o = Api.obj(t, "topic_id", "root_id", "parent_id", "title", "group_id", "group_name", "reader_id",
				"nickname", "face_image", "text_content", "image_content", "voice_content", "voice_length", "location",
				"praise_count", "reply_count", "create_time", "update_time");
		Row g = group(t.s("group_id"));
		o.addProperty("group_name", g == null ? "null" : g.s("group_name"));
		joinReader(o, t.s("reader_id"), "nickname", "face_image");
		o.addProperty("praise_count", String.valueOf(praiseCount("topic", id)));
		o.addProperty("reply_count", String.valueOf(count(topics, r -> r.is("root_id", id))));
		return o;
	}

	public List<JsonObject> topics(List<Row> rows) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Row t : rows) {
			out.add(topic(t));
		}
		return out;
	}

	public JsonObject timeline(Row t) {
		String id = t.s("timeline_id");
		JsonObject o = Api.obj(t, "timeline_id", "item_type", "item_time", "item_text_content", "item_image_content",
				"item_voice_content", "item_voice_length", "item_reader_id", "item_reader_nick", "item_reader_image",
				"link_id", "link_name", "link_image", "link_ext1", "link_ext2", "link_ext3");
		o.addProperty("item_reader_id", t.s("reader_id"));
		joinReader(o, t.s("reader_id"), "item_reader_nick", "item_reader_image");
		JsonArray replies = new JsonArray();
		for (Row r : timelineReplies) {
			if (r.is("timeline_id", id)) {
				JsonObject x = new JsonObject();
				x.addProperty("reader_id", r.s("reader_id"));
				x.addProperty("nickname", reader(r.s("reader_id")).s("nickname"));
				x.addProperty("reply_content", r.s("reply_content"));
				replies.add(x);
			}
		}
		JsonArray praisers = new JsonArray();
		for (String rid : praisers("timeline", id)) {
			JsonObject x = new JsonObject();
			x.addProperty("reader_id", rid);
			joinReader(x, rid, "nickname", "face_image");
			praisers.add(x);
		}
		o.addProperty("TimelineReply", replies.size() == 0 ? "null" : replies.toString());
		o.addProperty("TimelinePraise", praisers.size() == 0 ? "null" : praisers.toString());
		return o;
	}

	public List<JsonObject> timelines(List<Row> rows) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Row t : rows) {
			out.add(timeline(t));
		}
		return out;
	}

	// ---------------------------------------------------------------- seed

	public static Store load() throws IOException {
		Store s = new Store();
		try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
			if (in == null) {
				throw new IOException("stub/server/seed.json is not on the class path");
			}
			s.seed(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
		}
		return s;
	}

	/** The 12 digits with their EAN-13 check digit, as a book's barcode carries them. */
	private static String isbn13(long first12) {
		String d = String.valueOf(first12);
		int sum = 0;
		for (int i = 0; i < 12; i++) {
			sum += (d.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
		}
		return d + (10 - sum % 10) % 10;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private void seed(JsonObject seed) {
		clock = System.currentTimeMillis() - 3L * 24 * 3600 * 1000;
		Map<String, List<String>> byCategory = new HashMap<String, List<String>>();
		// readers: the named ones, then numbered fillers, each near its city's centre
		positions = seed.getAsJsonObject("cityPositions");
		for (JsonElement e : seed.getAsJsonArray("readers")) {
			seedReader(e.getAsJsonObject());
		}
		JsonObject extra = seed.getAsJsonObject("extraReaders");
		String[] nicks = str(extra, "nicknames").split("\\|");
		String[] addresses = str(extra, "addresses").split("\\|");
		for (int i = 0; i < nicks.length; i++) {
			JsonObject r = new JsonObject();
			r.addProperty("username", String.format("reader%02d", readers.size() + 1));
			r.addProperty("password", str(extra, "password"));
			r.addProperty("nickname", nicks[i]);
			r.addProperty("sex", i % 2 == 0 ? "女" : "男");
			r.addProperty("birthday", (1980 + i) + "-" + (i % 12 + 1) + "-" + (i + 3));
			r.addProperty("reader_level", String.valueOf(i % 5 + 1));
			r.addProperty("personality_sign", i % 3 == 0 ? "" : str(extra, "sign"));
			r.addProperty("address", addresses[i % addresses.length]);
			r.addProperty("interest_type", str(extra, "interest_type"));
			seedReader(r);
		}
		// books: per category, two volumes of each title
		JsonObject cats = seed.getAsJsonObject("books");
		int n = 0;
		for (String cat : cats.keySet()) {
			JsonObject c = cats.getAsJsonObject(cat);
			String[] titles = str(c, "titles").split("\\|");
			String[] authors = str(c, "authors").split("\\|");
			String[] volumes = str(seed, "volumes").split("\\|");
			List<String> ids = new ArrayList<String>();
			for (String vol : volumes) {
				for (int i = 0; i < titles.length; i++, n++) {
					String cover = "book_cover_" + (n + 1) + ".png";
					images.add(cover);
					Row b = add(books, "book_id", new Row("name", titles[i] + vol, "isbn",
							isbn13(978700000000L + n * 37L), "book_type", cat, "author",
							authors[i % authors.length], "publisher", str(c, "publisher"), "publish_date",
							(2005 + n % 18) + "-" + (n % 12 + 1) + "-1", "price", (18 + n % 30) + ".00", "cover_image",
							cover, "brief_introduction", titles[i] + "：" + str(c, "brief"), "recommend_index",
							String.valueOf(50 + (n * 13) % 51)));
					String t = now();
					b.put("create_time", t);
					b.put("update_time", t);
					ids.add(b.s("book_id"));
				}
			}
			byCategory.put(cat, ids);
		}
		for (JsonElement e : seed.getAsJsonArray("dailywords")) {
			JsonObject d = e.getAsJsonObject();
			Row r = add(dailywords, "id", new Row("content", str(d, "content"), "author", str(d, "author"),
					"bookname", str(d, "bookname"), "image_name", ""));
			if (!str(d, "image").isEmpty()) {
				r.put("image_name", "dailyword_" + r.s("id") + ".png");
				images.add(r.s("image_name"));
			}
		}
		// groups of each type, each with a few topics
		JsonObject gs = seed.getAsJsonObject("groups");
		String[] topicTitles = str(seed, "topicTitles").split("\\|");
		String[] topicTexts = str(seed, "topicTexts").split("\\|");
		int g = 0;
		for (String type : gs.keySet()) {
			for (String name : gs.get(type).getAsString().split("\\|")) {
				String owner = readers.get(g % readers.size()).s("reader_id");
				String face = "group_face_" + (g + 1) + ".png";
				images.add(face);
				Row group = groupCreate(owner, name, type, name + "：" + str(seed, "groupIntro"), face);
				for (int k = 1; k <= 3; k++) {
					join(readers.get((g + k * 2) % readers.size()).s("reader_id"), group.s("group_id"));
				}
				for (int k = 0; k < 2 + g % 2; k++) {
					String author = readers.get((g + k * 2) % readers.size()).s("reader_id");
					int x = (g + k) % topicTitles.length;
					topicCreate(author, group.s("group_id"), topicTitles[x], topicTexts[x % topicTexts.length], null,
							readers.get((g + k * 2) % readers.size()).s("city"));
				}
				g++;
			}
		}
		// activities: per city, titles in turn
		String[] actTitles = str(seed, "activityTitles").split("\\|");
		String[] actIntros = str(seed, "activityIntros").split("\\|");
		JsonObject acts = seed.getAsJsonObject("activities");
		int a = 0;
		long day = 24L * 3600 * 1000;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (String city : acts.keySet()) {
			String[] places = acts.get(city).getAsString().split("\\|");
			for (String place : places) {
				long begin = System.currentTimeMillis() + (a % 20 - 5) * day;
				String image = a % 4 == 3 ? "" : "activity_image_" + (a + 1) + ".png";
				if (!image.isEmpty()) {
					images.add(image);
				}
				add(activities, "activity_id", new Row("title", actTitles[a % actTitles.length], "image", image,
						"begintime", f.format(new Date(begin)), "endtime", f.format(new Date(begin + 3 * 3600 * 1000)),
						"address", city + place, "introduce", actIntros[a % actIntros.length], "city", city));
				a++;
			}
		}
		images.add("topic.png"); // the fixed picture a topic is shared with (UiTopicReview)
		// what the readers did, replayed through the same writes as the paths
		for (JsonElement e : seed.getAsJsonArray("actions")) {
			JsonArray x = e.getAsJsonArray();
			String who = find(readers, "username", x.get(0).getAsString()).s("reader_id");
			String what = x.get(1).getAsString();
			String arg = x.size() > 2 ? x.get(2).getAsString() : "";
			String text = x.size() > 3 ? x.get(3).getAsString() : "";
			String book = arg.contains("#")
					? byCategory.get(arg.substring(0, arg.indexOf('#'))).get(Integer.parseInt(arg.substring(arg.indexOf('#') + 1)) - 1)
					: null;
			if (what.equals("shelf")) {
				shelfAdd(who, book, text, text.equals("2") ? "2030-1-1" : null);
			} else if (what.equals("recommend")) {
				shelfAdd(who, book, "0", null);
				recommend(who, book);
			} else if (what.equals("review")) {
				review(who, book, "0", text, null, null, "0", find(readers, "reader_id", who).s("city"), "0");
			} else if (what.equals("follow")) {
				follow(who, find(readers, "username", arg).s("reader_id"));
			} else if (what.equals("join")) {
				join(who, find(groups, "group_name", arg).s("group_id"));
			} else if (what.equals("topic")) {
				topicCreate(who, find(groups, "group_name", arg).s("group_id"), text, x.get(4).getAsString(), null, null);
			} else if (what.equals("story")) {
				story(who, arg, null, null);
			} else if (what.equals("collect")) {
				favorite(who, arg, text);
			} else if (what.equals("activityReview")) {
				add(activityReviews, "review_id", new Row("activity_id", arg, "parent_id", "0", "reader_id", who,
						"text_content", text, "image_content", "null", "voice_content", "null", "voice_length", "0",
						"location", find(readers, "reader_id", who).s("address"), "create_time", now()));
			}
		}
		clock = -1;
	}

	private JsonObject positions;

	private void seedReader(JsonObject o) {
		String address = str(o, "address");
		int i = readers.size();
		String city = address.substring(0, address.indexOf('市') + 1);
		String[] at = str(positions, city).split(",");
		String face = "reader_face_" + (i + 1) + ".png";
		images.add(face);
		add(readers, "reader_id", new Row("username", str(o, "username"), "password", str(o, "password"), "nickname",
				str(o, "nickname"), "sex", str(o, "sex"), "birthday", str(o, "birthday"), "face_image", face,
				"reader_level", str(o, "reader_level"), "personality_sign", orNull(str(o, "personality_sign")), "city",
				city, "address", address, "interest_type",
				orNull(str(o, "interest_type")), "user_type", "0", "user_id", "", "channel_id", "", "longitude",
				String.valueOf(Double.parseDouble(at[0]) + (i % 5 - 2) * 0.02), "latitude",
				String.valueOf(Double.parseDouble(at[1]) + (i / 5 % 3 - 1) * 0.015), "district",
				address.substring(address.indexOf('市') + 1, address.indexOf('区') + 1)));
	}
}
