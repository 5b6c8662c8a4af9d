/*
 * A plain id-and-name pair for a province or a city. The id is a boxed Long, so it can be null
 * after parsing.
 */
package com.calnotia.core.db.model;

/**
 * 省份或城市, 由assets中的province.json(省份列表)和city.json(省份id到城市列表)解析而来,
 * 也以JSON字符串的形式在页面之间传递。JSON的键为id和name。
 */
public class CityInfo {
	public Long id;
	public String name;

	public CityInfo() {
		super();
	}

	public CityInfo(long id, String name) {
		super();
		this.id = id;
		this.name = name;
	}
}
