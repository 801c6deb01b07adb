/*
 * Lists the tables of one data mart: runs the inherited command with the schema name appended and
 * reads the name column of each returned row. Rows that pass the inherited type filter and
 * name-pattern match are added with the caller's catalog, the qualifier as schema, type TABLE and
 * a fixed remark.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataMartTableBuilder extends LightningTableResultSetBuilder {

  public DataMartTableBuilder() {
    super(" SHOW DATAMART TABLES", true);
  }

  @Override
  public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog,
      String tableNamePattern, String[] types) throws SQLException {
    Statement stmt = null;
    LightningQueryResultSet manipulatedRes = null;

    // Checked before the try, so a null connection surfaces as a plain NullPointerException rather
    // than one wrapped in SQLException.
    if (connection == null) {
      throw new NullPointerException("connection handle null");
    }

    try {
      stmt = connection.createStatement();
      manipulatedRes = new LightningQueryResultSet(fieldSchemas);

      String queryToRun = command + " " + qualifier;
      ResultSet res = stmt.executeQuery(queryToRun);
      String schemaName = qualifier;
      String tableName = null;
      String tableType = "TABLE";
      String remarks = "TABLES IN DATA MART";

      while (res.next()) {
        tableName = res.getString("name");
        // The type tested is the same for every row, so the type filter keeps all rows or drops
        // all of them before the name match runs.
        if (isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
          manipulatedRes.addRow(new Object[] {catalog, schemaName, tableName, tableType, remarks});
        }
      }
    } catch (Exception e) {
      throw new SQLException(e.getMessage(), e);
    } finally {
      closeAutoCloseable(stmt);
    }
    return manipulatedRes;
  }
}
