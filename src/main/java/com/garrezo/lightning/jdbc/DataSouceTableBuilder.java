/*
 * Lists the tables of one data source: runs the inherited command with the schema name appended,
 * taking each table's name from the name column and its kind from the relation column. Rows that
 * pass the type filter and name-pattern match are added with the caller's catalog, the qualifier
 * as schema, the kind upper-cased and a fixed remark.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSouceTableBuilder extends LightningTableResultSetBuilder {

  public DataSouceTableBuilder() {
    super("SHOW DATASOURCE TABLES", true);
  }

  @Override
  public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog, String tableNamePattern, String[] types) throws SQLException {

    Statement stmt = null;
    ResultSet res = null;
    // The empty result is created before the connection check, but a null connection still throws
    // an unwrapped NullPointerException.
    LightningQueryResultSet manipulatedRes = new LightningQueryResultSet(fieldSchemas);

    String queryToRun = command + " " + qualifier;
    if (connection == null) {
      throw new NullPointerException("connection handle null");
    }
    try {
      stmt = connection.createStatement();
      res = stmt.executeQuery(queryToRun);
      String schemaName = qualifier;
      String tableName = null;
      String tableType = null;
      String remarks = "TABLES IN DATA SOURCE";

      while (res.next()) {
        tableName = res.getString("name");
        tableType = res.getString("relation");
        // The type filter sees the relation value as returned; only the stored row gets the
        // upper-cased form.
        if (isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
          manipulatedRes.addRow(new Object[] {catalog, schemaName, tableName, tableType.toUpperCase(), remarks});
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
