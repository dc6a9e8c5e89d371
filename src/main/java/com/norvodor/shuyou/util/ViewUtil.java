/*
 * Builds two-colored text by assembling HTML font tags and parsing them with Html.fromHtml.
 */
package com.norvodor.shuyou.util;

import android.text.Html;
import android.text.Spanned;

public class ViewUtil {

	// 生成带颜色的文字，如 "关注  (12)"；brackets 为包住数值的两个字符，newLine 时数值另起一行
	public static Spanned buildHtmlString(String label, String labelColor, String value, String valueColor,
			String brackets, boolean newLine) {
		StringBuilder sb = new StringBuilder();
		sb.append("<font color=").append(labelColor).append(">").append(label).append("</font>");
		if (newLine) {
			sb.append("<br/>");
		}
		sb.append("<font color=").append(valueColor).append(">");
		// brackets is used only when it has exactly two characters, so "()" with value 12 gives
		// (12). Null or any other length shows the bare value.
		if (brackets != null && brackets.length() == 2) {
			sb.append(brackets.charAt(0)).append(value).append(brackets.charAt(1));
		} else {
			sb.append(value);
		}
		sb.append("</font>");
		return Html.fromHtml(sb.toString());
	}
}
