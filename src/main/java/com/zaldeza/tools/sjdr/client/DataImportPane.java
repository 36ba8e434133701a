/*
 * A Swing panel that imports rows from a sheet of an .xls workbook through a PartialImportTask.
 * Typing a file name loads the workbook and lists its non-empty sheets, and choosing a sheet fills
 * in the end row. The finish button runs startImport on a worker thread. startImport maps the
 * header row to fields, checks that every key column is present, reads the row range, expands
 * repeated field groups into separate records, and sends records to the task in batches of 100.
 * Failed rows are collected into a table shown afterwards. The open workbook is shared state: it
 * is replaced on each new file and closed when the panel is removed.
 */
package com.zaldeza.tools.sjdr.client;

import com.zaldeza.frame.client.LocalSetting;
import com.zaldeza.swing.FileField;
import com.zaldeza.tools.sjdr.data.ErrLineInfo;
import com.zcsoft.file.ZCFileFilter;
import com.zcsoft.frame.client.CloseAction;
import com.zcsoft.swing.ComboItem;
import com.zcsoft.swing.OrderableTable;
import com.zcsoft.swing.RWTableModel;
import com.zcsoft.swing.RangePane;
import com.zcsoft.swing.TextFieldGroup;
import com.zcsoft.swing.ZCAction;
import com.zcsoft.swing.ZCButton;
import com.zcsoft.swing.ZCFixPanel;
import com.zcsoft.swing.ZCIntTextField;
import com.zcsoft.util.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * 数据导入JPanel类
 */
public class DataImportPane extends JPanel {

	/** 数据字段列表 */
	private final Map columnFieldMap;

	/** 关键字列表 */
	private final Map keys;

	/**
	 * MessageFormat pattern for the help text; the constructor fills it with three lists built by
	 * keyList.
	 */
	private final String tip = Messages.getString("DataImportPane.step1")
			+ Messages.getString("DataImportPane.step2")
			+ Messages.getString("DataImportPane.step3");

	/** 数据处理对象 */
	private final PartialImportTask task;

	private final JButton butFinish = new ZCButton(Messages
			.getString("DataImportPane.finishButtonText"), ResourceLoader
			.createImageIcon(null, "finish"));

	/**
	 * Its action comes from CloseAction, so this panel attaches no listener to it.
	 */
	private final JButton cmdClose = new ZCButton(new CloseAction());

	/** excel文件输入字段 */
	private final FileField txtExcelFile;

	/** Excel文件页选择框 */
	private final JComboBox comSheet = new JComboBox();

	/**
	 * Row numbers typed here are 1-based sheet rows. startImport subtracts 1 from the start row
	 * and reads up to and including the end row. For start 2 and end 5 it reads 0-based rows 1 to
	 * 4, which is four records.
	 */
	private final ZCIntTextField txtStartRow = new ZCIntTextField(2, Integer.MAX_VALUE,
			10);

	private final ZCIntTextField txtEndRow = new ZCIntTextField(2, Integer.MAX_VALUE,
			10);

	/**
	 * Hidden together with its label by 不允许选择行范围.
	 */
	private final RangePane rowsRange = new RangePane(new JTextField[] {
			txtStartRow, txtEndRow });

	/** 将excel文件输入及工作表选择与完成按钮绑定 */
	public TextFieldGroup tfgToBindCommandFinish;

	/** 当出错时是否忽略整行记录的复选框 */
	private JCheckBox chkIngoreError;

	/**
	 * Opened by fetchAvailableSheets; the Sheet objects stored in the combo items belong to it, so
	 * it stays open while they are in use.
	 */
	private transient Workbook workbook;

	/**
	 * 重复字段列表数组(个数必须为偶数)
	 */
	private String[] duplicateFields = new String[0];

	/**
	 * 优先创建LinkedHashMap，创建失败时使用TreeMap
	 * 
	 */
	public static final Map createEmptyMap() {
		// LinkedHashMap is loaded by reflection. If that fails, a TreeMap is returned, which sorts
		// keys instead of keeping insertion order, and so changes the order in which columns
		// appear in the help text.
		try {
			return (Map) Class.forName("java.util.LinkedHashMap").newInstance();
		} catch (Exception e) {
			return new TreeMap();
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param task
	 *            数据处理类
	 * @param keys
	 *            关键字列表
	 * @param columnFieldsMap
	 *            excel数据字段列表
	 * @param paneOtherParameters
	 *            使用者可以另外指定的输入参数界面，可以为null
	 */
	public DataImportPane(PartialImportTask task, final Map keys,
			final Map columnFieldsMap, final Component paneOtherParameters) {
		this.task = task;
		this.keys = keys;
		this.columnFieldMap = columnFieldsMap;
		// This local tip shadows the field. The three arguments are the key list, the data column
		// list and the keys joined with " ＋ ".
		String tip = MessageFormat.format(this.tip,
				new Object[] { keyList(keys, ", ", true),
						keyList(columnFieldsMap, ", ", false),
						keyList(keys, " ＋ ", true) });

		txtExcelFile = new FileField(new ZCFileFilter("xls", Messages
				.getString("DataImportPane.xlsFileTip")), false);
		// 设置选择导入文件时的默认目录
		final String defaultDir = (String) LocalSetting
				.getInstanceForCurrentSystemAndUser().getValue(
						"options.import.dir");
		// The directory comes from the per-user setting "options.import.dir"; without it the file
		// field keeps its own default.
		if (defaultDir != null) {
			txtExcelFile.setDefaultDirectory(new File(defaultDir));
		}
		// The finish button starts disabled. It is passed below, with the file field and the sheet
		// combo, to tfgToBindCommandFinish.
		butFinish.setEnabled(false);

		txtStartRow.setText(Long.toString(txtStartRow.getMin()));
		txtStartRow.setHorizontalAlignment(SwingConstants.CENTER);
		txtEndRow.setHorizontalAlignment(SwingConstants.CENTER);
		// One CommandAction serves the button, the file name field and the sheet combo,
		// dispatching on the event source, so its importing flag covers all three.
		ActionListener listener = new CommandAction();
		butFinish.addActionListener(listener);
		txtExcelFile.getFileNameInputField().addActionListener(listener);
		comSheet.addActionListener(listener);

		tfgToBindCommandFinish = new TextFieldGroup(new JComponent[] {
				txtExcelFile, comSheet }, butFinish);

		final JTextPane txtZy = new JTextPane();
		txtZy.setContentType("text/html");
		final JScrollPane jsp = new JScrollPane(txtZy);
		jsp
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.setPreferredSize(new Dimension(500, 220));
		txtZy.setText(tip);
		txtZy.setEditable(false);

		final ZCFixPanel fp = new ZCFixPanel();
		fp.addComToModel(new JLabel(Messages.getString("DataImportPane.importStepsTip")));
		fp.newLine();
		fp.addComToModel(jsp, 4, 1, 1);
		fp.newLine();
		JLabel lbl;
		fp.addComToModel(lbl = new JLabel(Messages
				.getString("DataImportPane.fileSelectCaption")));
		fp.addComToModel(txtExcelFile, 3, true);
		lbl.setLabelFor(txtExcelFile.getFileNameInputField());
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
		fp.newLine();
		fp
				.addComToModel(lbl = new JLabel(Messages
						.getString("DataImportPane.sheetCaption")));
		fp.addComToModel(comSheet, true);
		lbl.setLabelFor(comSheet);
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
		fp.newLine();
		fp.addComToModel(lbl = new JLabel(Messages
				.getString("DataImportPane.rowsCaption")));
		fp.addComToModel(rowsRange);
		txtStartRow.setMinimumSize(txtStartRow.getPreferredSize());
		txtEndRow.setMinimumSize(txtEndRow.getPreferredSize());
		lbl.setLabelFor(txtStartRow);
		lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
		fp.addComToModel(chkIngoreError = new JCheckBox(Messages
				.getString("DataImportPane.ingoreErrorRows")));
		chkIngoreError
				.setMnemonic(ZCAction.getMnemonic(chkIngoreError.getText()));
		fp.newLine();
		if (paneOtherParameters != null) {
			fp.addComToModel(new JPopupMenu.Separator(), 4, true);
			fp.newLine();
			fp.addComToModel(lbl = new JLabel(Messages
					.getString("DataImportPane.otherParameter")));
			fp.addComToModel(paneOtherParameters, 3, true);
			fp.newLine();
		}
		fp.addComToModel(new JPopupMenu.Separator(), 4, true);

		setLayout(new BorderLayout());
		add(fp.getSubPane(), BorderLayout.CENTER);
		add(ZCFixPanel.getButtonPane(new Component[] { butFinish, cmdClose }),
				BorderLayout.SOUTH);
	}

	/** 数据处理命令动作监听类 */
	class CommandAction extends ZCAction implements Runnable {
		/**
		 * Set before the import thread starts and cleared when run finishes, so extra clicks on
		 * finish during an import are ignored.
		 */
		boolean importing = false;

		public void actionPerformed(ActionEvent e) {
			if (butFinish == e.getSource()) {
				if (importing)
					return;
				importing = true;
				new Thread(this, "import data").start();
			} else
				// 当Excel工作表变化时，自动按原工作表指定的行数来设置行范围。
				if (comSheet == e.getSource()) {
					// A sheet with 120 rows sets the end row text and its maximum to 120, and the
					// start row maximum to 120 as well.
					Sheet sheet = getSelectedSheet();
					if (sheet == null) {
						txtEndRow.setText(null);
					} else {
						txtEndRow.setMax(sheet.getRows());
						txtEndRow.setText(Long.toString(sheet.getRows()));
						txtStartRow.setMax(txtEndRow.getMax());
					}

				} else
					fetchAvailableSheets();
		}

		/**
		 * Runs on the "import data" thread. Any exception from startImport is printed and shown in
		 * a dialog, and importing is always reset afterwards.
		 */
		public void run() {
			try {
				startImport();
			} catch (Exception ex) {
				ex.printStackTrace();
				ZCFixPanel.showMessageDialog(DataImportPane.this, ex.toString(),
						JOptionPane.ERROR_MESSAGE);
			}
			importing = false;
		}

	}

	/**
	 * Joins the map's keys with concatString and turns them into HTML. A key ending in "*" loses
	 * the star and is wrapped in red, and when mustInput is true every key is red. For example,
	 * {"Name*","Qty"} with ", " and false gives "<font color=red>Name</font>, Qty".
	 */
	private String keyList(Map map, String concatString, boolean mustInput) {
		StringBuffer list = new StringBuffer();
		for (Iterator keys = map.keySet().iterator(); keys.hasNext();) {
			if (list.length() > 0)
				list.append(concatString);
			String key = (String) keys.next();
			boolean hasMustInputMark = key.endsWith("*");
			if (hasMustInputMark || mustInput) {
				if (hasMustInputMark)
					key = key.substring(0, key.length() - 1);
				list.append("<font color=red>").append(key)
						.append("</font>");
			} else
				list.append(key);
		}

		return list.toString();
	}

	/**
	 * 取得Cell对象对应的数值/日期/字串/对象值
	 * 
	 * @param cell
	 *            Cell对象
	 * @return 对应的数值/日期/字串/对象值
	 */
	static Object getValue(Cell cell) {
		// A null cell gives "". A whole number is returned as a String, for example 42.0 gives
		// "42". Other numbers are returned as a BigDecimal built from the exact double. That
		// expansion can have many digits: 0.1 has a scale above 6 and is rounded half-up to
		// 0.100000, while 1.5 keeps scale 1.
		if (null == cell)
			return "";
		Object result;
		CellType cellType = cell.getType();
		if (cellType == CellType.DATE) {
			result = ((DateCell) cell).getDate();
		} else {
			if (cellType == CellType.NUMBER) {
				BigDecimal decimal = new BigDecimal(((NumberCell) cell).getValue());
				if(decimal.scale()>6)
					//最后6位小数点进行四舍五入
					result=decimal.setScale(6, BigDecimal.ROUND_HALF_UP);
				else if(decimal.scale()==0)//如果为整数，则输出不带小数位
					result=decimal.toPlainString();
				else
					result=decimal;
			} else {
				// Text and other cell types give their trimmed contents.
				String txt = cell.getContents();
				if (txt != null)
					result = txt.trim();
				else
					result = txt;
			}
		}
		return result;
	}

	/**
	 * 装载Excel文件中所有有数据的Sheet到sheetsComboBox中。
	 * 
	 * @see #getSelectedSheet()
	 */
	private void fetchAvailableSheets() {
		String fileName = txtExcelFile.getText();
		// An empty file name just clears the sheet list.
		if (fileName.length() == 0) {
			comSheet.removeAllItems();
			return;
		}
		try {
			// The previous workbook is closed before a new one is opened.
			if (workbook != null)
				workbook.close();
			Workbook newWorkbook = Workbook.getWorkbook(new File(fileName));
			workbook = newWorkbook;
			int cntSheets = newWorkbook.getNumberOfSheets();
			Object sheetsNames[] = new Object[cntSheets];
			int i = 0;
			int j = 0;
			for (; i < cntSheets; i++) {
				Sheet sheet = newWorkbook.getSheet(i);
				// Sheets with no rows are left out, and the array is then trimmed to the j sheets
				// that were kept.
				if (sheet.getRows() > 0)
					sheetsNames[j++] = new ComboItem(sheet, sheet.getName());
			}

			if (i > j) {
				Object temp[] = new Object[j];
				System.arraycopy(sheetsNames, 0, temp, 0, j);
				sheetsNames = temp;
			}
			comSheet.setModel(new DefaultComboBoxModel(sheetsNames));
			if (j > 0) {
				// 先清除选择再选中最后一个工作表，确保触发选择变化事件。
				comSheet.setSelectedIndex(-1);
				comSheet.setSelectedIndex(j - 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// On any read failure the sheet list is emptied and the error is shown.
			comSheet.removeAllItems();
			ZCFixPanel.showMessageDialog(this,
					Messages.getString("DataImportPane.fileReadError"), ex
					.toString());
		}
	}

	/**
	 * 重写removeNotify()方法，用于被销毁时关闭workbook对象，释放资源。
	 */
	public void removeNotify() {
		super.removeNotify();
		if (workbook != null)
			workbook.close();
	}

	/**
	 * 取当前工作表对象
	 * 
	 * @return 当前工作表对象。
	 */
	private Sheet getSelectedSheet() {
		// The combo item's id is the Sheet object stored by fetchAvailableSheets.
		if (comSheet.getSelectedItem() == null)
			return null;
		else
			return (Sheet) ((ComboItem) comSheet.getSelectedItem()).getId();
	}

	/**
	 * 开始从excel文件导入数据。第1行为列标题行。
	 */
	void startImport() {
		Sheet sheet = getSelectedSheet();
		// An empty end row means the sheet's last row.
		int maxRowIndex = txtEndRow.getText().length() > 0 ? Integer
				.parseInt(txtEndRow.getText()) : sheet.getRows();
		// At least a header row and one data row are needed.
		if (maxRowIndex < 2) {
			ZCFixPanel.showMessageDialog(this,
					Messages.getString("DataImportPane.noAnyRows"));
			return;
		}
		Cell[] columnNamesRow = sheet.getRow(0);
		if (columnNamesRow == null) {
			return;
		}
		int lastColumn = columnNamesRow.length;
		Vector columnNames = new Vector(lastColumn);
		LinkedList tableFields = new LinkedList();
		int columns[] = new int[lastColumn];
		int cntAllColumns = 0, cntKeyColumns = 0;
		int keyColumnsIndex[] = new int[keys.size()];
		int i;
		// Each trimmed header is looked up as a data column, then as a data column with "*", then
		// as a key. Matched columns are compacted: columns[] holds the sheet column, tableFields
		// the field, and keyColumnsIndex the compacted positions of key columns. For headers Code,
		// Misc, Name with keys {Code} and data {Name*}, this gives columns [0,2] and
		// keyColumnsIndex [0].
		for (i = 0; i < lastColumn; i++) {
			String columnName = columnNamesRow[i].getContents();
			if (columnName != null) {
				columnName = columnName.trim();
				String field = (String) columnFieldMap.get(columnName);
				if (field == null)
					field = (String) columnFieldMap.get(columnName + "*");
				if (field == null)
					field = (String) keys.get(columnName);
				if (field != null) {
					columns[cntAllColumns] = i;
					columnNames.add(columnName);
					tableFields.add(field);
					if (keys.containsKey(columnName))
						keyColumnsIndex[cntKeyColumns++] = cntAllColumns;
					cntAllColumns++;
				}
			}
		}
		// Every key must have a matching header, otherwise the import stops.
		if (cntKeyColumns != keys.size()) {
			// 错误消息，没找到关键字字段,令用户提供!
			ZCFixPanel.showMessageDialog(this,
					Messages.getString("DataImportPane.noKeyColumns"));
			return;
		}

		// Fewer matched columns than expected: the missing data columns, with stars removed, are
		// listed and the user decides whether to go on.
		if (cntAllColumns < columnFieldMap.size() + keys.size()) {
			StringBuffer notExistsColumns = new StringBuffer();
			for (Iterator i1 = columnFieldMap.keySet().iterator(); i1
				.hasNext();) {
				String column = (String) i1.next();
				if (column.endsWith("*"))
					column = column.substring(0, column.length() - 1);
				if (columnNames.indexOf(column) >= 0)
					continue;
				if (notExistsColumns.length() > 0)
					notExistsColumns.append(',');
				notExistsColumns.append(column);
			}

			if (!ZCFixPanel
					.isSure(
							this,
							Messages.getString("DataImportPane.noDataColumns")
									+ notExistsColumns
									+ Messages.getString("DataImportPane.continueTip")))
				return;
		}

		// This converts to a 0-based row index; an empty start defaults to 1, the first row under
		// the header.
		int rowIndex = txtStartRow.getText().length() > 0 ? Integer
				.parseInt(txtStartRow.getText()) - 1 : 1;
		// The end must lie past the start: start 10 and end 9 gives 9 <= 9 and is rejected, while
		// start 10 and end 10 reads one row.
		if (maxRowIndex <= rowIndex) {
			ZCFixPanel.showMessageDialog(this,
					Messages.getString("DataImportPane.rowsRangeValidTip"));
			txtEndRow.requestFocus();
			return;
		}
		// 对重复字段列表中存在于现有表格中的列进行校验，看所有的重复字段是否都是顺次存在
		int startIndexOfDuplicateColumn = 0, duplicateColumnsCopies = 0;
		String[] duplicateFields = this.duplicateFields;
		int dupFieldCount = duplicateFields.length;
		// Each occurrence of the group's first field must be followed at once by the rest of the
		// group, otherwise the import stops. copies counts the complete groups found. For fields
		// [code,qty,price,qty,price,memo] with group {qty,price}, the start is 1 and there are 2
		// copies.
		if (dupFieldCount > 0) {
			for (i = startIndexOfDuplicateColumn; i < cntAllColumns; i++) {
				int x = 0;
				if (tableFields.get(i).equals(duplicateFields[x])) {
					if (startIndexOfDuplicateColumn == 0) {
						startIndexOfDuplicateColumn = i;
					}
					for (x = 1; x < dupFieldCount; x++) {
						if (++i >= cntAllColumns
								|| !tableFields.get(i).equals(
										duplicateFields[x])) {
							ZCFixPanel.showMessageDialog(this,
									Messages
									.getString("DataImportPane.continueRowsTip"));
							return;
						}
					}
					duplicateColumnsCopies++;
				}
			}

			// 删除tableFields中的重复字段，只保留一份
			for (i = startIndexOfDuplicateColumn + duplicateColumnsCopies
					* dupFieldCount - 1; i >= startIndexOfDuplicateColumn
					+ dupFieldCount; i--) {
				tableFields.remove(i);
			}
		}

		String[] fields = (String[]) tableFields.toArray(new String[0]);
		final int SIZE_PER_RUN = 100;
		// 显示导入的进度对话框，并准备相应的字符串。
		int recordCount = maxRowIndex - rowIndex;
		// Each row gives one record for every copy of the repeated fields.
		int RUN_COUNT = (int) Math.ceil(recordCount
				* Math.max(duplicateColumnsCopies, 1) / (double)SIZE_PER_RUN);
		ProgressMonitor pb = new ProgressMonitor(this, Messages
				.getString("DataImportPane.startImportTitle"), "\n\n\n", 0,
				RUN_COUNT + 1);
		pb.setMillisToDecideToPopup(0);
		pb.setMillisToPopup(pb.getMillisToDecideToPopup());
		int runs = 1;
		pb.setProgress(runs);

		// The batch's record offset, used in the progress note and in error row numbers.
		int start = rowIndex;
		boolean ignoreError = chkIngoreError.isSelected();
		// 记录出错行的信息(行号、错误描述、行数据)
		Vector errorInfoRows = new Vector();
		int realRowsCountImported = 0, length;

		boolean ok = true;
		try {
			List data = new ArrayList(SIZE_PER_RUN);
			task.notifyImportBegin(recordCount);
			// Kept across rows; every expanded record after the first is a clone, so records
			// already in data are never overwritten.
			Object[] cellsValueCopy = null;
			do {
				Object[] cellsValue = new Object[cntAllColumns];
				for (i = 0; i < cntAllColumns; i++) {
					Cell cell = sheet.getCell(columns[i], rowIndex);
					cellsValue[i] = getValue(cell);
				}
				// Incremented before the batch check so that rowIndex == maxRowIndex marks the
				// last row.
				rowIndex++;
				boolean add = true;
				// Rows with a null or empty key value are skipped without any error.
				for (i = 0; i < keyColumnsIndex.length; i++) {
					Object value = cellsValue[keyColumnsIndex[i]];
					if (value == null || "".equals(value)) {
						add = false;
						break;
					}
				}

				if (add) {
					// 如果存在重复字段，产生相应的记录
					if (duplicateColumnsCopies > 1) {
						boolean first = true;
						for (int x = duplicateColumnsCopies - 1; x >= 0; x--) {
							int idx = startIndexOfDuplicateColumn + x
									* dupFieldCount;
							// 每条记录只保留一份重复字段，长度相应缩短
							if (cellsValueCopy == null)
								cellsValueCopy = new Object[cellsValue.length
									- dupFieldCount
									* (duplicateColumnsCopies - 1)];
							else
								cellsValueCopy = cellsValueCopy.clone();

							if (first) {
								System.arraycopy(cellsValue, 0,
										cellsValueCopy, 0,
										startIndexOfDuplicateColumn);
								System
								.arraycopy(
										cellsValue,
										startIndexOfDuplicateColumn
										+ dupFieldCount
										* duplicateColumnsCopies,
										cellsValueCopy,
										dupFieldCount
										+ startIndexOfDuplicateColumn,
										cellsValue.length
										- (dupFieldCount
												* duplicateColumnsCopies + startIndexOfDuplicateColumn));
								first = false;
							}
							System.arraycopy(cellsValue, idx, cellsValueCopy,
									startIndexOfDuplicateColumn,
									dupFieldCount);
							data.add(cellsValueCopy);
						}
					}// 如果没有重复字段，直接添加至数据列表
					else
						data.add(cellsValue);
				}

				// A batch is sent when it holds 100 records or the last row has been read.
				if (data.size() == SIZE_PER_RUN || rowIndex == maxRowIndex) {
					if (start + SIZE_PER_RUN > recordCount)
						length = recordCount - start;
					else
						length = SIZE_PER_RUN;
					pb.setNote(Messages.getString("DataImportPane.importingN")
							+ (start + 1)
							+ Messages.getString("DataImportPane.betweenMark")
							+ (start + length + 1)
							+ Messages.getString("DataImportPane.totalRows")
							+ recordCount);
					// The task receives the field names that match each record's order.
					ErrLineInfo[] errors = task.startImportData(fields, data,
							ignoreError);
					if (errors != null && errors.length > 0) {
						if (!ignoreError) {
							// When errors are not ignored, runs is pushed to RUN_COUNT so that
							// after runs++ the loop ends, and the first error's line number is
							// added to the imported count.
							runs = RUN_COUNT; // 强制使下面的循环退出
							// 出错行之前的记录数即成功导入行数
							realRowsCountImported += errors[0].getLineNo();
						} else {
							realRowsCountImported += data.size();
						}

						for (int index = 0; index < errors.length; index++) {
							Vector lineInfo = new Vector(3);
							int lineNo = errors[index].getLineNo();
							// lineNo is a 1-based position in this batch. With start 1 and lineNo
							// 3, the reported row is 4, which is the sheet row when no rows were
							// skipped or expanded.
							if (lineNo >= 1 && lineNo <= data.size()) {
								lineInfo.add(new Integer(start + lineNo)); // 行号
								lineInfo.add(errors[index].getErrorMsg());
								lineInfo
								.add(toCsvString((Object[]) data
										.get(lineNo - 1))); // 当前行数据(csv格式)
							} else {
								// 行号超出本批数据范围时只记录错误描述
								lineInfo.add("");
								lineInfo.add(errors[index].getErrorMsg());
								lineInfo.add("");
							}
							errorInfoRows.add(lineInfo);
						}
					} else {
						realRowsCountImported += data.size();
					}
					runs++;
					pb.setProgress(runs);
					start += SIZE_PER_RUN;

					data.clear();
				}
			} while (rowIndex < maxRowIndex && runs <= RUN_COUNT
					&& !pb.isCanceled());
			// 如果提前中止，应该强制进度条到底
			if (runs <= RUN_COUNT)
				pb.setProgress(pb.getMaximum());
		} catch (Exception ex) {
			ZCFixPanel.showMessageDialog(this, ex.getMessage(),
					JOptionPane.ERROR_MESSAGE);
			pb.setProgress(pb.getMaximum());
			ok = false;
		}
		// With no error rows, the task gets the ok flag, and a success message is shown only if
		// ok.
		if (errorInfoRows.size() < 1) {
			// 通知导入完成
			task.notifyImportEnd(ok, realRowsCountImported);
			if (ok)
				ZCFixPanel.showMessageDialog(this,
						Messages.getString("DataImportPane.importOkTitle")
								+ realRowsCountImported
								+ Messages.getString("DataImportPane.row"));
			return;
		} else {
			// 显示错误记录条数和错误信息
			Vector msgColumnNames = new Vector(3);
			msgColumnNames.add(Messages.getString("DataImportPane.rowNo"));
			msgColumnNames
			.add(Messages.getString("DataImportPane.errorDiscription"));
			// The third column's title includes the matched header names as CSV, to line up with
			// each row's data.
			msgColumnNames.add(Messages.getString("DataImportPane.rowData")
					+ toCsvString(columnNames.toArray()));
			RWTableModel tm = new RWTableModel(msgColumnNames, 0);
			tm.setColumnClass(0, Number.class);
			final OrderableTable table = new OrderableTable(tm);
			table.setVisibleRowCount(Math.min(30, errorInfoRows.size() + 1));
			table.setOrderable(false);
			tm.setDataVector(errorInfoRows);
			final String tip = Messages.getString("DataImportPane.totalProceed")
					+ realRowsCountImported
					+ Messages.getString("DataImportPane.row2") + "\n"
					+ Messages.getString("DataImportPane.errorRowCount")
					+ errorInfoRows.size()
					+ Messages.getString("DataImportPane.row2");
			// startImport runs off the event thread, so the error dialog is queued to the event
			// thread. notifyImportEnd below may run before it appears.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(DataImportPane.this,
							new Object[] { tip, new JScrollPane(table) });
				}
			});
			// 通知导入完成
			task.notifyImportEnd(false, realRowsCountImported
					- errorInfoRows.size());
		}
	}

	/**
	 * 将行数据转换成逗号分隔形式的字符串
	 * 
	 * @param array
	 *            行数据列表
	 * @return 逗号分隔的行数据字符串
	 */
	private static String toCsvString(Object[] array) {
		// Null elements become empty text, and values are not quoted or escaped: [A,null,3] gives
		// "A,,3".
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				ret.append(",");
			ret.append(array[i] != null ? array[i] : "");
		}
		return ret.toString();
	}

	/**
	 * 返回Excel文件页的选择框组件
	 * 
	 * @return Excel文件页的选择框组件
	 */
	public JComboBox getSheetsComboBox() {
		return comSheet;
	}

	/**
	 * 设置重复字段列表数组(个数必须为偶数)。
	 * 
	 * @param fields
	 *            重复字段
	 */
	public void setDuplicateFields(String[] fields) {
		// An odd number of names is rejected.
		if ((fields.length & 1) == 1)
			throw new IllegalArgumentException(Messages
					.getString("DataImportPane.shouldBeDoubleColumnTip"));
		this.duplicateFields = fields;
	}

	/**
	 * 不允许选择行范围
	 */
	public void 不允许选择行范围() {
		// Hides and disables the row range and its label.
		disableInputs(rowsRange);
	}

	/**
	 * 不允许选取工作表
	 */
	public void 不允许选取工作表() {
		// Hides and disables the sheet selector and its label.
		disableInputs(comSheet);
	}

	private static void disableInputs(Component x) {
		// Looks among x's siblings for x placed directly after a JLabel; the loop starts at 1
		// because it reads comps[i - 1]. Nothing happens if x has no such label, and a null parent
		// would throw.
		Component comps[] = x.getParent().getComponents();
		for (int i = 1; i < comps.length; i++) {
			Component c = comps[i];
			if (c == x && (c = comps[i - 1]) instanceof JLabel) {
				x.setEnabled(false);
				x.setVisible(false);
				c.setEnabled(false);
				c.setVisible(false);
				break;
			}
		}
	}
}
