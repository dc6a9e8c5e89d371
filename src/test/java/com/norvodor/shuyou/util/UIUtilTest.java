package com.norvodor.shuyou.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UIUtilTest {

	private static final SimpleDateFormat FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static String ago(int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.add(field, -amount);
		return FULL.format(c.getTime());
	}

	private static boolean today(String time) {
		return time.substring(0, 10).equals(FULL.format(Calendar.getInstance().getTime()).substring(0, 10));
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// "yyyy-M-d" as the due-date picker sends it
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	@Test
	public void relativeTimeWithinToday() {
		String fiveMinutes = ago(Calendar.MINUTE, 5);
		String threeHours = ago(Calendar.MINUTE, 3 * 60 + 10);
		assumeTrue(today(threeHours));
		assertEquals("5分钟前", UIUtil.TimeToCreate(fiveMinutes));
		assertEquals("3小时前", UIUtil.TimeToCreate(threeHours));
		assertEquals("1分钟前", UIUtil.TimeToCreate(FULL.format(Calendar.getInstance().getTime())));
	}

	@Test
	public void relativeTimeOnOtherDays() {
		String year = FULL.format(Calendar.getInstance().getTime()).substring(0, 4);
		String otherDay = year + (today(year + "-01-01 08:00:00") ? "-01-02 08:30:00" : "-01-01 08:30:00");
		assertEquals(otherDay.substring(5), UIUtil.TimeToCreate(otherDay));
		assertEquals("2001-05-06 07:08:09", UIUtil.TimeToCreate("2001-05-06 07:08:09"));
	}

	@Test
	public void dueDateDaysFromToday() {
		// past due is positive (已过期), today to three days ahead is 0..-3 (快到期)
		assertEquals(1, UIUtil.timeInternalToNow(day(-1)));
		assertEquals(0, UIUtil.timeInternalToNow(day(0)));
		assertEquals(-3, UIUtil.timeInternalToNow(day(3)));
		assertEquals(-4, UIUtil.timeInternalToNow(day(4)));
	}
}
