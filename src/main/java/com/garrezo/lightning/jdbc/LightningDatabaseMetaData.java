/*
 * Answers JDBC catalog, schema, table and column calls for a Lightning connection by running SHOW
 * and DESC commands. getSchemas gathers schema names from four SHOW commands plus the fixed
 * PERMANENT_VIEWS schema. It also records in tableBuilderMap which builder lists each schema's
 * tables. getTables and getColumns depend on that map, so getSchemas runs first, either called by
 * the client or triggered by getTables. The catalog is the database name supplied by the
 * connection; getSchemas, getTables and getColumns are synchronized on this object.
 */
package com.garrezo.lightning.jdbc;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hive.service.rpc.thrift.TCLIService;
import org.apache.hive.service.rpc.thrift.TSessionHandle;
import org.apache.hive.jdbc.HiveDatabaseMetaData;

public class LightningDatabaseMetaData extends HiveDatabaseMetaData {

  /**
   * Always listed by getSchemas; DescribeColumnBuilder describes tables in it by bare name.
   */
  public final static String PERMANENT_VIEW_SCHEMA_NAME = "PERMANENT_VIEWS";

  /**
   * Maps a schema name to the builder for its tables. It is filled by getSchemas and
   * setSchemaForTest and never cleared, so entries from earlier calls remain.
   */
  private Map<String, LightningTableResultSetBuilder> tableBuilderMap =
      new HashMap<String, LightningTableResultSetBuilder>();
  /**
   * Database name from the connection, used by getCatalogs and the no-argument getSchemas.
   */
  private String catalog;
  private String catalogType;

  public LightningDatabaseMetaData(LightningConnection connection, TCLIService.Iface client,
      TSessionHandle sessHandle, String catalogType, String catalog) throws SQLException {
    super(connection, client, sessHandle);
    this.catalogType = catalogType;
    this.catalog = catalog;
  }

  @Override
  public synchronized ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    // Delegates unchanged; the override only adds synchronization.
    return super.getIndexInfo(catalog, schema, table, unique, approximate);
  }

  @Override
  public ResultSet getCatalogs() throws SQLException {
    LightningQueryResultSet res = null;
    FieldSchema fieldCatalog = new FieldSchema("TABLE_CAT", "String", "");
    List<FieldSchema> fieldSchemas = new ArrayList<FieldSchema>();
    fieldSchemas.add(fieldCatalog);
    res = new LightningQueryResultSet(fieldSchemas);
    // Exactly one catalog row is reported, even when the database name is null.
    res.addRow(new Object[] {catalog});
    return res;
  }

  @Override
  public synchronized ResultSet getSchemas() throws SQLException {
   // Uses the stored catalog rather than one chosen by the caller.
   return getSchemas(catalog, null);
  }

  /**
   * Runs one SHOW command and returns rows of [name, catalog], in the order TABLE_SCHEM,
   * TABLE_CATALOG. The caller owns the statement, so only the result set is closed here, and the
   * statement too when the command fails.
   */
  private List<Object[]> getSchemaByRunningCommand(Statement stmt, String catalog, String command, String columnName) throws SQLException {
    List<Object[]> schemas = new ArrayList<Object[]>();
    ResultSet rs = null;
    String name = null;

    try {
      rs = stmt.executeQuery(command);
      while (rs.next()) {
        name = rs.getString(columnName);
        schemas.add(new Object[]{name, catalog});
      }
    } catch (Exception e) {
        LightningUtils.closeJdbcStuffs(null, stmt, null);
        throw new SQLException(e.getMessage(), e);
    }
    finally {
      LightningUtils.closeJdbcStuffs(null, null, rs);
    }
    return schemas;
  }

  /**
   * schemaPattern is not applied, so every schema is returned, in command order: data sources,
   * Lightning databases, data marts, streaming sources, then PERMANENT_VIEWS. A name returned by
   * two commands appears twice, and the map keeps the builder of the later command.
   */
  @Override
  public synchronized ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {

    LightningConnection conn = (LightningConnection) getConnection();

    FieldSchema schemaSpec = new FieldSchema("TABLE_SCHEM", "String", "");
    FieldSchema catalogSpec = new FieldSchema("TABLE_CATALOG", "String", "");
    List<FieldSchema> fieldSchemas = new ArrayList<FieldSchema>();
    fieldSchemas.add(schemaSpec);
    fieldSchemas.add(catalogSpec);
    LightningQueryResultSet combinedRes = new LightningQueryResultSet(fieldSchemas);

    // Each command gets a fresh statement that is closed before the next is created; if a command
    // fails the helper closes it and the exception ends the whole call.
    Statement stmt = conn.createStatement();
    List<Object[]> schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW DATASOURCES", "name");
    LightningTableResultSetBuilder dataSourceTableBuilder  = new DataSouceTableBuilder();
    for (Object[] catalogSchema: schemas) {
      combinedRes.addRow(catalogSchema);
      tableBuilderMap.put(catalogSchema[0].toString(), dataSourceTableBuilder);
    }

    LightningUtils.closeJdbcStuffs(null, stmt, null);
    stmt = conn.createStatement();
    schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW LIGHTNING DATABASES", "name");
    LightningTableResultSetBuilder lightningDatabaseTableBuilder  = new LightningDatabaseTableBuilder();
    for (Object[] catalogSchema: schemas) {
      combinedRes.addRow(catalogSchema);
      tableBuilderMap.put(catalogSchema[0].toString(), lightningDatabaseTableBuilder);
    }

    LightningUtils.closeJdbcStuffs(null, stmt, null);
    stmt = conn.createStatement();
    schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW DATAMARTS", "name");
    LightningTableResultSetBuilder dataMartTableBuilder = new DataMartTableBuilder();
    for (Object[] catalogSchema: schemas) {
      combinedRes.addRow(catalogSchema);
      tableBuilderMap.put(catalogSchema[0].toString(), dataMartTableBuilder);
    }

    LightningUtils.closeJdbcStuffs(null, stmt, null);
    stmt = conn.createStatement();
    // Streaming sources report their name in source_name instead of name.
    schemas = getSchemaByRunningCommand(stmt, catalog, "SHOW STREAMING DATASOURCE", "source_name");
    LightningTableResultSetBuilder streamingTableBuilder = new StreamingTableBuilder();
    for (Object[] catalogSchema: schemas) {
      combinedRes.addRow(catalogSchema);
      tableBuilderMap.put(catalogSchema[0].toString(), streamingTableBuilder);
    }
    LightningUtils.closeJdbcStuffs(null, stmt, null);

    // Added last and unconditionally, so the result always has at least this row.
    combinedRes.addRow(new Object []{PERMANENT_VIEW_SCHEMA_NAME, catalog});
    tableBuilderMap.put(PERMANENT_VIEW_SCHEMA_NAME, new PermanentViewBuilder());

    return combinedRes;
  }

  @Override
  public synchronized ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    LightningQueryResultSet res = null;
    Connection conn = getConnection();

    // With no schema, every schema from getSchemas is listed through its builder and the results
    // are merged, taking the columns of the first result. Because getSchemas always returns
    // PERMANENT_VIEWS, the list is never empty unless an exception ends the call.
    if (schemaPattern == null) {
      ResultSet schemaRes = null;
      try {
        List<LightningQueryResultSet> resultSets = new ArrayList<LightningQueryResultSet>();
        schemaRes = getSchemas(catalog, "%");
        while ( schemaRes.next() ) {
          String schema =  schemaRes.getString("TABLE_SCHEM");          
          LightningTableResultSetBuilder resultSetBuilder  = tableBuilderMap.get(schema);          
          LightningQueryResultSet rs = resultSetBuilder.buildResultSet(conn, schema, catalog, tableNamePattern, types);
          resultSets.add(rs);
        } 
        if (resultSets.isEmpty() == false ) { 
          res = new LightningQueryResultSet(resultSets.get(0).getFieldSchemas());
          for (LightningQueryResultSet rs : resultSets) {
            res.mergeResultSet(rs);
          } 
        } 
      } catch (Exception e) {
        throw new SQLException(e.getMessage(), e);
      }
    } else {
      // The schema is looked up as an exact key, not a pattern. The map is filled only when empty,
      // so entries already present, for example from setSchemaForTest, are used as they are.
      if (tableBuilderMap.isEmpty()) {
        getSchemas(); //populate it
      }
      LightningTableResultSetBuilder resultSetBuilder = tableBuilderMap.get(schemaPattern);
      if (resultSetBuilder == null) {
        // An unknown schema yields an empty result with the Lightning table columns instead of an
        // error.
        res = new LightningDatabaseTableBuilder().buildEmptyResutSet();
      } else {
        res = resultSetBuilder.buildResultSet(conn, schemaPattern, catalog, tableNamePattern, types);
      }
    }
    return res;
  }

  @Override
  public synchronized ResultSet getColumns(String catalog, String schemaPattern,
      String tableNamePattern, String columnNamePattern) throws SQLException {
    Connection conn = getConnection();
    // Both "patterns" are used literally. For example, "sales" and "orders" give "sales.orders".
    // A null schema describes each table that getTables finds in any schema. columnNamePattern is
    // not applied.
    String qualifier = schemaPattern + "." + tableNamePattern;
    try {
      if (schemaPattern == null) {
        LightningQueryResultSet res = new DescribeColumnBuilder().buildEmptyResultSet();
        ResultSet tables = getTables(catalog, null, tableNamePattern, null);
        // Each table found is described by a recursive call with its own schema and name, and
        // those rows are appended.
        while (tables.next()) {
          res.mergeResultSet((LightningQueryResultSet) getColumns(catalog,
              tables.getString("TABLE_SCHEM"), tables.getString("TABLE_NAME"), columnNamePattern));
        }
        return res;
      }
      return  new DescribeColumnBuilder().buildResultSet(conn, qualifier, catalog, tableNamePattern, null);
    } catch (Exception e) {
      // Any failure yields an empty column set instead of an exception, so callers cannot tell an
      // error from a table without columns.
      return new DescribeColumnBuilder().buildEmptyResultSet();
    }
  }

  @Override
  public ResultSet getTableTypes() throws SQLException {
    // Every argument, the connection included, is null.
    return new TableTypeBuilder().buildResultSet(null, null, null, null, null);
  }

  @Override
  public String getCatalogTerm() throws SQLException {
    return "database";
  }

  @Override
  public String getSchemaTerm() throws SQLException {
  	return "schema";
  }
  
  @Override
  public int  getDefaultTransactionIsolation() throws SQLException {
    // The driver advertises no transaction isolation.
    return Connection.TRANSACTION_NONE;
  }

  @Override
  public int getDriverMajorVersion() {
    // The version numbers come from LightningDriver, while the name and version strings below are
    // read from manifest attributes.
    return LightningDriver.getMajorDriverVersion();
  }

  @Override
  public int getDriverMinorVersion() {
    return LightningDriver.getMinorDriverVersion();
  }

  @Override
  public String getDriverName() throws SQLException {
    return LightningDriver.fetchManifestAttribute(Attributes.Name.IMPLEMENTATION_TITLE);
  }

  @Override
  public String getDriverVersion() throws SQLException {
    return LightningDriver.fetchManifestAttribute(Attributes.Name.IMPLEMENTATION_VERSION);
  }

  @Override
  public String getIdentifierQuoteString()throws SQLException {
    // Backtick quotes identifiers and is also reported as the extra name character.
    return "`";
  }

  @Override
  public String getExtraNameCharacters() throws SQLException {
    return "`";
  }
  
  @VisibleForTesting
  public void setSchemaForTest(String schema, LightningTableResultSetBuilder resultSetBuilder) {
    // Once the map is non-empty, getTables with a given schema no longer calls getSchemas.
    tableBuilderMap.put(schema, resultSetBuilder);
  }
}
