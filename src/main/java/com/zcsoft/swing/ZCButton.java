/*
 * Creates buttons whose caption may mark a mnemonic with '&', parsed by ZCAction, or whose text
 * and mnemonic come from an Action.
 */
package com.zcsoft.swing;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * 按钮，标题的助记符标记见{@link ZCAction}
 */
public class ZCButton extends JButton {

	public ZCButton(String caption) {
		this(caption, null);
	}

	public ZCButton(String caption, Icon icon) {
		super(ZCAction.getNormalText(caption), icon);
		setMnemonic(ZCAction.getMnemonic(caption));
	}

	public ZCButton(Action action) {
		super(action);
	}
}
