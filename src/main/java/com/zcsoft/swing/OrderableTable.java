/*
 * Extends JTable with a row sorter switched on at construction and a way to size its scroll
 * viewport by rows.
 */
package com.zcsoft.swing;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * 点击列标题可排序的表格
 */
public class OrderableTable extends JTable {

	public OrderableTable(TableModel model) {
		super(model);
		setOrderable(true);
	}

	/**
	 * 滚动区域显示的行数
	 */
	public void setVisibleRowCount(int rows) {
		// Keeps the current width and sets the height to rows times row height, so 10 rows of 16
		// pixels ask for 160.
		setPreferredScrollableViewportSize(new Dimension(
				getPreferredScrollableViewportSize().width, rows * getRowHeight()));
	}

	/**
	 * 是否允许点击列标题排序
	 */
	public void setOrderable(boolean orderable) {
		// Passing false removes the sorter, which returns the rows to model order.
		setRowSorter(orderable ? new TableRowSorter(getModel()) : null);
	}
}
