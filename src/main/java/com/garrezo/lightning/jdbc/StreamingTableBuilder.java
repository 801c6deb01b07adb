package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Lists the tables of one streaming data source. Every row is typed TABLE.
 */
public class StreamingTableBuilder extends LightningTableResultSetBuilder {

  public StreamingTableBuilder() {
    super("SHOW STREAMING TABLES", true);
  }

  @Override
  public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog,
      String tableNamePattern, String[] types) throws SQLException {
    PreparedStatement stmt = null;

    if (connection == null) {
      throw new NullPointerException("connection handle null");
    }

    try {
      // The source name goes in as a parameter, which the statement sends quoted.
      stmt = connection.prepareStatement(command + " ?");
      stmt.setString(1, qualifier);
      // buildNameRows reads every row before the finally block closes the statement, which closes
      // the result set too.
      return buildNameRows(stmt.executeQuery(), catalog, qualifier, tableNamePattern, types, "TABLE",
          "TABLES IN STREAMING DATA SOURCE");
    } catch (Exception e) {
      // Every failure is wrapped, including SQLException, so the message stays but the type is
      // always SQLException.
      throw new SQLException(e.getMessage(), e);
    } finally {
      closeAutoCloseable(stmt);
    }
  }
}
