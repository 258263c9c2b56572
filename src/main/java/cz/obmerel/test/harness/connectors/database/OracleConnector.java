/*
 * Oracle access for tests through jOOQ and plain JDBC. Each method opens its own connection with
 * the url, user and password kept by the base connector, so no connection is shared between calls.
 * It then hands the connection to the caller's code or to a procedure, and closes it in
 * try-with-resources before returning. A SQLException is rethrown wrapped in a RuntimeException.
 */
package cz.obmerel.test.harness.connectors.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.Result;
import org.jooq.Routine;
import org.jooq.SQLDialect;
import org.jooq.TableRecord;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.impl.DefaultConnectionProvider;

public class OracleConnector extends DatabaseConnector {

	public OracleConnector(String url, String user, String password) {
		super(url, user, password);
	}

	public <R extends TableRecord<R>> R executeDsl(Function<DSLContext, R> query) {
		// Any use of the connection must happen inside the function, because the connection is
		// closed as soon as it returns; unchecked exceptions from the function pass through
		// unwrapped.
		try (Connection connection = DriverManager.getConnection(getUrl(), getUser(), getPassword())) {
			return query.apply(DSL.using(connection, SQLDialect.ORACLE));
		} catch (SQLException e) {
			throw new RuntimeException("Error querying database", e);
		}
	}

	/**
	 * Same connection handling as executeDsl, but with no bound on the result type, so it can
	 * return keys, counts or other plain values.
	 */
	public <K> K insertDsl(Function<DSLContext, K> query) {
		try (Connection connection = DriverManager.getConnection(getUrl(), getUser(), getPassword())) {
			return query.apply(DSL.using(connection, SQLDialect.ORACLE));
		} catch (SQLException e) {
			throw new RuntimeException("Error querying database", e);
		}
	}

	public <R extends Routine<?>> R executeProcedure(R procedure) {
		try (Connection connection = DriverManager.getConnection(getUrl(), getUser(), getPassword())) {
			// The procedure runs against a configuration bound to this connection and the Oracle
			// dialect, and the same object is returned so the caller can read its results
			// afterwards.
			Configuration configuration =
										new DefaultConfiguration()
														.derive(new DefaultConnectionProvider(connection))
														.derive(SQLDialect.ORACLE);
			procedure.execute(configuration);
			return procedure;
		} catch (SQLException e) {
			throw new RuntimeException("Error executing procedure database", e);
		}
	}

	public Result<org.jooq.Record> executeSql(String sql) {
		return super.executeSql(sql, SQLDialect.ORACLE);
	}

	/**
	 * Opens a connection, passes it to the consumer and closes it afterwards.
	 */
	public void executeStatement(Consumer<Connection> execute) {
		// The consumer cannot throw SQLException, so this catch covers only opening and closing
		// the connection; the consumer has to handle its own checked errors.
		try (Connection connection = DriverManager.getConnection(getUrl(), getUser(), getPassword())) {
			execute.accept(connection);
		} catch (SQLException e) {
			throw new RuntimeException("Error executing statement", e);
		}
	}
}
