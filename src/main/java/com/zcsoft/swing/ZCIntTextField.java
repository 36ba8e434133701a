/*
 * Limits a text field to whole numbers. A document filter accepts only edits that leave the field
 * empty, or a lone minus sign when min is negative, or an integer of at most 18 digits not above
 * max. An input verifier then keeps focus in the field while the text is below min.
 */
package com.zcsoft.swing;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * 整数输入字段：只接受不大于最大值的整数，离开时不得小于最小值，可为空
 */
public class ZCIntTextField extends JTextField {

	private long min;

	private long max;

	public ZCIntTextField(long min, long max, int columns) {
		super(columns);
		this.min = min;
		this.max = max;
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			public void insertString(FilterBypass fb, int offset, String text,
					AttributeSet attr) throws BadLocationException {
				// Insertion is treated as replacing zero characters, so both paths check the
				// resulting text.
				replace(fb, offset, 0, text, attr);
			}

			public void replace(FilterBypass fb, int offset, int length, String text,
					AttributeSet attrs) throws BadLocationException {
				String old = fb.getDocument().getText(0, fb.getDocument().getLength());
				String value = old.substring(0, offset) + (text == null ? "" : text) //$NON-NLS-1$
						+ old.substring(offset + length);
				// The 18-digit limit keeps parseLong from overflowing. With max 100, typing 1, 0,
				// 1 stops at 10.
				if (value.length() == 0 || "-".equals(value) && ZCIntTextField.this.min < 0 //$NON-NLS-1$
						|| value.matches("-?\\d{1,18}") && Long.parseLong(value) <= ZCIntTextField.this.max) //$NON-NLS-1$
					fb.replace(offset, length, text, attrs);
			}
		});
		setInputVerifier(new InputVerifier() {
			public boolean verify(JComponent input) {
				String text = getText();
				// A lone minus sign fails this pattern, so focus stays until digits follow or the
				// text is cleared.
				return text.length() == 0 || text.matches("-?\\d+") && Long.parseLong(text) >= ZCIntTextField.this.min; //$NON-NLS-1$
			}
		});
	}

	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}

	public void setMax(long max) {
		// Text already present is not rechecked; the new max applies from the next edit.
		this.max = max;
	}
}
