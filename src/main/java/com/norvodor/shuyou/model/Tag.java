/*
 * Push tag identified only by its name; equals and hashCode agree, so tags work as set members and
 * in list lookups.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

/**
 * 百度推送的标签（小组），按 tag_name 判断相等
 */
public class Tag extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String tag_name;

	public Tag() {
	}

	public Tag(String tag_name) {
		this.tag_name = tag_name;
	}

	public String getTag_name() {
		return tag_name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Tag)) {
			return false;
		}
		String other = ((Tag) o).tag_name;
		// Two tags with null names count as equal, which matches their shared hashCode of 0.
		return tag_name == null ? other == null : tag_name.equals(other);
	}

	@Override
	public int hashCode() {
		return tag_name == null ? 0 : tag_name.hashCode();
	}
}
