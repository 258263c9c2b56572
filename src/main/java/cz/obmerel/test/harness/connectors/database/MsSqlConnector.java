/*
 * SQL Server flavour of the shared database connector: it either passes explicit credentials, or
 * appends the integrated-security option and passes an empty user and password. Raw SQL runs under
 * the SQLSERVER jOOQ dialect.
 */
package cz.obmerel.test.harness.connectors.database;

import cz.obmerel.test.harness.support.auth.Credentials;

import org.jooq.Result;
import org.jooq.SQLDialect;

public class MsSqlConnector extends DatabaseConnector {

	// Enables windows authentication
	private static final String windowsAuthenticationOption = ";integratedSecurity=true";

	public MsSqlConnector(String url, Credentials credentials) {
		super(url, credentials.getUsername(), credentials.getPassword());
	}

	public MsSqlConnector(String url) {
		super(url + windowsAuthenticationOption, "", "");
	}

	public Result<org.jooq.Record> executeSql(String sql) {
		return super.executeSql(sql, SQLDialect.SQLSERVER);
	}
}
