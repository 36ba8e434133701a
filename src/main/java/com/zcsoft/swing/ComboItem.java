/*
 * Pairs an identifier with a label. toString returns the label, so a combo box shows the name
 * while code reads getId.
 */
package com.zcsoft.swing;

/**
 * 选择框的项目：显示名称，带一个标识对象
 */
public class ComboItem {

	private final Object id;

	private final String name;

	public ComboItem(Object id, String name) {
		this.id = id;
		this.name = name;
	}

	public Object getId() {
		return id;
	}

	public String toString() {
		return name;
	}
}
