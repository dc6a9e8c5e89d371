/*
 * Reaches a group's info screen the way a reader does: tab 同城, first hot group, its home, then the
 * info button. It checks what the screen shows against the stub store. The first test checks the
 * name, leader, member count, introduction and creation time. It also checks the intent sent when
 * the face is tapped, and that the member list holds only this group's readers and opens a
 * member's profile. The second test follows a member's profile to that member's groups and back
 * into a group home. Both tests call openGroupInfo, which stores the chosen group row in the field
 * group.
 */
package com.norvodor.shuyou.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.ui.UiGroupInfo;
import com.norvodor.shuyou.ui.UiGroupPage;
import com.norvodor.shuyou.ui.UiGroupTopic;
import com.norvodor.shuyou.ui.UiImage;
import com.norvodor.shuyou.ui.UiMyGroup;
import com.norvodor.shuyou.ui.UiReaderInfo;
import com.norvodor.shuyou.ui.UiReaderMemberList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.server.Row;
import stub.server.Store;
import stub.server.StubServer;

/**
 * Job 5: a group's info (face, leader, members) and its members; job 6: a member's groups, opened from the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest extends GroupTestBase {

	/**
	 * Set only by openGroupInfo; the tests read it to know which group's data the screens must
	 * show, so it is valid only after that call.
	 */
	private Row group;

	/** Square, tab 同城, first hot group, its home, its info. */
	private UiGroupInfo openGroupInfo() throws Exception {
		UiGroupPage page = openGroupPage();
		final View square = page.getWindow().getDecorView();
		waitFor(() -> !text(square.findViewWithTag("同城-0"), R.id.hot_group_name).isEmpty());
		// The slot shows only a name, so the group row is looked up by group_name; the first row
		// with that name is taken.
		group = Store.find(StubServer.store().groups, "group_name", text(square.findViewWithTag("同城-0"), R.id.hot_group_name));
		square.findViewWithTag("同城-0").performClick();
		UiGroupTopic home = next(page, UiGroupTopic.class);
		home.findViewById(R.id.group_info_btn).performClick();
		return next(home, UiGroupInfo.class);
	}

	@Test
	public void infoShowsTheGroupItsFaceAndItsMembers() throws Exception {
		final UiGroupInfo info = openGroupInfo();
		final View screen = info.getWindow().getDecorView();
		final String id = group.s("group_id");
		// The same figure the info screen must print after 成员：, counted from the store's members
		// table.
		final int members = Store.count(StubServer.store().members, m -> m.is("group_id", id));
		waitFor(() -> text(screen, R.id.group_info_name).equals(group.s("group_name")));
		Row leader = StubServer.store().reader(group.s("ower_reader_id"));
		// The leader is found through the group's ower_reader_id field, and the screen shows that
		// reader's nickname.
		assertEquals("组长：" + leader.s("nickname"), text(screen, R.id.info_leader));
		assertEquals("成员：" + members, text(screen, R.id.info_member));
		assertEquals(group.s("introduction"), text(screen, R.id.group_info_introduc));
		assertEquals("创建时间：" + group.s("create_time"), text(screen, R.id.group_info_time));

		info.findViewById(R.id.group_info_image).performClick();
		Intent face = shadowOf(info).getNextStartedActivity();
		assertEquals(UiImage.class.getName(), face.getComponent().getClassName());
		// The image screen gets a one-element array holding the face file name, and the base url
		// as a separate extra.
		assertArrayEquals(new String[] { group.s("face_image") }, face.getStringArrayExtra("images"));
		assertEquals("http://www.readers.example:6002/images/big/group_face/", face.getStringExtra("url"));

		info.findViewById(R.id.group_info_member).performClick();
		UiReaderMemberList list = next(info, UiReaderMemberList.class);
		final ListView readers = (ListView) list.findViewById(R.id.list_reader);
		// The member list shows at most one page of 10 rows: 23 members give 10 rows and 4 members
		// give 4.
		waitFor(() -> rows(readers) == Math.min(members, 10));
		List<String> memberIds = new ArrayList<String>();
		for (Row m : Store.where(StubServer.store().members, m -> m.is("group_id", id))) {
			memberIds.add(m.s("reader_id"));
		}
		// Only membership is checked, not order, because memberIds is collected in store order.
		for (int i = 0; i < rows(readers); i++) {
			assertEquals(true, memberIds.contains(row(readers, i).get("reader_id")));
		}
		click(readers, 0);
		Intent member = shadowOf(list).getNextStartedActivity();
		assertEquals(UiReaderInfo.class.getName(), member.getComponent().getClassName());
		// The profile intent carries the member's id under readerid and the nickname under nick.
		assertEquals(row(readers, 0).get("reader_id"), member.getStringExtra("readerid"));
		assertEquals(row(readers, 0).get("nickname"), member.getStringExtra("nick"));
	}

	@Test
	public void membersProfileListsTheGroupsTheyJoined() throws Exception {
		UiGroupInfo info = openGroupInfo();
		info.findViewById(R.id.group_info_member).performClick();
		UiReaderMemberList list = next(info, UiReaderMemberList.class);
		final ListView readers = (ListView) list.findViewById(R.id.list_reader);
		waitFor(() -> rows(readers) > 0);
		// The id is read before the tap, because the test then moves on to other screens.
		final String readerId = (String) row(readers, 0).get("reader_id");
		click(readers, 0);
		UiReaderInfo profile = next(list, UiReaderInfo.class);
		profile.findViewById(R.id.line_lay_reder_group).performClick();
		UiMyGroup mine = next(profile, UiMyGroup.class);
		assertEquals(readerId, mine.getIntent().getStringExtra("readerId"));

		// Store.newest orders this reader's memberships newest first, and the groups screen must
		// list them in that order, capped at 10 rows.
		final List<Row> joined = Store.newest(Store.where(StubServer.store().members, m -> m.is("reader_id", readerId)));
		final ListView groups = (ListView) mine.findViewById(R.id.shuyou_all_group);
		waitFor(() -> rows(groups) == Math.min(joined.size(), 10));
		for (int i = 0; i < rows(groups); i++) {
			assertEquals(joined.get(i).s("group_id"), row(groups, i).get("group_id"));
		}
		click(groups, 0);
		UiGroupTopic home = next(mine, UiGroupTopic.class);
		assertEquals(row(groups, 0).get("group_id"), home.getIntent().getStringExtra("GroupId"));
		// The home screen's head bar title is the group name, so it must equal the tapped row's
		// group_name.
		assertEquals(row(groups, 0).get("group_name"), text(home.getWindow().getDecorView(), R.id.tv_head_bar_title));
	}
}
