/*
 * Keeps a button enabled only while each listed component holds input. The constructor hooks every
 * combo box's action and model-change events, and the document of every other component's first
 * text field. Every event leads to update, which checks all components again from scratch. No
 * per-component state is kept, so the button's state follows the current inputs.
 */
package com.zcsoft.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * 将一组输入组件与一个按钮绑定：只有每个组件都有输入时按钮才可用。
 * 文本组件以有文字为有输入，选择框以选中项目为有输入，其它容器取其中的第一个文本组件。
 */
public class TextFieldGroup implements DocumentListener, ActionListener,
		PropertyChangeListener {

	private final JComponent[] components;

	private final JButton button;

	public TextFieldGroup(JComponent[] components, JButton button) {
		this.components = components;
		this.button = button;
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof JComboBox) {
				((JComboBox) components[i]).addActionListener(this);
				// Replacing a combo box's model can change the selection without an action event,
				// so the model property is watched as well.
				components[i].addPropertyChangeListener("model", this); //$NON-NLS-1$
			} else {
				JTextComponent text = findText(components[i]);
				if (text != null)
					text.getDocument().addDocumentListener(this);
			}
		}
		// Sets the button once before any event, so it starts disabled when an input is empty.
		update();
	}

	/**
	 * Searches depth first, visiting children in container order, and returns the first text
	 * component found, or null.
	 */
	private static JTextComponent findText(Component c) {
		if (c instanceof JTextComponent)
			return (JTextComponent) c;
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++) {
				JTextComponent text = findText(children[i]);
				if (text != null)
					return text;
			}
		}
		return null;
	}

	/**
	 * 按各组件当前的输入设置按钮是否可用
	 */
	public void update() {
		boolean all = true;
		// Stops at the first component without input. With no components at all, the button is
		// enabled.
		for (int i = 0; all && i < components.length; i++) {
			if (components[i] instanceof JComboBox) {
				all = ((JComboBox) components[i]).getSelectedItem() != null;
			} else {
				JTextComponent text = findText(components[i]);
				// A container holding no text component counts as empty and keeps the button
				// disabled.
				all = text != null && text.getText().length() > 0;
			}
		}
		button.setEnabled(all);
	}

	public void insertUpdate(DocumentEvent e) {
		update();
	}

	public void removeUpdate(DocumentEvent e) {
		update();
	}

	public void changedUpdate(DocumentEvent e) {
		update();
	}

	public void actionPerformed(ActionEvent e) {
		update();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		update();
	}
}
