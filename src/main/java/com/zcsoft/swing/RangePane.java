/*
 * Lays fields out left to right with a "-" label between neighbours, so two fields show as field,
 * -, field.
 */
package com.zcsoft.swing;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 范围输入面板：起止字段并排
 */
public class RangePane extends JPanel {

	public RangePane(JTextField[] fields) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				add(new JLabel("-")); //$NON-NLS-1$
			add(fields[i]);
		}
	}
}
