/*
 * Answers getTableTypes with a fixed two-row result, TABLE then VIEW, the types the table builders
 * give. It ignores all its arguments, including the connection.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.hadoop.hive.metastore.api.FieldSchema;

/**
 * Lists the table types that the table builders report. No query is run.
 */
public class TableTypeBuilder extends LightningTableResultSetBuilder {

  public TableTypeBuilder() {
    // A null command because no query runs, and false so the only column is TABLE_TYPE.
    super(null, false);
    fieldSchemas.add(new FieldSchema("TABLE_TYPE", "STRING", "Table type name"));
  }

  @Override
  public LightningQueryResultSet buildResultSet(Connection connection, String qualifier, String catalog,
      String tableNamePattern, String[] types) throws SQLException {
    LightningQueryResultSet res = new LightningQueryResultSet(fieldSchemas);
    res.addRow(new Object[] {"TABLE"});
    res.addRow(new Object[] {"VIEW"});
    return res;
  }
}
