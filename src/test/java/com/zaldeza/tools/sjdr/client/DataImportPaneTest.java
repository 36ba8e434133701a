/*
 * Drives a DataImportPane in a real JFrame and checks what it passes to a RecordingTask. Each test
 * builds the pane with show, then writes a workbook with jxl into the temp directory. It loads the
 * workbook by typing its path into the file field, clicks Finish, answers any message dialog, and
 * then checks the fields, batches and end notice the task recorded. Swing work runs on the event
 * thread through edt, and waitUntil polls for results the pane produces later.
 */
package com.zaldeza.tools.sjdr.client;

import static com.zaldeza.GuiSupport.all;
import static com.zaldeza.GuiSupport.answer;
import static com.zaldeza.GuiSupport.dialogWith;
import static com.zaldeza.GuiSupport.edt;
import static com.zaldeza.GuiSupport.find;
import static com.zaldeza.GuiSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldeza.swing.FileField;
import com.zaldeza.tools.sjdr.data.ErrLineInfo;
import com.zcsoft.swing.ZCIntTextField;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataImportPaneTest {

	/** Records what the pane hands to its task; errorsFor answers each batch. */
	static class RecordingTask implements PartialImportTask {
		/**
		 * Volatile so the test thread sees values the pane writes from another thread; it stays
		 * null when notifyImportBegin is never called, which aMissingKeyColumnStopsTheImport
		 * relies on.
		 */
		volatile Integer begin;
		/**
		 * Holds the flag and count joined by a space, for example "true 250".
		 */
		volatile String end;
		final List<List<Object>> fields = new ArrayList<>();
		final List<List<List<Object>>> batches = new ArrayList<>();
		/**
		 * By default every batch is answered with null;
		 * taskErrorsStopTheImportAndFillTheErrorTable swaps in a function that returns one error.
		 */
		Function<List<?>, ErrLineInfo[]> errorsFor = records -> null;

		public void notifyImportBegin(int recordCount) {
			begin = recordCount;
		}

		/**
		 * Synchronized with records() so the test thread reads complete batches; each Object[]
		 * record is copied into a List so assertEquals compares contents.
		 */
		public synchronized ErrLineInfo[] startImportData(String[] fields, List records, boolean ignoreError) {
			this.fields.add(Arrays.asList((Object[]) fields));
			List<List<Object>> batch = new ArrayList<>();
			for (Object record : records)
				batch.add(Arrays.asList((Object[]) record));
			batches.add(batch);
			return errorsFor.apply(records);
		}

		public void notifyImportEnd(boolean ok, int count) {
			end = ok + " " + count;
		}

		/**
		 * Flattens the batches in arrival order, so index 0 is the first record of the first
		 * batch.
		 */
		synchronized List<List<Object>> records() {
			List<List<Object>> all = new ArrayList<>();
			batches.forEach(all::addAll);
			return all;
		}
	}

	@TempDir
	File dir;

	final RecordingTask task = new RecordingTask();

	JFrame frame;

	DataImportPane pane;

	@AfterEach
	void close() throws Exception {
		edt(() -> frame.dispose());
	}

	@SuppressWarnings("unchecked")
	void show(String... columns) throws Exception {
		// The key map ties the "Code" heading to the field "code"; every test sheet therefore
		// starts with a Code column or tests its absence.
		Map keys = DataImportPane.createEmptyMap();
		keys.put("Code", "code");
		Map map = DataImportPane.createEmptyMap();
		// columns is read as heading/field pairs, so showPriceList maps "Name*" to name and
		// "Price" to price.
		for (int i = 0; i < columns.length; i += 2)
			map.put(columns[i], columns[i + 1]);
		edt(() -> {
			pane = new DataImportPane(task, keys, map, null);
			frame = new JFrame();
			frame.getContentPane().add(pane);
			frame.pack();
			frame.setVisible(true);
		});
	}

	void showPriceList() throws Exception {
		show("Name*", "name", "Price", "price");
	}

	/** Writes a workbook: each sheet is a name followed by its rows; a Double cell is a number. */
	File xls(Object[]... sheets) throws Exception {
		File f = new File(dir, "data.xls");
		WritableWorkbook wb = Workbook.createWorkbook(f);
		for (int s = 0; s < sheets.length; s++) {
			WritableSheet sheet = wb.createSheet((String) sheets[s][0], s);
			for (int r = 1; r < sheets[s].length; r++) {
				Object[] row = (Object[]) sheets[s][r];
				for (int c = 0; c < row.length; c++)
					sheet.addCell(row[c] instanceof Double ? new jxl.write.Number(c, r - 1, (Double) row[c])
							: new Label(c, r - 1, (String) row[c]));
			}
		}
		// The workbook must be written and closed before the pane reads the file.
		wb.write();
		wb.close();
		return f;
	}

	static Object[] row(Object... cells) {
		return cells;
	}

	void choose(File f) throws Exception {
		edt(() -> enter(f));
	}

	/** Types the file name and presses Enter in the file field. */
	void enter(File f) {
		FileField field = find(pane, FileField.class);
		field.getFileNameInputField().setText(f.getPath());
		// Firing the action event stands in for pressing Enter, which makes the pane load the
		// typed file.
		field.getFileNameInputField().postActionEvent();
	}

	JButton finish() {
		return button("Finish");
	}

	JButton button(String text) {
		// get() throws NoSuchElementException when no button has that text.
		return all(pane, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	void clickFinish() throws Exception {
		edt(() -> finish().doClick());
	}

	@Test
	void choosingAFileListsItsSheetsWithRows() throws Exception {
		showPriceList();
		// Finish starts disabled because no file has been read yet.
		assertFalse(edt(() -> finish().isEnabled()));
		// The sheet named Empty has no cells and is expected to be left out of the list. Last has
		// a header and four data rows, five rows in all.
		File f = xls(new Object[] { "Empty" },
				new Object[] { "First", row("Code") },
				new Object[] { "Last", row("Code"), row("a"), row("b"), row("c"), row("d") });

		// invokeLater leaves the test thread free to find and drive the file chooser that the
		// click opens.
		SwingUtilities.invokeLater(() -> button("...").doClick());
		JFileChooser chooser = dialogWith(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
		JComboBox<?> sheets = pane.getSheetsComboBox();
		// The sheets fill in asynchronously, so the test polls rather than reading the combo box
		// at once.
		waitUntil(() -> sheets.getItemCount() == 2, "the sheets");
		assertEquals("[First, Last]", edt(() -> "[" + sheets.getItemAt(0) + ", " + sheets.getItemAt(1) + "]"));
		assertEquals("Last", edt(() -> sheets.getSelectedItem().toString()));
		// The second integer field shows 5, the row count of Last including its header.
		assertEquals("5", edt(() -> rowField(1).getText()));
		assertTrue(edt(() -> finish().isEnabled()));

		File notXls = new File(dir, "notes.xls");
		Files.writeString(notXls.toPath(), "not a workbook");
		// Queued the same way because the read error shows a dialog that answer must dismiss.
		SwingUtilities.invokeLater(() -> enter(notXls));
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith(Messages.getString("DataImportPane.fileReadError")));
		waitUntil(() -> sheets.getItemCount() == 0 && !finish().isEnabled(), "the sheets to be cleared");
	}

	ZCIntTextField rowField(int index) {
		return all(pane, ZCIntTextField.class).get(index);
	}

	@Test
	void importSendsMappedRecordsInBatches() throws Exception {
		showPriceList();
		// The Other column has no mapping and is left out, giving the fields code, price and name
		// in sheet column order.
		List<Object> rows = new ArrayList<>(List.of("Prices", row("Code", "Price", "Other", "Name")));
		// Spaces are trimmed and 3.0 arrives as "3", while 2.5 arrives as BigDecimal 2.5. The row
		// with an empty code is dropped, so 251 data rows yield 250 records.
		rows.add(row(" c0 ", 3.0, "x", "  first "));
		rows.add(row("", 1.0, "x", "no key"));
		for (int i = 1; i < 250; i++)
			rows.add(row("c" + i, 2.5, "x", "n" + i));
		choose(xls(rows.toArray()));
		clickFinish();

		assertEquals(Messages.getString("DataImportPane.importOkTitle") + 250 + Messages.getString("DataImportPane.row") + "\n",
				answer(JOptionPane.OK_OPTION));
		assertEquals("true 250", task.end);
		assertEquals(List.of("code", "price", "name"), task.fields.get(0));
		assertEquals(List.of("c0", "3", "first"), task.records().get(0));
		assertEquals(List.of("c1", new BigDecimal("2.5"), "n1"), task.records().get(1));
		assertEquals(250, task.records().size());
		// The 250 records arrive as three batches of at most 100 records each.
		assertEquals(3, task.batches.size());
		task.batches.forEach(batch -> assertTrue(batch.size() <= 100));
	}

	@Test
	void aMissingKeyColumnStopsTheImport() throws Exception {
		showPriceList();
		// The sheet lacks the Code column, so notifyImportBegin is never called and no batch is
		// sent.
		choose(xls(new Object[] { "Prices", row("Name", "Price"), row("a", 1.0) }));
		clickFinish();
		assertEquals(Messages.getString("DataImportPane.noKeyColumns") + "\n", answer(JOptionPane.OK_OPTION));
		assertNull(task.begin);
		assertTrue(task.batches.isEmpty());
	}

	@Test
	void taskErrorsStopTheImportAndFillTheErrorTable() throws Exception {
		showPriceList();
		// Every batch is answered with one error; the table then shows 3 and the record c1,n1,p1,
		// the third sheet line counting the header.
		task.errorsFor = records -> new ErrLineInfo[] { new ErrLineInfo(2, "bad price") };
		List<Object> rows = new ArrayList<>(List.of("Prices", row("Code", "Name", "Price")));
		for (int i = 0; i < 150; i++)
			rows.add(row("c" + i, "n" + i, "p" + i));
		choose(xls(rows.toArray()));
		// The checkbox starts unselected, and with it off the first error ends the import after
		// one of the two possible batches.
		edt(() -> assertFalse(find(pane, JCheckBox.class).isSelected()));
		clickFinish();

		JTable table = dialogWith(JTable.class);
		assertEquals("3|bad price|c1,n1,p1", edt(() -> table.getValueAt(0, 0) + "|" + table.getValueAt(0, 1) + "|" + table.getValueAt(0, 2)));
		answer(JOptionPane.OK_OPTION);
		waitUntil(() -> task.end != null, "the end of the import");
		assertEquals("false 1", task.end);
		assertEquals(1, task.batches.size());
	}

	@Test
	void duplicateFieldsGiveARecordForEachGroup() throws Exception {
		show("Month", "month", "Qty", "qty");
		// A single duplicate field is rejected, while a pair is accepted.
		assertThrows(IllegalArgumentException.class, () -> pane.setDuplicateFields(new String[] { "month" }));
		pane.setDuplicateFields(new String[] { "month", "qty" });
		// Each row carries two Month/Qty groups, so 60 rows give 120 records; per row, the later
		// group's record comes first.
		List<Object> rows = new ArrayList<>(List.of("Sales", row("Code", "Month", "Qty", "Month", "Qty")));
		for (int i = 0; i < 60; i++)
			rows.add(row("a" + i, 1.0, 10.0, 2.0, 20.0));
		choose(xls(rows.toArray()));
		clickFinish();
		answer(JOptionPane.OK_OPTION);
		assertEquals(List.of("code", "month", "qty"), task.fields.get(0));
		assertEquals(List.of(List.of("a0", "2", "20"), List.of("a0", "1", "10")), task.records().subList(0, 2));
		assertEquals(120, task.records().size());

		// The second group has Month without Qty, so the import is refused with a tip, and the
		// batch count stays at two from the first import.
		choose(xls(new Object[] { "Sales", row("Code", "Month", "Qty", "Month"), row("a", 1.0, 10.0, 2.0) }));
		clickFinish();
		assertEquals(Messages.getString("DataImportPane.continueRowsTip") + "\n", answer(JOptionPane.OK_OPTION));
		assertEquals(2, task.batches.size());
	}

	@Test
	void rowRangeAndSheetCanBeHidden() throws Exception {
		showPriceList();
		edt(() -> {
			// Both calls run on the event thread. The loop then checks that each caption label is
			// hidden and that the component it labels is no longer showing.
			pane.不允许选择行范围();
			pane.不允许选取工作表();
		});
		for (String caption : new String[] { "rowsCaption", "sheetCaption" }) {
			String text = Messages.getString("DataImportPane." + caption);
			JLabel label = edt(() -> all(pane, JLabel.class).stream().filter(l -> text.equals(l.getText())).findFirst().get());
			assertFalse(label.isVisible());
			assertFalse(label.getLabelFor().isShowing());
		}
	}
}
