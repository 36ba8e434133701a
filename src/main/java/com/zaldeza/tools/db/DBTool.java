/*
 * Builds a window whose toolbar holds script commands from a CommandProxy and whose centre is that
 * proxy's desktop of script windows. When Execute is pressed, it runs the proxy's current script
 * over one JDBC connection. All results of the script are gathered into one text and handed back
 * to the proxy, and proxy.close is called after a success when the check box is set.
 */
package com.zaldeza.tools.db;

import com.zaldeza.frame.client.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JToolBar;

/**
 * SQL工具的主窗口：命令栏及脚本桌面，执行按钮在JDBC连接上运行当前脚本
 */
public class DBTool extends JFrame implements ActionListener {

	final CommandProxy proxy = new CommandProxy(new JDesktopPane());

	private final Connection connection;

	public DBTool(Connection connection) {
		super(Messages.getString("DBTool.title")); //$NON-NLS-1$
		this.connection = connection;
		JToolBar bar = new JToolBar();
		bar.add(proxy.btnNew);
		bar.add(proxy.btnOpen);
		bar.add(proxy.btnSave);
		bar.add(proxy.btnSaveAs);
		bar.add(proxy.cmdOpenFromClipboard);
		bar.addSeparator();
		bar.add(proxy.btnExecute);
		bar.add(proxy.chkCloseAgainstSuccess);
		proxy.btnExecute.addActionListener(this);
		getContentPane().add(bar, BorderLayout.NORTH);
		getContentPane().add(proxy.desk, BorderLayout.CENTER);
		pack();
	}

	/**
	 * 执行当前脚本，各结果依次显示在结果区：结果集为列标题及各行(以制表符分隔)，更新为更新行数
	 */
	public void actionPerformed(ActionEvent e) {
		String script = proxy.getScriptToExecute();
		// A null script means there is nothing to run, as when no script window is open.
		if (script == null)
			return;
		StringBuilder result = new StringBuilder();
		try (Statement statement = connection.createStatement()) {
			// Walks every result the script produces: execute reports the first and getMoreResults
			// each next one. JDBC signals the end with no result set and an update count of -1.
			for (boolean isResultSet = statement.execute(script);; isResultSet = statement
					.getMoreResults()) {
				if (isResultSet) {
					try (ResultSet rs = statement.getResultSet()) {
						ResultSetMetaData meta = rs.getMetaData();
						// Column labels form the first line, separated by tabs. Each row then
						// starts on a new line, and a SQL NULL is appended as the text null.
						for (int i = 1; i <= meta.getColumnCount(); i++)
							result.append(i > 1 ? "\t" : "").append(meta.getColumnLabel(i)); //$NON-NLS-1$ //$NON-NLS-2$
						while (rs.next()) {
							result.append('\n');
							for (int i = 1; i <= meta.getColumnCount(); i++)
								result.append(i > 1 ? "\t" : "").append(rs.getString(i)); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				} else if (statement.getUpdateCount() >= 0) {
					// An update count takes one line, such as 2 after inserting two rows or 0
					// after creating a table.
					result.append(statement.getUpdateCount());
				} else {
					break;
				}
				// Each result ends with a newline, so a two-row select gives ID, tab, NAME, then
				// one line per row, each line ending in a newline.
				result.append('\n');
			}
		} catch (SQLException ex) {
			// On error only the message is shown. Results gathered before the error are dropped,
			// and the window is not closed.
			proxy.notifyExecuteResult(ex.getMessage());
			return;
		}
		proxy.notifyExecuteResult(result.toString());
		if (proxy.chkCloseAgainstSuccess.isSelected())
			proxy.close();
	}

	/**
	 * @param args
	 *            JDBC URL，及可选的用户名和密码
	 */
	public static void main(String[] args) throws SQLException {
		// args[0] must hold the URL. The user name and password are optional and are passed as
		// null when missing.
		Connection connection = DriverManager.getConnection(args[0],
				args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
		DBTool tool = new DBTool(connection);
		tool.setDefaultCloseOperation(EXIT_ON_CLOSE);
		tool.setVisible(true);
	}
}
