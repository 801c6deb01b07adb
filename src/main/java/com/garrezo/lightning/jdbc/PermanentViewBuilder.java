package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Lists the permanent views, which form the schema PERMANENT_VIEWS. Every row is typed VIEW.
 */
public class PermanentViewBuilder extends LightningTableResultSetBuilder {

  public PermanentViewBuilder() {
    super("SHOW PERMANENT VIEWS", true);
  }

  @Override
  public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog,
      String tableNamePattern, String[] types) throws SQLException {
    Statement stmt = null;

    if (connection == null) {
      // This is thrown before the try block, so it stays a NullPointerException rather than being
      // wrapped.
      throw new NullPointerException("connection handle null");
    }

    try {
      // The command takes no argument: the views do not belong to a data source.
      stmt = connection.createStatement();
      // The qualifier is ignored. The schema column is always PERMANENT_VIEW_SCHEMA_NAME. Rows are
      // read fully before finally closes the statement and, with it, its result set.
      return buildNameRows(stmt.executeQuery(command), catalog,
          LightningDatabaseMetaData.PERMANENT_VIEW_SCHEMA_NAME, tableNamePattern, types, "VIEW",
          "PERMANENT VIEWS");
    } catch (Exception e) {
      // Every failure is wrapped again, including SQLException.
      throw new SQLException(e.getMessage(), e);
    } finally {
      closeAutoCloseable(stmt);
    }
  }
}
