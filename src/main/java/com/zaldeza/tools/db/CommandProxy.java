/*
 * Manages a desktop pane of internal SQL script windows: creating blank ones, opening files
 * through a chooser, the clipboard or drag-and-drop, saving, and giving callers the selected
 * window's script and result area. A file-backed window starts by showing only a link, and its
 * text is loaded when the link is activated. Most operations act on whatever frame the desk
 * reports as selected, so the accessors return null when no window is selected. Opened and saved
 * paths go into a recent-files list of at most 8 entries, kept in the per-system, per-user
 * LocalSetting store.
 */
package com.zaldeza.tools.db;

import com.zaldeza.frame.client.LocalSetting;
import com.zaldeza.frame.client.Messages;
import com.zcsoft.file.ZCFileFilter;
import com.zcsoft.swing.ZCAction;
import com.zcsoft.swing.ZCButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/**
 * 用于管理SQL脚本命令及其执行结果
 *
 *
 */
public class CommandProxy implements DropTargetListener, ActionListener {

	static final String LATEST_OPEN_FILES_LIST = Messages.getString("CommandProxy.latestFileList"); //$NON-NLS-1$
	static final String RESULT = Messages.getString("CommandProxy.result"); //$NON-NLS-1$
	static final String FILE_TYPE_SQL = Messages.getString("CommandProxy.sqlScript"); //$NON-NLS-1$
	static final String FILE_SIZE_TO_MUCH = Messages.getString("CommandProxy.overSize"); //$NON-NLS-1$
	static final String DRAG_DROP_TIP = Messages.getString("CommandProxy.dragScriptFile"); //$NON-NLS-1$

	/**
	 * Cap on the desk's direct child components, counted with getComponentCount when deciding how
	 * many files may still be opened.
	 */
	static final int MAX_OPENED_WINDOWS = 200;

	JButton btnNew = new ZCButton(Messages.getString("CommandProxy.newCommandText")); //$NON-NLS-1$
	JButton btnOpen = new ZCButton(Messages.getString("CommandProxy.openCommandText")); //$NON-NLS-1$
	JButton btnExecute = new ZCButton(Messages.getString("CommandProxy.executeCommandText")); //$NON-NLS-1$
	JButton btnSave = new ZCButton(Messages.getString("CommandProxy.saveCommandText")); //$NON-NLS-1$
	JButton btnSaveAs = new ZCButton(Messages.getString("CommandProxy.saveAsCommandText")); //$NON-NLS-1$
	JCheckBox chkCloseAgainstSuccess = new JCheckBox();

	JButton cmdOpenFromClipboard = new ZCButton(Messages.getString("CommandProxy.OpenFileFromClipboard")); //$NON-NLS-1$

	JDesktopPane desk;

	public CommandProxy(JDesktopPane desk){
		this.desk = desk;
		desk.setBackground(Color.decode("#848284")); //$NON-NLS-1$
		desk.setPreferredSize(new Dimension(750, 600));
		String caption = Messages.getString("CommandProxy.CloseWindowWhenExecOk"); //$NON-NLS-1$
		chkCloseAgainstSuccess.setText(ZCAction.getNormalText(caption));
		chkCloseAgainstSuccess.setMnemonic(ZCAction.getMnemonic(caption));
		btnNew.addActionListener(this);
		btnOpen.addActionListener(this);
		btnSave.addActionListener(this);
		btnSaveAs.addActionListener(this);
		cmdOpenFromClipboard.addActionListener(this);
		cmdOpenFromClipboard.setToolTipText(DRAG_DROP_TIP);

		// Drops on the bare desk reach drop() with the desk as component, so the dropped files
		// open in new windows.
		desk.setDropTarget(new DropTarget(desk, DnDConstants.ACTION_LINK,
				this));

	}

	void openNew() {
		openFile(null);
	}

	/**
	 * The chooser runs in multi-select mode and fills the list, and its single-file return value
	 * is not used here.
	 */
	void open() {
		List files = new ArrayList();
		getSelectedFile(true, files);
		if (files.size() > 0) {
			openFiles(files);
		}
	}

	void openFiles(List files) {
		// Only a warning; the code below still opens as many files as fit under the cap.
		if (files.size() + desk.getComponentCount() > MAX_OPENED_WINDOWS) {
			JOptionPane
					.showMessageDialog(
							desk,
							Messages.getString("CommandProxy.onlyOpen") + (MAX_OPENED_WINDOWS - desk.getComponentCount()) //$NON-NLS-1$
									+ Messages.getString("CommandProxy.filesCount"), //$NON-NLS-1$
							null, JOptionPane.WARNING_MESSAGE);
		}
		Collections.sort(files);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The room left is recomputed when the task runs. With 5 files and 197 components,
				// min(5, 3) = 3, so sorted indexes 2, 1, 0 open and the last two are skipped.
				// Opening in reverse makes the first file in sort order the last one created, so
				// it ends up selected.
				for (int i = Math.min(files.size(), MAX_OPENED_WINDOWS
						- desk.getComponentCount()) - 1; i >= 0; i--) {
					openFile((File) files.get(i));
				}
			}
		});
	}

	/**
	 * A non-null file that is already open is brought to the front instead of being opened twice.
	 * Every desk frame is cast to ScriptFrame, and any exception in that search falls through to
	 * creating a new window.
	 */
	private void openFile(File selectedFile) {

		if (selectedFile != null) {
			try {
				JInternalFrame[] allFrames = desk.getAllFrames();
				for (int i = 0; i < allFrames.length; i++) {
					ScriptFrame frame = (ScriptFrame) allFrames[i];
					if (selectedFile.equals(frame.scriptFile)) {
						if (frame.isIcon()) {
							frame.setIcon(false);
						}
						frame.setSelected(true);

						return;
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
		ScriptFrame frame = new ScriptFrame(selectedFile);
		desk.add(frame, JDesktopPane.DEFAULT_LAYER);
		// Cascades the new frame from the previously selected one. A frame at (40, 30) with
		// 5-pixel insets and its root pane at y 5 gives (50, 40). Each axis wraps to 0 when the
		// frame would run past the desk's edge.
		int x = 0;
		int y;
		JInternalFrame selected = desk.getSelectedFrame();
		if (selected != null) {
			y = selected.getY() + selected.getRootPane().getY()
					+ selected.getInsets().top;
			x = selected.getX() + selected.getInsets().left * 2;
			if (y + frame.getHeight() >= desk.getHeight())
				y = 0;
			if (x + frame.getWidth() >= desk.getWidth())
				x = 0;

		} else {
			y = 0;
		}
		frame.setBounds(x, y, frame.getWidth(), frame.getHeight());
		frame.show();
		// Drops on the editor arrive with tpScript as component, so a single dropped file is
		// loaded in place rather than in a new window.
		frame.tpScript.setDropTarget(new DropTarget(frame.tpScript,
				DnDConstants.ACTION_LINK, this));
		frame.requestDefaultFocus();
	}

	/**
	 * Returns the primary selection, or null on cancel, on a directory, or on a missing file when
	 * opening. filesStore is filled only after those checks pass. The accessory list of recent
	 * paths preselects the clicked entry.
	 */
	@SuppressWarnings("serial")
	File getSelectedFile(boolean open, List filesStore) {
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File(".")); //$NON-NLS-1$
		fc.setFileHidingEnabled(false); // 选择对话框取消文件隐藏控制
		if (filesStore != null) {
			fc.setMultiSelectionEnabled(true);
		}
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setFileFilter(new ZCFileFilter("sql", FILE_TYPE_SQL)); //$NON-NLS-1$

		final JList lstLastestFiles = new JList(getLastestOpenedFiles());

		lstLastestFiles.setBorder(BorderFactory
				.createTitledBorder(LATEST_OPEN_FILES_LIST));
		JScrollPane scrollList = new JScrollPane(lstLastestFiles);
		scrollList.setPreferredSize(new Dimension(300, 220));
		fc.setAccessory(scrollList);

		lstLastestFiles.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {

						if (e.getValueIsAdjusting()) // 多选非结束动作的事件忽略
							return;
						String path = (String) lstLastestFiles
								.getSelectedValue();
						if (path == null)
							return;
						fc.setSelectedFile(new File(path));
					}

				});

		// Preselects the current window's file so Save As and Open start from it.
		File scriptFile = getScriptFile();
		if (scriptFile != null) {
			fc.setSelectedFile(scriptFile);
		}
		int option = open ? fc.showOpenDialog(btnOpen) : fc
				.showSaveDialog(btnOpen);
		if (option != JFileChooser.APPROVE_OPTION)
			return null;
		File selectedFile = fc.getSelectedFile();
		if (selectedFile == null || selectedFile.isDirectory()
				|| open && !selectedFile.exists())
			return null;
		// 多选模式设置所选择的文件列表
		if (filesStore != null) {
			File[] files = fc.getSelectedFiles();
			for (int i = 0; i < files.length; i++) {
				filesStore.add(files[i]);
			}
		}
		// Only save names without any dot get ".sql" appended, so "report" becomes "report.sql"
		// while "a.b" is kept.
		if (!open && selectedFile.getName().indexOf('.') < 0)
			selectedFile = new File(selectedFile.getAbsolutePath() + ".sql"); //$NON-NLS-1$
		return selectedFile;
	}

	void save(boolean saveNew) {
		ScriptFrame frame = (ScriptFrame) desk.getSelectedFrame();
		if (frame == null)
			return;
		File scriptFile = frame.scriptFile;
		File selectedFile;
		// Save As, or a first save of an untitled window, asks for a target; otherwise the
		// window's own file is overwritten.
		if (saveNew || scriptFile == null) {
			selectedFile = getSelectedFile(false, null);
		} else {
			selectedFile = scriptFile;
		}
		if (selectedFile == null)
			return;

		try {
			frame.save(selectedFile);
			// Records the path for a plain save or a first save, but not for Save As of an already
			// named file.
			if (!saveNew || scriptFile == null)
				storeLastestOpenedFile(selectedFile.getAbsolutePath());
		} catch (Exception ex) {

			getTxtResult().setText(
					ex.getMessage() != null ? ex.getMessage() : ex.toString());
		}

	}

	Vector getLastestOpenedFiles() {
		// Reads the same key that storeLastestOpenedFile writes; an empty Vector stands for "no
		// history yet".
		String key = getClass().getName() + ".lastestFiles"; //$NON-NLS-1$
		Vector ret = (Vector) LocalSetting.getInstanceForCurrentSystemAndUser()
				.getValue(key);
		if (ret == null)
			ret = new Vector(0);
		return ret;
	}

	@SuppressWarnings("unchecked")
	void storeLastestOpenedFile(String lastestFile) {
		String key = getClass().getName() + ".lastestFiles"; //$NON-NLS-1$
		Vector ret = (Vector) LocalSetting.getInstanceForCurrentSystemAndUser()
				.getValue(key);
		if (ret == null) {
			ret = new Vector(1);
		} else {
			// The stored Vector is cloned, so the instance held by the settings store is not
			// changed before putValue replaces it.
			ret = (Vector) ret.clone();
			int oldIndex = ret.indexOf(lastestFile);
			// Already first: nothing changes and nothing is written.
			if (oldIndex == 0)
				return;
			if (oldIndex >= 0) {
				ret.remove(oldIndex);
			}
		}
		// Moves the path to the front and trims to 8 entries: storing c into [a, b, c] gives [c,
		// a, b], and a ninth distinct path drops the oldest.
		ret.insertElementAt(lastestFile, 0);
		if (ret.size() > 8)
			ret.setSize(8);
		LocalSetting.getInstanceForCurrentSystemAndUser().putValue(key, ret,
				true);
	}

	void openFileFrom(Clipboard cb) {
		if (cb == null)
			return;
		Transferable content = cb.getContents(this);
		openFileFrom(desk, content);
	}

	private void openFileFrom(Component c, Transferable content) {
		if (content == null)
			return;
		try {
			// Only file-list content is handled; any other clipboard or drop flavor is silently
			// ignored.
			List files = (List) content
					.getTransferData(DataFlavor.javaFileListFlavor);

			// Content from the desk, or more than one file, opens new windows. A single file aimed
			// at an editor goes to the currently selected frame, and an empty list does nothing.
			if (c == desk || files.size() > 1) {
				openFiles(files);
			} else {
				if (files.size() > 0) {
					ScriptFrame frame = (ScriptFrame) desk.getSelectedFrame();
					frame.openFile((File) files.get(0));
				}
			}
		} catch (UnsupportedFlavorException ignore) {
			// ignore
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println(ex);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == btnNew) {
			openFile(null);
		} else if (source == btnOpen) {
			open();
		} else if (source == btnSave) {
			save(false);
		} else if (source == btnSaveAs) {
			save(true);
		} else if (cmdOpenFromClipboard == source) {
			try {
				openFileFrom(Toolkit.getDefaultToolkit().getSystemClipboard());
			} catch (Exception e1) {
				// ignore
			}
		}
	}

	/**
	 * Entry point for the code that runs scripts; returns null when no window is selected.
	 */
	String getScriptToExecute() {
		ScriptFrame frame = (ScriptFrame) desk.getSelectedFrame();
		return frame != null ? frame.getScriptToExecute() : null;
	}

	void notifyExecuteResult(String info) {
		JTextComponent txtResult = getTxtResult();
		if (txtResult == null)
			return;
		txtResult.setText(info);
	}

	/**
	 * A veto of the close is swallowed, leaving the window open.
	 */
	void close() {
		ScriptFrame frame = (ScriptFrame) desk.getSelectedFrame();
		if (frame != null) {
			try {
				frame.setClosed(true);
			} catch (PropertyVetoException e) {
				// should not occur
			}
		}
	}

	JTextComponent getTxtScript() {

		ScriptFrame frame = (ScriptFrame) desk.getSelectedFrame();
		return frame != null ? frame.tpScript : null;
	}

	JTextComponent getTxtResult() {

		ScriptFrame frame = (ScriptFrame) desk.getSelectedFrame();
		return frame != null ? frame.tpResult : null;
	}

	File getScriptFile() {

		ScriptFrame frame = (ScriptFrame) desk.getSelectedFrame();
		return frame != null ? frame.scriptFile : null;
	}

	public void dragEnter(DropTargetDragEvent dtde) {
		// do nothing
	}

	public void dragOver(DropTargetDragEvent dtde) {
		// do nothing
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
		// do nothing
	}

	public void dragExit(DropTargetEvent dte) {
		// do nothing
	}

	/**
	 * Accepts every drop as a link and reports it complete, even when the content held no files.
	 */
	public void drop(DropTargetDropEvent dtde) {
		dtde.acceptDrop(DnDConstants.ACTION_LINK);
		openFileFrom(((DropTarget) dtde.getSource()).getComponent(), dtde.getTransferable());
		dtde.dropComplete(true);

	}

	/**
	 * One script window: an editor pane above a result area. Its mode is the editor's content
	 * type. "text/html" means a file whose text is not yet loaded, and "text/plain" means editable
	 * text with undo. As an inner class it shares the outer desk, constants and recent-files list.
	 */
	class ScriptFrame extends JInternalFrame implements ActionListener,
			HyperlinkListener {
		transient JEditorPane tpScript;
		transient JTextArea tpResult;
		/**
		 * Null until enableRedo runs, which happens once for untitled windows and on link
		 * activation for file windows.
		 */
		transient private UndoManager undo;
		transient File scriptFile;

		ScriptFrame(File f) {
			super("", true, true, true, true); //$NON-NLS-1$
			scriptFile = f;

			// Only sets the title, so calling it before the panes are built is harmless.
			notifyFileOpened(f);
			JScrollPane scrollScript = new JScrollPane(tpScript = new JEditorPane());
			JScrollPane scrollResult = new JScrollPane(tpResult = new JTextArea());
			scrollResult.setBorder(BorderFactory.createTitledBorder(RESULT));
			scrollScript.setPreferredSize(new Dimension(700, 300));
			scrollResult.setPreferredSize(new Dimension(700, 100));
			JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					scrollScript, scrollResult);
			// Gives the editor its 300-pixel preferred height, leaving the result area its 100.
			sp.setDividerLocation(scrollScript.getPreferredSize().height);
			sp.setOneTouchExpandable(true);
			setContentPane(sp);
			pack();
			if (f != null) {
				tpScript.setEditable(false);
				tpScript.addHyperlinkListener(this);
				tpScript.setContentType("text/html"); //$NON-NLS-1$
				String linkText = Messages.getString("CommandProxy.sqlOpenLink"); //$NON-NLS-1$
				// The link's empty href does not matter: hyperlinkUpdate reacts to any activation,
				// not to a target.
				tpScript.setText("<html><body><a href=''>" + linkText //$NON-NLS-1$
						+ "</a></body></html>"); //$NON-NLS-1$
			} else {
				enableRedo();
			}

		}

		/**
		 * Each call installs a new UndoManager holding up to 100 edits. The Ctrl+Z and
		 * Ctrl+Shift+Z bindings fire only while the editor has focus.
		 */
		private void enableRedo() {
			tpScript.getDocument().addUndoableEditListener(
					undo = new UndoManager());
			undo.setLimit(100);
			// Ctrl+Z 撤销，Ctrl+Shift+Z 恢复
			tpScript.registerKeyboardAction(this, "undo", KeyStroke.getKeyStroke( //$NON-NLS-1$
					KeyEvent.VK_Z, InputEvent.CTRL_MASK),
					JComponent.WHEN_FOCUSED);
			tpScript.registerKeyboardAction(this, "redo", KeyStroke.getKeyStroke( //$NON-NLS-1$
					KeyEvent.VK_Z, InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK),
					JComponent.WHEN_FOCUSED);
		}

		public void hyperlinkUpdate(HyperlinkEvent e) {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				// A file that openFile would refuse keeps the link, so the pane is never left empty.
				if (refusedForSize(scriptFile))
					return;
				// Switching to plain text and clearing first makes the nested openFile take its
				// loading branch instead of just retargeting. enableRedo comes after the load, so
				// loading the file is not an undoable step.
				tpScript.setContentType("text/plain");//$NON-NLS-1$
				tpScript.setText(""); //$NON-NLS-1$
				openFile(scriptFile);
				enableRedo();
				tpScript.setEditable(true);
				tpScript.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				// force caret restore
				if (tpScript.getCaret() == null) {
					Caret c = new DefaultCaret();
					c.setVisible(true);
					c.setBlinkRate(500);
					tpScript.setCaret(c);
				} else {
					tpScript.getCaret().setVisible(true);
				}
			}
		}

		private String getScriptToExecute() {
			String script = ""; //$NON-NLS-1$
			// In edit mode the selection is run if there is one, else the whole text. In link mode
			// the file is read straight from disk, so a script can run without being loaded.
			if ("text/plain".equalsIgnoreCase(tpScript.getContentType())) { //$NON-NLS-1$
				script = tpScript.getSelectionStart() != tpScript
						.getSelectionEnd() ? tpScript.getSelectedText()
						: tpScript.getText();
			} else if (scriptFile != null) {
				InputStreamReader is = null;
				// The byte length is only an initial capacity hint for the buffer.
				StringBuffer result = new StringBuffer((int) scriptFile.length());
				try {
					String charset = getCharset(scriptFile);
					if (charset != null) {
						is = new InputStreamReader(new FileInputStream(scriptFile),
								charset);
					} else {
						is = new InputStreamReader(new FileInputStream(scriptFile));
					}
					char[] buf = new char[1024];
					int length;
					while ((length = is.read(buf)) > 0) {
						result.append(buf, 0, length);
					}
					// Assigned only after a complete read, so on any error the result is "" and
					// the error text goes to the result area.
					script = result.toString();
				} catch (Throwable ex) {
					tpResult.setText(ex.toString());
				} finally {
					try {
						if (is != null)
							is.close();
					} catch (Exception e) {
						// ignore
					}
				}

			}
			return script;

		}

		private boolean refusedForSize(File file) {
			// Files up to exactly 1,048,576 bytes are accepted. A missing file reports length 0
			// and passes here, and the error then shows up when reading.
			if (file.length() <= 1024 * 1024)
				return false;
			tpResult.setText(FILE_SIZE_TO_MUCH);
			return true;
		}

		private void openFile(File selectedFile) {
			if (refusedForSize(selectedFile))
				return;

			// In link mode only the target file and title change; the text is read later when the
			// link is activated.
			if ("text/html".equals(tpScript.getContentType())) { //$NON-NLS-1$
				scriptFile = selectedFile;
				notifyFileOpened(selectedFile);
				return;
			}
			InputStream is = null;
			String oldText = tpScript.getText();
			// JEditorPane.read decodes with the "charset" client property (a null value means the
			// platform default) and installs a new document. The undo listener is therefore taken
			// off the old document and re-added in finally to whichever document the pane then
			// holds.
			tpScript.getDocument().removeUndoableEditListener(undo);
			try {
				String charset = getCharset(selectedFile);
				tpScript.putClientProperty("charset", charset); //$NON-NLS-1$
				is = new FileInputStream(selectedFile);

				tpScript.read(is, null);
				scriptFile = selectedFile;
				notifyFileOpened(selectedFile);

				// Only a successful load records the path in the recent-files list.
				storeLastestOpenedFile(selectedFile.getAbsolutePath());
			} catch (Throwable ex) {
				// On any failure the previous text and file are kept and the error is shown in the
				// result area.
				tpScript.setText(oldText);
				tpResult.setText(ex.getMessage() != null ? ex.getMessage()
						: ex.toString());
			} finally {
				tpScript.getDocument().addUndoableEditListener(undo);
				try {
					if (is != null)
						is.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}

		private String getCharset(File file) {
			String charset;
			// Returns "unicode" only when the first two bytes are 0xFF then 0xFE, seen here as the
			// signed values -1 and -2. A shorter file, any other start, or a read error gives
			// null, which means the platform default charset.
			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) { //$NON-NLS-1$
				byte[] doubleBytes = new byte[2];
				int len = raf.read(doubleBytes);
				if (len == 2 && doubleBytes[0] == -1 && doubleBytes[1] == -2) {
					charset = "unicode"; //$NON-NLS-1$
				} else {
					charset = null;
				}
			} catch (Exception e) {
				charset = null;
			}
			return charset;
		}

		void notifyFileOpened(File selectedFile) {
			// An untitled window gets an empty title.
			setTitle(selectedFile != null ? selectedFile.getAbsolutePath() : ""); //$NON-NLS-1$
		}

		void save(File selectedFile) throws IOException {
			// Writes with the platform default encoding, whatever charset was used to read the
			// file. While the link is still shown, the file's own script is written.
			String script = "text/html".equals(tpScript.getContentType()) ? getScriptToExecute() : null; //$NON-NLS-1$
			try (FileWriter fw = new FileWriter(selectedFile)) {
				if (script != null)
					fw.write(script);
				else
					tpScript.write(fw);
			}
			scriptFile = selectedFile;
			notifyFileOpened(selectedFile);
		}

		/**
		 * Only the editor's key bindings reach here: "undo" undoes, and any other command redoes.
		 * The can-checks skip the action when there is nothing to undo or redo.
		 */
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (tpScript == source) {
				if (e.getActionCommand().equals("undo")) { //$NON-NLS-1$
					if (undo.canUndo()) {
						undo.undo();
					}
				} else {
					if (undo.canRedo()) {
						undo.redo();
					}
				}
			}

		}

		@Override
		public void dispose() {
			super.dispose();
			// After this window goes, focus moves to whichever frame the desk now reports as
			// selected, if any.
			JInternalFrame next = desk.getSelectedFrame();
			if (next != null) {
				next.requestDefaultFocus();
			}
		}

	}

}
