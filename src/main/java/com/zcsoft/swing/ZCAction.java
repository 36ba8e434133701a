/*
 * Builds actions from captions that mark a mnemonic letter with '&', and strips the mark from the
 * shown name.
 */
package com.zcsoft.swing;

import javax.swing.AbstractAction;

/**
 * 动作基类。标题中'&amp;'之后的字母为助记符，如"&amp;Open"显示为"Open"，助记符为O。
 */
public abstract class ZCAction extends AbstractAction {

	public ZCAction() {
	}

	/**
	 * 以带助记符标记的标题构造动作
	 */
	public ZCAction(String caption) {
		super(getNormalText(caption));
		putValue(MNEMONIC_KEY, Integer.valueOf(getMnemonic(caption)));
	}

	/**
	 * 去掉助记符标记后的标题
	 */
	public static String getNormalText(String caption) {
		int i = caption.indexOf('&');
		return i < 0 ? caption : caption.substring(0, i) + caption.substring(i + 1);
	}

	/**
	 * 标题的助记符键码，没有标记时为0
	 */
	public static int getMnemonic(String caption) {
		int i = caption.indexOf('&');
		// The letter is upper-cased because letter key codes equal the upper-case characters, so
		// "Save &as" gives 'A', 65. A trailing '&' gives 0, meaning no mnemonic.
		return i < 0 || i + 1 >= caption.length() ? 0 : Character.toUpperCase(caption.charAt(i + 1));
	}
}
