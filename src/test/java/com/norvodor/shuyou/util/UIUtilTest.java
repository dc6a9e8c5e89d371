/*
 * Pins two UIUtil date helpers: TimeToCreate, which is given a fixed now so its cases never depend
 * on the clock, and timeInternalToNow, whose due dates day() builds from today.
 */
package com.norvodor.shuyou.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UIUtilTest {

	private static final SimpleDateFormat FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Calendar.add rolls the month and year over, so an offset of -1 on the first of a month gives
	 * the previous month's last day.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// "yyyy-M-d" as the due-date picker sends it
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	@Test
	public void relativeTimeWithinToday() throws Exception {
		Date now = FULL.parse("2026-12-16 10:30:00");
		assertEquals("5分钟前", UIUtil.TimeToCreate("2026-12-16 10:25:00", now));
		assertEquals("3小时前", UIUtil.TimeToCreate("2026-12-16 07:20:00", now));
		assertEquals("1分钟前", UIUtil.TimeToCreate("2026-12-16 10:30:00", now));
	}

	@Test
	public void relativeTimeOnOtherDays() throws Exception {
		Date now = FULL.parse("2026-12-16 10:30:00");
		// A different day in the same year drops the year, and a different year keeps the full
		// timestamp.
		assertEquals("01-02 08:30:00", UIUtil.TimeToCreate("2026-01-02 08:30:00", now));
		assertEquals("2001-05-06 07:08:09", UIUtil.TimeToCreate("2001-05-06 07:08:09", now));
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
