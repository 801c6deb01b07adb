/*
 * Builds JDBC column metadata for one table by running DESC on it and turning each returned row
 * (col_name, data_type, comment) into a 23-value row in the layout set up by the constructor. Size
 * and digits come from the Hive type, with decimal(p,s) parsed by hand. Nullability and
 * auto-increment are read from text in the column comment, which is then blanked. Rows keep DESC
 * order and are numbered from 1.
 */
package com.garrezo.lightning.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.serde2.thrift.Type;

public class DescribeColumnBuilder extends LightningTableResultSetBuilder {

  /**
   * Columns are added in the same order as the values of each row built in buildResultSet, so a
   * change to one needs the same change to the other.
   */
  public DescribeColumnBuilder() {
    super("DESC ", false);
    fieldSchemas.add(new FieldSchema("TABLE_CAT", "STRING", "Catalog name. NULL if not applicable"));
    fieldSchemas.add(new FieldSchema("TABLE_SCHEM", "STRING", "Schema name"));
    fieldSchemas.add(new FieldSchema("TABLE_NAME", "STRING", "Table name"));
    fieldSchemas.add(new FieldSchema("COLUMN_NAME", "STRING", "Column name"));
    fieldSchemas.add(new FieldSchema("DATA_TYPE", "INT", "SQL type from java.sql.Types"));
    fieldSchemas.add(new FieldSchema("TYPE_NAME", "STRING", "Data source dependent type name, "
        + "for a UDT the type name is fully qualified"));
    fieldSchemas.add(new FieldSchema("COLUMN_SIZE", "INT", "Column size. For char or date types "
        + "this is the maximum number of characters, for numeric or decimal "
        + "types this is precision."));
    fieldSchemas.add(new FieldSchema("BUFFER_LENGTH", "INT", "Unused"));
    fieldSchemas.add(new FieldSchema("DECIMAL_DIGITS", "INT", "The number of fractional digits"));
    fieldSchemas.add(new FieldSchema("NUM_PREC_RADIX", "INT", "Radix (typically either 10 or 2)"));
    fieldSchemas.add(new FieldSchema("NULLABLE", "INT", "Is NULL allowed"));
    fieldSchemas.add(new FieldSchema("REMARKS", "STRING", "Comment describing column (may be null)"));
    fieldSchemas.add(new FieldSchema("COLUMN_DEF", "STRING", "Default value (may be null)"));
    fieldSchemas.add(new FieldSchema("SQL_DATA_TYPE", "INT", "Unused"));
    fieldSchemas.add(new FieldSchema("SQL_DATETIME_SUB", "INT",
        "Unused"));
    fieldSchemas.add(new FieldSchema("CHAR_OCTET_LENGTH", "INT",
        "For char types the maximum number of bytes in the column"));
    fieldSchemas.add(new FieldSchema("ORDINAL_POSITION", "INT",
        "Index of column in table (starting at 1)"));
    fieldSchemas.add(new FieldSchema("IS_NULLABLE", "STRING",
        "\"NO\" means column definitely does not allow NULL values; "
            + "\"YES\" means the column might allow NULL values. An empty "
            + "string means nobody knows."));
    fieldSchemas.add(new FieldSchema("SCOPE_CATALOG", "STRING",
        "Catalog of table that is the scope of a reference attribute "
            + "(null if DATA_TYPE isn't REF)"));
    fieldSchemas.add(new FieldSchema("SCOPE_SCHEMA", "STRING",
        "Schema of table that is the scope of a reference attribute "
            + "(null if the DATA_TYPE isn't REF)"));
    fieldSchemas.add(new FieldSchema("SCOPE_TABLE", "STRING",
        "Table name that this the scope of a reference attribure "
            + "(null if the DATA_TYPE isn't REF)"));
    fieldSchemas.add(new FieldSchema("SOURCE_DATA_TYPE", "INT",
        "Source type of a distinct type or user-generated "
            + "Ref type, SQL type from java.sql.Types "
            + "(null if DATA_TYPE isn't DISTINCT or user-generated REF)"));
    fieldSchemas.add(new FieldSchema("IS_AUTO_INCREMENT", "STRING",
        "Indicates whether this column is auto incremented."));
  }

  /**
   * Same columns, no rows; getColumns uses it as the target for merging and as the answer after a
   * failure.
   */
  public LightningQueryResultSet buildEmptyResultSet() {
    return new LightningQueryResultSet(fieldSchemas);
  }

  @Override
  public LightningQueryResultSet buildResultSet(Connection connection, String qualifier,
      String catalog, String tableNamePattern, String[] types) throws SQLException {
    ResultSet res = null;
    // qualifier must have the form schema.table: with no dot, index 1 fails here before the try,
    // and with more dots only the first two parts are used.
    String[] schemaInformations = qualifier.split(Pattern.quote("."));
    String schema = schemaInformations[0];
    String table = schemaInformations[1];
    String colName = null;
    String dataTypeName = null;
    Integer columnSize = null;
    int bufferLength = 65535; // not used
    Integer decimalDigits = null;
    int numPrecRadix = 10; // bogus guess
    String remarks = null;
    String columnDefault = null;
    int sqlDataType = 0; // 0 is not used
    int sqlDateTimeSub = 0; // 0 is not used
    int charOctetLength = 0;
    int ordinalPosition = 1;
    String isNullable = null;
    String scopeCatalog = null;
    String scopeSchema = null;
    String scopeTable = null;
    Integer sourceDataType =   null;
    String isAutoIncrement = null;
    Statement stmt = null;
    Type dataType = null;
    LightningQueryResultSet manipulatedRes = null;
    String queryToRun;

    // Tables in the PERMANENT_VIEWS schema are described by bare name, so "PERMANENT_VIEWS.v1"
    // runs DESC on v1; any other schema keeps the full qualifier.
    if (!schema.equals(LightningDatabaseMetaData.PERMANENT_VIEW_SCHEMA_NAME)) {
      queryToRun = command + " " + qualifier;
    } else {
      queryToRun = command + " " + table;
    }

    if (connection == null) {
      throw new NullPointerException("connection handle null");
    }

    try {
      stmt = connection.createStatement();
      res = stmt.executeQuery(queryToRun);

      manipulatedRes = new LightningQueryResultSet(fieldSchemas);

      int nullable;

      // isNullable and isAutoIncrement are not reset with the values below, but every branch of
      // the comment parsing sets both.
      while (res.next()) {
        // values of the previous column must not carry over
        columnSize = null;
        decimalDigits = null;
        charOctetLength = 0;
        columnDefault = null;
        colName = res.getString("col_name");
        dataTypeName = res.getString("data_type");
        // consider decimal(x,y)
        if (dataTypeName.startsWith("decimal")) {
          // Expects the form decimal(p,s): for "decimal(10,2)" the rest is "10,2)", the split
          // gives "10" and "2)", so columnSize is 10, decimalDigits is 2 and the name becomes
          // "decimal" for the type lookup.
          String precisionScaleStr = dataTypeName.substring("decimal(".length());
          String[] precisionScales = precisionScaleStr.split(",");
          columnSize = Integer.parseInt(precisionScales[0]);
          String scaleStr = precisionScales[1].substring(0, precisionScales[1].indexOf(")"));
          decimalDigits = Integer.parseInt(scaleStr);
          dataTypeName = "decimal";
        }
        // The Hive type is resolved by name, and its java.sql.Types code becomes DATA_TYPE.
        dataType = Type.getType(dataTypeName);
        int colDataType = dataType.toJavaSQLType();

        // Numeric types fall back to the type's maximum precision and a scale of 0 unless decimal
        // parsing set them; string gets 65535 as both size and octet length, DATE gets 32, and
        // every other type gets 13.
        if (dataType.isNumericType()) {
          // use defined one above
          if (columnSize == null) {
            columnSize = dataType.getMaxPrecision();
          }
          // use defined one above
          if (decimalDigits == null) {
            decimalDigits = 0;
          }
        } else if (dataTypeName.equalsIgnoreCase("string")) {
          charOctetLength = 65535;
          columnSize = 65535;
        } else if (dataType.toJavaSQLType() == Types.DATE) {
          columnSize = 32;
        } else {
          columnSize = 13;
        }

        remarks = res.getString("comment");
        // parse NULLABLE info from the comment
        if (remarks != null ) {
          // Both patterns are case-sensitive and may match anywhere in the comment: "id NOT NULL"
          // gives columnNoNulls and "NO", while a comment without it means nullable with default
          // "NULL"; "Auto Increment" in that spelling gives YES, otherwise NO.
          if (remarks.matches(".*NOT\\s+NULL.*")) {
            nullable = DatabaseMetaData.columnNoNulls;
            isNullable = "NO";
          } else {
            columnDefault="NULL";
            nullable = DatabaseMetaData.columnNullable;
            isNullable = "YES";
          }  
          if (remarks.matches(".*Auto\\s+Increment.*")) {
            isAutoIncrement = "YES";
          } else {
            isAutoIncrement="NO";
          }
        } else {
            // With no comment, NULLABLE still says nullable, but IS_NULLABLE, IS_AUTO_INCREMENT
            // and COLUMN_DEF are left null as unknown.
            nullable = DatabaseMetaData.columnNullable;
            isNullable = null;
            isAutoIncrement = null;
            columnDefault = null; 
        }

        // The comment is read only for the flags above; REMARKS is always reported as empty.
        remarks = "";

        // The 23 values follow the constructor's field order one to one.
        manipulatedRes.addRow(new Object[] {catalog, schema, table, colName, colDataType,
            dataTypeName, columnSize, bufferLength, decimalDigits, numPrecRadix, nullable, remarks,
            columnDefault, sqlDataType, sqlDateTimeSub, charOctetLength, ordinalPosition, isNullable,
            scopeCatalog, scopeSchema, scopeTable, sourceDataType, isAutoIncrement});
        ordinalPosition++;
      }
    } catch (Exception e) {
      // Any failure while reading or parsing a row is wrapped; the statement is closed in finally
      // either way.
      throw new SQLException(e.getMessage(), e);
    }
    finally {
      closeAutoCloseable(stmt);
    }
    return manipulatedRes;
  }
}
