/*
 * Shared helpers for the topic tests: store lookups, polling, direct API posts, and reading list
 * rows by walking the text views their adapter builds. Every helper is static, and store() calls
 * StandIn.start() first, so any helper can be used before a screen exists. openGroup builds a
 * group home and lets its first answers arrive. picture writes a real PNG file to hand back as a
 * gallery result.
 */
package com.norvodor.shuyou.topic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.StandIn;
import com.norvodor.shuyou.ui.UiGroupTopic;
import com.norvodor.shuyou.util.AppClient;
import com.norvodor.shuyou.util.AppUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * What the topic tests share: the wait for the task layer, the rows a list shows, and the group home the reader
 * reaches topics from. Writers in this area are the readers reader15..reader18 in the group 阅读推广人.
 */
public abstract class TopicTestBase {

	/**
	 * Base of every API path; post and the tests append paths that begin with "/".
	 */
	static final String API = "http://www.readers.example:6001";

	static Store store() {
		// StandIn.start() runs on every call so that the store is set up no matter which helper a
		// test reaches first.
		StandIn.start();
		return StubServer.store();
	}

	static Row reader(String username) {
		return Store.find(store().readers, "username", username);
	}

	static Row group(String name) {
		return Store.find(store().groups, "group_name", name);
	}

	/** Runs the main looper until the condition holds (the task layer answers on background threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue("timed out", StandIn.waitFor(condition));
	}

	/** Sends a path as the session reader and answers the code. */
	static String post(String path, String... keyValues) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// Arguments are read in key/value pairs, and an odd last key is dropped: ("a","1","b")
		// sends only a=1.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		// The raw response is parsed by AppUtil.getMessage, and only its code is returned to the
		// caller.
		return AppUtil.getMessage(AppClient.post(API + path, params)).getCode();
	}

	/** The texts of one list row as the adapter draws it. */
	static List<String> rowTexts(ListView list, int position) {
		List<String> out = new ArrayList<String>();
		// The adapter builds a new view for the position (no view to recycle), so the texts
		// reflect the adapter's data rather than what is on screen. Header and footer positions
		// count too.
		collect(list.getAdapter().getView(position, null, list), out);
		return out;
	}

	/** The position of the first row showing the text, or -1. */
	static int rowOf(ListView list, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Rows are built one by one, and the search stops at the first row that shows the
			// exact text.
			if (rowTexts(list, i).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	static int rowsShowing(ListView list, String prefix) {
		int n = 0;
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			for (String s : rowTexts(list, i)) {
				// A row counts once even when several of its texts match, because of the break. A
				// row showing two texts that start with the prefix adds 1.
				if (s.startsWith(prefix)) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	private static void collect(View v, List<String> out) {
		// Depth-first walk in layout order. TextView subclasses such as buttons and edit fields
		// add their text as well.
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Presses a button of the dialog on top (its click arrives through the main looper). */
	static void pressDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// The button's click is handled through the main looper, so the looper is idled to let the
		// handler run before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A group's home as its callers open it (extras GroupId and groupName), with its first page of topics. */
	static UiGroupTopic openGroup(Row group) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UiGroupTopic.class);
		// The extra keys must match what UiGroupTopic reads, including case ("GroupId" here).
		intent.putExtra("GroupId", group.s("group_id"));
		intent.putExtra("groupName", group.s("group_name"));
		final UiGroupTopic home = Robolectric.buildActivity(UiGroupTopic.class, intent).setup().get();
		// the list's footer and the join button's text are there before the answers (topics, membership)
		StandIn.answered(home);
		return home;
	}

	static ListView topicList(Activity home) {
		return (ListView) home.findViewById(R.id.group_topic_listview);
	}

	/** A small picture file, as the gallery hands it over. */
	static File picture(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// A 16x16 bitmap of one colour. PNG is lossless, so the quality value of 100 has no
		// effect. A file with the same name in the cache directory is overwritten.
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
