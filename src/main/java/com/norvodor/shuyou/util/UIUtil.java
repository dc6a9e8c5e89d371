/*
 * Formats timestamps for display. A creation time in yyyy-MM-dd HH:mm:ss becomes a relative phrase
 * when it falls on today's date. Another method counts the whole days between a date and local
 * midnight.
 */
package com.norvodor.shuyou.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UIUtil {

	// 时间戳转相对时间："yyyy-MM-dd HH:mm:ss" -> "5分钟前" / "2小时前" / "MM-dd HH:mm:ss"
	public static String TimeToCreate(String createtime) {
		return TimeToCreate(createtime, new Date(System.currentTimeMillis()));
	}

	// curDate 为当前时间
	static String TimeToCreate(String createtime, Date curDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String curtime = formatter.format(curDate);
		// Fields are cut at fixed offsets, so createtime needs at least the yyyy-MM-dd HH:mm
		// layout. cur_month holds MM-dd, so it compares the whole day. A different year returns
		// the input unchanged, and a different day in the same year drops the year.
		String cur_year = curtime.substring(0, 4);
		String cur_month = curtime.substring(5, 10);
		int cur_hour = Integer.parseInt(curtime.substring(11, 13));
		int cur_minute = Integer.parseInt(curtime.substring(14, 16));
		String create_year = createtime.substring(0, 4);
		String create_month = createtime.substring(5, 10);
		int create_hour = Integer.parseInt(createtime.substring(11, 13));
		int create_minute = Integer.parseInt(createtime.substring(14, 16));
		if (cur_year.equals(create_year)) {
			if (!cur_month.equals(create_month)) {
				createtime = createtime.substring(5);
			} else {
				// These are minutes since midnight. Created at 09:15 with now at 11:40 gives 700 -
				// 555 = 145, shown as 2小时前. A zero or negative difference shows 1分钟前.
				int cur_time = (cur_hour * 60) + cur_minute;
				int create_time = (create_hour * 60) + create_minute;
				int temp = cur_time - create_time;
				if (temp >= 60) {
					createtime = (temp / 60) + "小时前";
				} else if (temp > 0) {
					createtime = temp + "分钟前";
				} else {
					createtime = "1分钟前";
				}
			}
		}
		return createtime;
	}

	// 今天距日期 "yyyy-M-d" 的天数：日期已过为正数，未到为负数
	public static long timeInternalToNow(String date) {
		try {
			Date day = new SimpleDateFormat("yyyy-MM-dd").parse(date);
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			// Dividing by a day in milliseconds and rounding absorbs an hour of daylight-saving
			// shift. Today's midnight minus the midnight three days back gives 3.
			return Math.round((today.getTimeInMillis() - day.getTime()) / (24 * 60 * 60 * 1000.0));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
