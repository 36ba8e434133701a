/*
 * Combines a text field for a file path with a browse button that opens a file chooser over this
 * panel. The chooser starts in the default directory and preselects whatever path is typed. On
 * approval it writes the chosen path back into the field and notifies the field's listeners.
 */
package com.zaldeza.swing;

import com.zcsoft.file.ZCFileFilter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 文件名输入字段，带一个打开文件选择对话框的按钮。
 * 用按钮选中文件后，其路径填入字段，并像按回车一样通知字段的动作监听者。
 */
public class FileField extends JPanel implements ActionListener {

	private final JTextField txtFileName = new JTextField(20);

	private final JButton btnBrowse = new JButton("..."); //$NON-NLS-1$

	private final ZCFileFilter filter;

	private final boolean forSave;

	private File defaultDirectory;

	/**
	 * @param forSave
	 *            为true时显示保存对话框，否则显示打开对话框
	 */
	public FileField(ZCFileFilter filter, boolean forSave) {
		super(new BorderLayout(2, 0));
		this.filter = filter;
		this.forSave = forSave;
		add(txtFileName, BorderLayout.CENTER);
		add(btnBrowse, BorderLayout.EAST);
		btnBrowse.addActionListener(this);
	}

	/**
	 * 设置文件选择对话框的起始目录
	 */
	public void setDefaultDirectory(File dir) {
		defaultDirectory = dir;
	}

	public String getText() {
		return txtFileName.getText();
	}

	public JTextField getFileNameInputField() {
		return txtFileName;
	}

	public void actionPerformed(ActionEvent e) {
		// A null default directory lets JFileChooser fall back to its own starting folder.
		JFileChooser fc = new JFileChooser(defaultDirectory);
		fc.setFileFilter(filter);
		if (getText().length() > 0)
			fc.setSelectedFile(new File(getText()));
		int option = forSave ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
		// Cancelling or closing the dialog leaves the typed text untouched.
		if (option != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null)
			return;
		txtFileName.setText(fc.getSelectedFile().getPath());
		// Fires the text field's action listeners with the same event Enter would send, so
		// listeners treat a chosen file exactly as a typed one.
		txtFileName.postActionEvent();
	}
}
