/*
 * Keeps one static JDBC connection for test results, opened from the first database element of
 * config.xml. execute and replace open the connection on demand and run statements whose ?
 * placeholders are filled in order. replace runs a delete and an insert in one transaction.
 */
package norbero.testdb;

import norbero.util.log.Logger;
import norbero.util.xml.XmlLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 测试结果数据库连接，连接参数读自config.xml的&lt;database url="" user="" password=""/&gt;
 */
public class DbHelper {
	/**
	 * Null means never opened, closed, or failed to open; execute and replace read that null to
	 * decide whether to call open.
	 */
	private static Connection connection = null;

	//打开数据库连接
	public static void open() {
		// Closing first means a repeated open never leaves an older connection behind.
		close();
		Document document = XmlLoader.parse("config.xml");
		// A missing config.xml or a missing database element both give null here, so the log line
		// and early return cover both cases.
		Element db = document == null ? null : (Element) document.getDocumentElement().getElementsByTagName("database").item(0);
		if (db == null) {
			Logger.getInstance().write("config.xml 没有配置数据库(database)\r\n");
			return;
		}
		try {
			connection = DriverManager.getConnection(db.getAttribute("url"), db.getAttribute("user"), db.getAttribute("password"));
		} catch (SQLException e) {
			// On failure the field stays null, so the next execute throws its not-connected
			// SQLException.
			Logger.getInstance().write("数据库连接失败: " + e.getMessage() + "\r\n");
		}
	}

	//关闭数据库连接
	public static void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
		}
		// Reset even when close throws, so the next execute tries a fresh open.
		connection = null;
	}

	//执行SQL语句，语句中的?依次代入参数
	public static void execute(String sql, Object... params) throws SQLException {
		if (connection == null)
			open();
		if (connection == null)
			throw new SQLException("数据库未连接");
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			// JDBC parameters are 1-based: params[0] fills the first ?, params[1] the second, and
			// an empty params binds nothing.
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			statement.execute();
		} finally {
			statement.close();
		}
	}

	//删除后插入，在同一事务中执行：插入失败时删除也撤回
	public static void replace(String deleteSql, Object[] keys, String insertSql, Object[] values) throws SQLException {
		if (connection == null)
			open();
		if (connection == null)
			throw new SQLException("数据库未连接");
		// With autocommit off, the two execute calls below share this connection's transaction.
		connection.setAutoCommit(false);
		try {
			execute(deleteSql, keys);
			execute(insertSql, values);
			connection.commit();
		} catch (SQLException e) {
			// Undoes the delete when the insert fails, then rethrows so the caller still sees the
			// error.
			connection.rollback();
			throw e;
		} finally {
			// Runs on success and on failure, so later execute calls go back to committing each
			// statement by itself.
			connection.setAutoCommit(true);
		}
	}
}
