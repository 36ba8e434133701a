/*
 * Lays out a form on one GridBagLayout panel using a cursor. Each added component takes the next
 * cell of the current row, and newLine moves to the first cell of the next row. Callers add
 * components in reading order, then place getSubPane in their window. Static helpers build a
 * right-aligned button row and show message and confirm dialogs.
 */
package com.zcsoft.swing;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * 表单构造器：组件按加入的顺序逐行放入子面板
 */
public class ZCFixPanel {

	private final JPanel subPane = new JPanel(new GridBagLayout());

	/**
	 * Column and row of the next cell: x grows by each component's width, and y grows only through
	 * newLine.
	 */
	private int x;

	private int y;

	public void addComToModel(Component c) {
		addComToModel(c, 1, false);
	}

	/**
	 * @param fill
	 *            是否横向充满
	 */
	public void addComToModel(Component c, boolean fill) {
		addComToModel(c, 1, fill);
	}

	public void addComToModel(Component c, int width, boolean fill) {
		addComToModel(c, width, 1, fill ? GridBagConstraints.HORIZONTAL
				: GridBagConstraints.NONE);
	}

	/**
	 * @param fill
	 *            GridBagConstraints的充满方式
	 */
	public void addComToModel(Component c, int width, int height, int fill) {
		boolean horizontal = fill == GridBagConstraints.BOTH
				|| fill == GridBagConstraints.HORIZONTAL;
		boolean vertical = fill == GridBagConstraints.BOTH
				|| fill == GridBagConstraints.VERTICAL;
		// A component gets weight only in the directions it fills, so a filled field takes the
		// row's spare width while labels keep their size. Each component is anchored west with
		// 2-pixel gaps.
		subPane.add(c, new GridBagConstraints(x, y, width, height,
				horizontal ? 1 : 0, vertical ? 1 : 0,
				GridBagConstraints.WEST, fill, new Insets(2, 2, 2, 2), 0, 0));
		// Height does not move the cursor, so a component two rows high still occupies cells in
		// the next row, which the caller must skip. For example, adding a label and then a field
		// of width 2 puts the field at column 1 and the next component at column 3.
		x += width;
	}

	/**
	 * 换行，随后加入的组件从下一行的第一列开始
	 */
	public void newLine() {
		x = 0;
		y++;
	}

	public JPanel getSubPane() {
		return subPane;
	}

	/**
	 * 右对齐的按钮面板
	 */
	public static JPanel getButtonPane(Component[] buttons) {
		JPanel pane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (int i = 0; i < buttons.length; i++)
			pane.add(buttons[i]);
		return pane;
	}

	public static void showMessageDialog(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message);
	}

	/**
	 * 显示消息及其详细说明
	 */
	public static void showMessageDialog(Component parent, String message,
			String detail) {
		JOptionPane.showMessageDialog(parent, new Object[] { message, detail });
	}

	public static void showMessageDialog(Component parent, String message,
			int messageType) {
		JOptionPane.showMessageDialog(parent, message,
				UIManager.getString("OptionPane.messageDialogTitle"), messageType); //$NON-NLS-1$
	}

	/**
	 * 是/否确认，回答是时返回true
	 */
	public static boolean isSure(Component parent, String question) {
		// Closing the dialog without choosing yields CLOSED_OPTION, which counts as no.
		return JOptionPane.showConfirmDialog(parent, question,
				UIManager.getString("OptionPane.titleText"), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
}
