/*
 * Drives a DBTool on an in-memory H2 database through its CommandProxy, performing each step on
 * the Swing event thread. The tests check script windows, execution results, file loading and
 * saving, recent-file storage, undo and redo, opening from the clipboard, and drag-and-drop. Each
 * test gets a fresh tool and temporary folder. Windows for opened files may appear later, so
 * helpers poll for them, and modal choosers are reached through GuiSupport.
 */
package com.zaldeza.tools.db;

import static com.zaldeza.GuiSupport.dialogWith;
import static com.zaldeza.GuiSupport.edt;
import static com.zaldeza.GuiSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldeza.frame.client.Messages;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBToolTest {

	@TempDir
	File dir;

	DBTool tool;

	CommandProxy proxy;

	@BeforeEach
	void showTool() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after connections close, so
		// tables outlive a test unless it drops them.
		tool = edt(() -> new DBTool(DriverManager.getConnection("jdbc:h2:mem:dbtool;DB_CLOSE_DELAY=-1")));
		proxy = tool.proxy;
		edt(() -> tool.setVisible(true));
	}

	@AfterEach
	void closeTool() throws Exception {
		edt(() -> tool.dispose());
	}

	CommandProxy.ScriptFrame selected() throws Exception {
		// Casts the desktop's selected internal frame; the result is null when none is selected.
		return edt(() -> (CommandProxy.ScriptFrame) proxy.desk.getSelectedFrame());
	}

	File file(String name, byte[] content) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), content);
		return f;
	}

	CommandProxy.ScriptFrame frameOf(File f) {
		// Matches frames by the file they hold and returns null when no window holds f.
		for (JInternalFrame frame : proxy.desk.getAllFrames())
			if (f.equals(((CommandProxy.ScriptFrame) frame).scriptFile))
				return (CommandProxy.ScriptFrame) frame;
		return null;
	}

	void activateLink(CommandProxy.ScriptFrame frame) throws Exception {
		// Fires an ACTIVATED hyperlink event with a null URL straight at the frame, as a click on
		// the link in its script pane would.
		edt(() -> frame.hyperlinkUpdate(new HyperlinkEvent(frame.tpScript, HyperlinkEvent.EventType.ACTIVATED, null)));
	}

	void openAll(File... files) throws Exception {
		// Counts the windows first, because openFiles may add them after it returns; the wait
		// expects one new window per file.
		int before = edt(() -> proxy.desk.getAllFrames().length);
		edt(() -> proxy.openFiles(new Vector<>(Arrays.asList(files))));
		waitUntil(() -> proxy.desk.getAllFrames().length == before + files.length, "the script windows");
	}

	String execute(String script) throws Exception {
		CommandProxy.ScriptFrame frame = selected();
		edt(() -> {
			frame.tpScript.setText(script);
			proxy.btnExecute.doClick();
		});
		// The click's handler has already run inside the previous event-thread step, so the result
		// pane holds its output.
		return edt(() -> frame.tpResult.getText());
	}

	@Test
	void newWindowExecutesOnTheConnection() throws Exception {
		edt(() -> proxy.btnExecute.doClick()); // no window yet: nothing happens
		edt(() -> proxy.btnNew.doClick());
		assertEquals(1, edt(() -> proxy.desk.getAllFrames().length));
		// A table creation reports an update count of 0, shown as one line.
		assertEquals("0\n", execute("create table item(id int, name varchar(10))"));
		assertEquals("2\n", execute("insert into item values (1, 'a'), (2, 'b')"));
		// H2 reports unquoted names in upper case, hence the ID and NAME headings.
		assertEquals("ID\tNAME\n1\ta\n2\tb\n", execute("select * from item order by id"));
		// A failing script puts the driver's message in the result pane instead of results.
		assertTrue(execute("selec nothing").startsWith("Syntax error"));

		edt(() -> proxy.chkCloseAgainstSuccess.setSelected(true));
		// With close-on-success set, a failing script still leaves its window open.
		execute("selec nothing");
		assertEquals(1, edt(() -> proxy.desk.getAllFrames().length));
		// The successful drop closes the window and also removes the table from the shared
		// database for later tests.
		execute("drop table item");
		assertEquals(0, edt(() -> proxy.desk.getAllFrames().length));
	}

	@Test
	void openShowsLinksAndLoadsOnActivation() throws Exception {
		File plain = file("a.sql", "select 1".getBytes(StandardCharsets.UTF_8));
		// The byte order mark must be consumed on loading, since the expected script text starts
		// without it.
		File utf16 = file("b.sql", "\ufeffselect '\u4e2d'".getBytes(StandardCharsets.UTF_16LE)); // starts FF FE
		openAll(plain, utf16);

		CommandProxy.ScriptFrame frame = edt(() -> frameOf(utf16));
		assertEquals(utf16.getAbsolutePath(), frame.getTitle());
		// Before activation, the script pane shows only the open link, not the file's text.
		assertTrue(edt(() -> frame.tpScript.getText()).contains(Messages.getString("CommandProxy.sqlOpenLink")));
		activateLink(frame);
		assertEquals("select '\u4e2d'", edt(() -> frame.tpScript.getText()));

		// saved before its link is activated, a window writes its file's own script
		edt(() -> {
			frameOf(plain).setSelected(true);
			proxy.btnSave.doClick();
			return null;
		});
		assertEquals("select 1", Files.readString(plain.toPath()));

		// One byte over a mebibyte of zeros, which the tool is expected to refuse to load.
		File big = file("big.sql", new byte[1024 * 1024 + 1]);
		openAll(big);
		CommandProxy.ScriptFrame bigFrame = edt(() -> frameOf(big));
		activateLink(bigFrame);
		assertEquals(Messages.getString("CommandProxy.overSize"), edt(() -> bigFrame.tpResult.getText()));
		assertTrue(edt(() -> bigFrame.tpScript.getText()).contains(Messages.getString("CommandProxy.sqlOpenLink")));
		// Saving the window that never loaded must leave the big file's length unchanged.
		edt(() -> proxy.btnSave.doClick());
		assertEquals(1024 * 1024 + 1, big.length());

		// Opening a file that is already shown selects its window rather than adding a fourth one.
		edt(() -> proxy.openFiles(new Vector<>(List.of(plain))));
		waitUntil(() -> frameOf(plain).isSelected(), "the open window to be selected");
		assertEquals(3, edt(() -> proxy.desk.getAllFrames().length));
	}

	@Test
	void saveAsksForANewFileThenWritesBack() throws Exception {
		edt(() -> proxy.btnNew.doClick());
		CommandProxy.ScriptFrame frame = selected();
		edt(() -> frame.tpScript.setText("select 1"));
		// invokeLater is needed because the save opens a modal chooser, which would block an
		// invokeAndWait call until answered.
		SwingUtilities.invokeLater(() -> proxy.btnSave.doClick());
		JFileChooser chooser = dialogWith(JFileChooser.class);
		File report = new File(dir, "report.sql");
		edt(() -> {
			// The name is given without an extension; the expected report.sql shows that .sql is
			// appended.
			chooser.setSelectedFile(new File(dir, "report"));
			chooser.approveSelection();
		});
		waitUntil(() -> report.exists(), "the saved file");
		assertEquals("select 1", Files.readString(report.toPath()));
		assertEquals(report.getAbsolutePath(), edt(() -> frame.getTitle()));

		// Once the window holds a file, saving writes to it without asking again.
		edt(() -> {
			frame.tpScript.setText("select 2");
			proxy.btnSave.doClick();
		});
		assertEquals("select 2", Files.readString(report.toPath()));
		// The saved file is expected first in the recent list.
		assertEquals(report.getAbsolutePath(), proxy.getLastestOpenedFiles().get(0));
	}

	@Test
	void recentFilesAreNewestFirstWithoutRepeatsAtMostEight() throws Exception {
		// After ten entries only f9 down to f2 remain. Storing f7 again moves it to the front
		// instead of repeating it.
		for (int i = 0; i < 10; i++)
			proxy.storeLastestOpenedFile("f" + i);
		proxy.storeLastestOpenedFile("f7");
		assertEquals(List.of("f7", "f9", "f8", "f6", "f5", "f4", "f3", "f2"), proxy.getLastestOpenedFiles());

		// kept in the settings file under the user's home, for the next start
		File settings = new File(System.getProperty("user.home"), ".zaldeza").listFiles()[0];
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(settings))) {
			assertEquals(proxy.getLastestOpenedFiles(), ((Map<?, ?>) in.readObject()).get(CommandProxy.class.getName() + ".lastestFiles"));
		}
	}

	@Test
	void ctrlZUndoesAndCtrlShiftZRedoes() throws Exception {
		edt(() -> proxy.btnNew.doClick());
		CommandProxy.ScriptFrame frame = selected();
		Document doc = frame.tpScript.getDocument();
		edt(() -> {
			try {
				// Two separate inserts make two undoable edits, so one Ctrl+Z removes only the
				// second.
				doc.insertString(0, "select", null);
				doc.insertString(6, " 1", null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			press(frame, InputEvent.CTRL_DOWN_MASK);
		});
		assertEquals("select", edt(() -> frame.tpScript.getText()));
		edt(() -> press(frame, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		assertEquals("select 1", edt(() -> frame.tpScript.getText()));
	}

	private static void press(CommandProxy.ScriptFrame frame, int modifiers) {
		// Sends a raw KEY_PRESSED for Z with the given modifiers straight to the script pane,
		// without going through keyboard focus.
		frame.tpScript.dispatchEvent(new KeyEvent(frame.tpScript, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), modifiers, KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED));
	}

	@Test
	void openFromClipboardOpensTheFileList() throws Exception {
		List<File> files = new Vector<>(List.of(file("c.sql", new byte[0]), file("d.sql", new byte[0])));
		// Puts the two files on the system clipboard as a Java file list for the
		// open-from-clipboard command to read.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(fileList(files), null);
		edt(() -> proxy.cmdOpenFromClipboard.doClick());
		waitUntil(() -> proxy.desk.getAllFrames().length == 2, "the script windows");
		assertFalse(edt(() -> frameOf(files.get(0)) == null || frameOf(files.get(1)) == null));
	}

	static Transferable fileList(List<File> files) {
		// Offers only the file-list flavor and returns the same list whatever flavor is asked for.
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return files;
			}
		};
	}

	void drop(Component target, File file) throws Exception {
		// Builds the drop event on the target's own drop target context, so the target must
		// already have a DropTarget. The event overrides getTransferable to hand the file straight
		// to proxy.drop.
		edt(() -> proxy.drop(new DropTargetDropEvent(target.getDropTarget().getDropTargetContext(), new Point(),
				DnDConstants.ACTION_LINK, DnDConstants.ACTION_LINK) {
			public Transferable getTransferable() {
				return fileList(List.of(file));
			}
		}));
	}

	@Test
	void dropOnAScriptWindowLoadsTheFileIntoIt() throws Exception {
		File a = file("a.sql", "select 1".getBytes(StandardCharsets.UTF_8));
		File b = file("b.sql", "select 2".getBytes(StandardCharsets.UTF_8));
		openAll(a);
		CommandProxy.ScriptFrame frame = selected();
		// Loads a.sql first, so the drop replaces a loaded script.
		activateLink(frame);
		drop(frame.tpScript, b);
		assertEquals("select 2", edt(() -> frame.tpScript.getText()));
		assertEquals(b.getAbsolutePath(), edt(() -> frame.getTitle()));

		// a file that cannot be read leaves the window on the file it holds
		File missing = new File(dir, "missing.sql");
		// The missing file cannot be read, so the window should stay on b, as the following save
		// shows.
		drop(frame.tpScript, missing);
		edt(() -> {
			frame.tpScript.setText("select 3");
			proxy.btnSave.doClick();
		});
		assertEquals("select 3", Files.readString(b.toPath()));
		// Saving must not create the missing file.
		assertFalse(missing.exists());
	}
}
