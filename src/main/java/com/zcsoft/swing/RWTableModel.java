/*
 * Extends DefaultTableModel with column classes set by column index, which JTable reads to choose
 * renderers and editors. It also adds a row replacement that keeps the existing column
 * identifiers.
 */
package com.zcsoft.swing;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * 可读写的表格模型，可指定各列的类型
 */
public class RWTableModel extends DefaultTableModel {

	private final Map columnClasses = new HashMap();

	public RWTableModel(Vector columnNames, int rows) {
		super(columnNames, rows);
	}

	@SuppressWarnings("unchecked")
	public void setColumnClass(int column, Class c) {
		columnClasses.put(Integer.valueOf(column), c);
	}

	public Class getColumnClass(int column) {
		Class c = (Class) columnClasses.get(Integer.valueOf(column));
		// Columns without a set class fall back to the DefaultTableModel answer.
		return c != null ? c : super.getColumnClass(column);
	}

	/**
	 * 以行数据替换表格内容，列保持不变
	 */
	public void setDataVector(Vector rows) {
		setDataVector(rows, columnIdentifiers);
	}
}
