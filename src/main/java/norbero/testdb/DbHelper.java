package norbero.testdb;

import norbero.util.log.Logger;
import norbero.util.xml.XmlLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 测试结果数据库连接，连接参数读自config.xml的&lt;database url="" user="" password=""/&gt;
 */
public class DbHelper {
	private static Connection connection = null;

	//打开数据库连接
	public static void open() {
		close();
		Document document = XmlLoader.parse("config.xml");
		Element db = document == null ? null : (Element) document.getDocumentElement().getElementsByTagName("database").item(0);
		if (db == null) {
			Logger.getInstance().write("config.xml 没有配置数据库(database)\r\n");
			return;
		}
		try {
			connection = DriverManager.getConnection(db.getAttribute("url"), db.getAttribute("user"), db.getAttribute("password"));
		} catch (SQLException e) {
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
		connection = null;
	}

	//执行SQL语句
	public static void execute(String sql) throws SQLException {
		if (connection == null)
			open();
		if (connection == null)
			throw new SQLException("数据库未连接");
		Statement statement = connection.createStatement();
		try {
			statement.execute(sql);
		} finally {
			statement.close();
		}
	}
}
