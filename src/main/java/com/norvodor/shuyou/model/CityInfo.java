/*
 * City name and sort key with setters for direct filling; BaseMessage would fill it only from keys
 * spelled cityName and nameSort.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

/**
 * 城市（T_City 表的 CityName、NameSort）
 */
public class CityInfo extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String cityName;
	private String nameSort;

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getNameSort() {
		return nameSort;
	}

	public void setNameSort(String nameSort) {
		this.nameSort = nameSort;
	}
}
