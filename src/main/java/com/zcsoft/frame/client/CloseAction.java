/*
 * Provides an action that disposes of the window holding the component that fired it. The event
 * source must be a Component, and a source outside any window does nothing.
 */
package com.zcsoft.frame.client;

import com.zaldeza.frame.client.Messages;
import com.zcsoft.swing.ZCAction;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * 关闭按钮所在窗口的动作
 */
public class CloseAction extends ZCAction {

	public CloseAction() {
		super(Messages.getString("CloseAction.text")); //$NON-NLS-1$
	}

	public void actionPerformed(ActionEvent e) {
		Window window = SwingUtilities.getWindowAncestor((Component) e.getSource());
		if (window != null)
			window.dispose();
	}
}
