/*
 * Lists the tables of one Lightning database: runs the inherited command with the database name
 * appended. Each row's name column becomes a table row with type TABLE and a fixed remark, kept
 * only if it passes the type filter and name-pattern match. getTables also uses its empty result
 * set as the answer for a schema it does not know.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LightningDatabaseTableBuilder extends LightningTableResultSetBuilder {
 
  public LightningDatabaseTableBuilder() {
    super("SHOW LIGHTNING TABLES", true);
  }

  public  LightningQueryResultSet buildEmptyResutSet() {
    return new LightningQueryResultSet(fieldSchemas);
  }
  
  @Override
  public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog,
      String tableNamePattern, String[] types) throws SQLException {

    Statement stmt = null;
    ResultSet res = null;
    LightningQueryResultSet manipulatedRes = null;

    try {
      // A null connection fails here inside the try, so it arrives as an SQLException wrapping the
      // NullPointerException.
      stmt = connection.createStatement();
      manipulatedRes = new LightningQueryResultSet(fieldSchemas);

      String queryToRun = command + " " + qualifier;
      res = stmt.executeQuery(queryToRun);

      String schemaName = qualifier;
      String tableName = null;
      String tableType = "TABLE";
      String remarks = "TABLES IN DATABASE";

      while (res.next()) {
        tableName  = res.getString("name");
        // The type tested is fixed, so the type filter keeps every row or none before the name
        // match runs.
        if (isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
          manipulatedRes.addRow(new Object[] { catalog,  schemaName, tableName, tableType, remarks });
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
