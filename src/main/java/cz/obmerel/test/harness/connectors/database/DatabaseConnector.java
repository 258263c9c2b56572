/*
 * Base for database connectors that holds a JDBC URL, user and password. executeSql runs plain SQL
 * through jOOQ on a connection that DriverManager opens for that call alone.
 */
package cz.obmerel.test.harness.connectors.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

public abstract class DatabaseConnector {

	private final String url;
	private final String user;
	private final String password;

	public DatabaseConnector(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Opens a new connection for the call and closes it before returning; the result is fully
	 * fetched by then.
	 */
	public Result<org.jooq.Record> executeSql(String sql, SQLDialect dialect) {
		try (Connection connection = DriverManager.getConnection(url, user, password)) {
			return DSL.using(connection, dialect).fetch(sql);
		} catch (SQLException e) {
			// SQLException is checked, so it is wrapped in an unchecked RuntimeException that
			// keeps the cause.
			throw new RuntimeException("Error querying database", e);
		}
	}
}
