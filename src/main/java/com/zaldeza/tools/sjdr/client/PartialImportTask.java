package com.zaldeza.tools.sjdr.client;

import com.zaldeza.tools.sjdr.data.ErrLineInfo;

import java.util.List;

/**
 * 分批导入数据的处理者，由使用DataImportPane的程序提供
 */
public interface PartialImportTask {

	/**
	 * 开始导入前通知
	 * 
	 * @param recordCount
	 *            预计的记录数
	 */
	void notifyImportBegin(int recordCount);

	/**
	 * 导入一批数据
	 * 
	 * @param fields
	 *            字段名
	 * @param records
	 *            记录列表，每条为与字段对应的Object[]；返回后列表会被清空重用
	 * @param ignoreError
	 *            出错时是否忽略该行继续导入
	 * @return 出错的记录，没有时为null或空数组
	 */
	ErrLineInfo[] startImportData(String[] fields, List records,
			boolean ignoreError) throws Exception;

	/**
	 * 导入结束通知
	 * 
	 * @param ok
	 *            是否全部成功
	 * @param count
	 *            导入的记录数
	 */
	void notifyImportEnd(boolean ok, int count);
}
