/*
 * Holds one failed record of an import batch: its line within the batch, counted from 1, and a
 * message. Both fields are final, and the object can be serialized.
 */
package com.zaldeza.tools.sjdr.data;

import java.io.Serializable;

/**
 * 一批导入数据中出错的一条记录
 */
public class ErrLineInfo implements Serializable {

	private final int lineNo;

	private final String errorMsg;

	/**
	 * @param lineNo
	 *            记录在本批数据中的行号，从1开始
	 * @param errorMsg
	 *            错误描述
	 */
	public ErrLineInfo(int lineNo, String errorMsg) {
		this.lineNo = lineNo;
		this.errorMsg = errorMsg;
	}

	public int getLineNo() {
		return lineNo;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
