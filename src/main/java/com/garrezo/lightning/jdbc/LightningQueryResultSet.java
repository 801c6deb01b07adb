/*
 * Serves rows held in memory through HiveBaseResultSet's getters. The constructor fills the
 * inherited name, type and attribute lists from the FieldSchemas, and addRow and mergeResultSet
 * append row arrays. next points the inherited current row at the following array. The cursor only
 * moves forward and never resets, so rows are read once, in the order they were added.
 */
package com.garrezo.lightning.jdbc;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hive.jdbc.HiveBaseResultSet;
import org.apache.hive.service.cli.TableSchema;

/**
 * A result set over rows held in memory. Each column's type comes from its FieldSchema. It extends
 * HiveBaseResultSet directly, because the constructor of HiveMetaDataResultSet throws SQLException.
 */
public class LightningQueryResultSet extends HiveBaseResultSet {

  private final List<FieldSchema> fieldSchemas;
  private final List<Object[]> data = new ArrayList<Object[]>();
  private int rowIndex = 0;
  private boolean closed = false;

  public LightningQueryResultSet(List<FieldSchema> fieldSchemas) {
    this.fieldSchemas = fieldSchemas;
    columnNames = new ArrayList<String>();
    normalizedColumnNames = new ArrayList<String>();
    columnTypes = new ArrayList<String>();
    for (FieldSchema fieldSchema : fieldSchemas) {
      columnNames.add(fieldSchema.getName());
      normalizedColumnNames.add(fieldSchema.getName().toLowerCase());
      // Types are upper-cased, so string becomes STRING.
      columnTypes.add(fieldSchema.getType().toUpperCase());
    }
    // STRING and INT columns have no precision or scale attributes
    columnAttributes = Collections.nCopies(fieldSchemas.size(), null);
    setSchema(new TableSchema(fieldSchemas));
  }

  public void addRow(Object[] row) {
    data.add(row);
  }

  public List<FieldSchema> getFieldSchemas() {
    return fieldSchemas;
  }

  public void mergeResultSet(LightningQueryResultSet other) {
    // Appends the other set's rows after this one's without checking its columns, so both must use
    // the same column order. The row arrays are shared, not copied.
    data.addAll(other.data);
  }

  @Override
  public boolean next() throws SQLException {
    // Rows added after the end was reached are still returned by later calls, since rowIndex only
    // grows.
    if (rowIndex >= data.size()) {
      return false;
    }
    row = data.get(rowIndex++);
    return true;
  }

  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    throw new SQLFeatureNotSupportedException("Method not supported");
  }

  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    throw new SQLFeatureNotSupportedException("Method not supported");
  }

  @Override
  public void close() throws SQLException {
    // Only sets the flag that isClosed reports; the rows stay held.
    closed = true;
  }

  @Override
  public boolean isClosed() throws SQLException {
    return closed;
  }
}
