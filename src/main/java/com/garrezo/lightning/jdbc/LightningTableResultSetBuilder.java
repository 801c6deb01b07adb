package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.metastore.api.FieldSchema;

/**
 * Base of the builders that turn the output of one server command into a JDBC metadata result.
 * With tableColumns set, the result has the five getTables columns.
 */
public abstract class LightningTableResultSetBuilder {

  /**
   * Null where the builder runs no query.
   */
  protected final String command;
  protected final List<FieldSchema> fieldSchemas = new ArrayList<FieldSchema>();

  public LightningTableResultSetBuilder(String command, boolean tableColumns) {
    this.command = command;
    // This column order must match the row arrays that buildNameRows builds: catalog, schema,
    // name, type, remarks.
    if (tableColumns) {
      fieldSchemas.add(new FieldSchema("TABLE_CAT", "STRING", "Catalog name. NULL if not applicable."));
      fieldSchemas.add(new FieldSchema("TABLE_SCHEM", "STRING", "Schema name."));
      fieldSchemas.add(new FieldSchema("TABLE_NAME", "STRING", "Table name."));
      fieldSchemas.add(new FieldSchema("TABLE_TYPE", "STRING", "The table type, e.g. \"TABLE\", \"VIEW\", etc."));
      fieldSchemas.add(new FieldSchema("REMARKS", "STRING", "Comments about the table."));
    }
  }

  public abstract LightningQueryResultSet buildResultSet(Connection connection, String qualifier,
      String catalog, String tableNamePattern, String[] types) throws SQLException;

  /**
   * True when no types are asked for or one of them is tableType, ignoring case.
   */
  protected boolean isMatchedObject(String[] types, String tableType) {
    if (types == null) {
      return true;
    }
    // An empty array matches no type, so the result has no rows.
    for (String type : types) {
      if (type.equalsIgnoreCase(tableType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matches name against a JDBC LIKE pattern: "%" is any run of characters, "_" one character.
   * A null pattern matches every name.
   */
  protected boolean patternMatch(String pattern, String name) {
    if (pattern == null) {
      return true;
    }
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      // Every other character is quoted so regex metacharacters match literally. For example,
      // "order_" matches "orders" but not "order_summary".
      regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
    }
    // The whole name must match, and case counts.
    return name.matches(regex.toString());
  }

  /**
   * One row of tableType for each name in the "name" column of res that passes the type filter and
   * the name pattern.
   */
  protected LightningQueryResultSet buildNameRows(ResultSet res, String catalog, String schemaName,
      String tableNamePattern, String[] types, String tableType, String remarks) throws SQLException {
    // The result shares this builder's fieldSchemas list.
    LightningQueryResultSet manipulatedRes = new LightningQueryResultSet(fieldSchemas);
    while (res.next()) {
      String tableName = res.getString("name");
      if (isMatchedObject(types, tableType) && patternMatch(tableNamePattern, tableName)) {
        manipulatedRes.addRow(new Object[] {catalog, schemaName, tableName, tableType, remarks});
      }
    }
    return manipulatedRes;
  }

  /**
   * Close failures are swallowed so they cannot replace the result or an exception already being
   * thrown.
   */
  protected void closeAutoCloseable(AutoCloseable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (Exception e) {
      // nothing to do once the results are read
    }
  }
}
