/*
 * Serves as a sample PartialImportTask handed to a DataImportPane. Each batch of records is
 * printed to standard output as field=value pairs. Any price that cannot be read as a number is
 * returned as an error line, and the begin and end notices are printed as they arrive.
 */
package com.zaldeza.tools.sjdr.client;

import com.zaldeza.tools.sjdr.data.ErrLineInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

/**
 * DataImportPane的使用示例：导入的数据输出到标准输出，价格不是数字的记录报告为错误
 */
public class ImportExample implements PartialImportTask {

	public void notifyImportBegin(int recordCount) {
		System.out.println("notifyImportBegin(" + recordCount + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ErrLineInfo[] startImportData(String[] fields, List records,
			boolean ignoreError) {
		List errors = new ArrayList();
		// Line numbers count from 1 within the batch, the numbering ErrLineInfo records.
		for (int line = 1; line <= records.size(); line++) {
			Object[] record = (Object[]) records.get(line - 1);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < fields.length; i++) {
				text.append(i > 0 ? ", " : "").append(fields[i]).append('=').append(record[i]); //$NON-NLS-1$ //$NON-NLS-2$
				// A price already held as a BigDecimal passes. Any other value is tested by
				// parsing its text, so 12.5 passes and abc becomes an error line.
				if ("price".equals(fields[i]) && !(record[i] instanceof BigDecimal)) { //$NON-NLS-1$
					try {
						new BigDecimal(record[i].toString());
					} catch (NumberFormatException e) {
						errors.add(new ErrLineInfo(line, "price: " + record[i])); //$NON-NLS-1$
					}
				}
			}
			System.out.println(text);
		}
		// An empty array, not null, is returned when every price parses.
		return (ErrLineInfo[]) errors.toArray(new ErrLineInfo[0]);
	}

	public void notifyImportEnd(boolean ok, int count) {
		System.out.println("notifyImportEnd(" + ok + ", " + count + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
		Map keys = DataImportPane.createEmptyMap();
		keys.put("Code", "code"); //$NON-NLS-1$ //$NON-NLS-2$
		Map columns = DataImportPane.createEmptyMap();
		columns.put("Name*", "name"); //$NON-NLS-1$ //$NON-NLS-2$
		// The value price is the same field name that startImportData checks for a number.
		columns.put("Price", "price"); //$NON-NLS-1$ //$NON-NLS-2$
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(new DataImportPane(new ImportExample(), keys, columns, null));
		frame.pack();
		frame.setVisible(true);
	}
}
