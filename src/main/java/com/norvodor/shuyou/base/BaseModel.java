/*
 * Common Serializable supertype that BaseMessage instantiates by reflection.
 */
package com.norvodor.shuyou.base;

import java.io.Serializable;

/**
 * 所有数据模型的基类，字段名即服务器 JSON 的键名
 */
public class BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public BaseModel() {
	}
}
