/*
 * PostgreSQL flavour of the shared database connector: it keeps the given credentials and runs raw
 * SQL under the POSTGRES jOOQ dialect.
 */
package cz.obmerel.test.harness.connectors.database;

import org.jooq.Result;
import org.jooq.SQLDialect;

public class PostgresConnector extends DatabaseConnector {

	public PostgresConnector(String url, String user, String password) {
		super(url, user, password);
	}

	public Result<org.jooq.Record> executeSql(String sqlToExecute) {
		return super.executeSql(sqlToExecute, SQLDialect.POSTGRES);
	}
}
