/*
 * Loads LightningDriver through DriverManager and checks its connections and metadata against a
 * StandInServer started once on a free local port. One connection serves every test, and each test
 * takes a fresh DatabaseMetaData from it. The rows helper flattens results into space-joined
 * strings, so the expected lists mirror the names, kinds and columns in stubs/catalog.txt. The
 * manifest checks need the classes loaded from the packaged jar.
 */
package com.garrezo.lightning.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.garrezo.lightning.standin.StandInServer;

/**
 * Runs the driver from its packaged jar, through DriverManager, against the stand-in server and its
 * shipped catalog.
 */
class LightningDriverIT {

  private static String url;
  private static Connection connection;
  private DatabaseMetaData metaData;

  @BeforeAll
  static void connect() throws Exception {
    // Port 0 lets the server take a free port, which start returns.
    int port = StandInServer.start(0, "stubs/catalog.txt");
    // The path segment shop becomes the single catalog. The text after # falls in the hiveVars
    // part of the URL form that LightningUrlParser describes.
    url = "jdbc:lightning://localhost:" + port + "/shop#lightning_catalogtype=lightning";
    connection = DriverManager.getConnection(url);
  }

  @AfterAll
  static void close() throws SQLException {
    connection.close();
  }

  @BeforeEach
  void newMetaData() throws SQLException {
    metaData = connection.getMetaData();
  }

  /** The values of the named columns, a line per row. */
  private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
    List<String> rows = new ArrayList<>();
    while (rs.next()) {
      StringJoiner row = new StringJoiner(" ");
      for (String column : columns) {
        // String.valueOf turns SQL NULL into the text null. So a lower-case null in an expected
        // row is a missing value, while NULL is a real string.
        row.add(String.valueOf(rs.getObject(column)));
      }
      rows.add(row.toString());
    }
    return rows;
  }

  @Test
  void connectsThroughDriverManager() throws Exception {
    assertInstanceOf(LightningConnection.class, connection);
    assertInstanceOf(LightningDriver.class, DriverManager.getDriver(url));
    assertFalse(DriverManager.getDriver("jdbc:hive2://localhost:10000/default") instanceof LightningDriver);
    Connection closed = DriverManager.getConnection(url);
    closed.close();
    assertEquals("Connection is closed", assertThrows(SQLException.class, closed::getMetaData).getMessage());
  }

  @Test
  void getCatalogsGivesTheConnectionsDatabase() throws Exception {
    assertEquals(List.of("shop"), rows(metaData.getCatalogs(), "TABLE_CAT"));
  }

  @Test
  void getSchemasListsEveryKindInOrder() throws Exception {
    // Pairs read TABLE_SCHEM then TABLE_CATALOG, and the same schema order holds when getTables
    // merges all schemas.
    assertEquals(List.of("sales shop", "crm shop", "warehouse shop", "finance shop", "clicks shop",
        "PERMANENT_VIEWS shop"), rows(metaData.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG"));
  }

  @Test
  void getTablesListsTheTablesOfEachKindOfSchema() throws Exception {
    String[] columns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"};
    // Only the data-source schema mixes TABLE and VIEW. Every other kind gives one fixed type and
    // a REMARKS text naming the kind.
    assertEquals(List.of("shop sales orders TABLE TABLES IN DATA SOURCE",
        "shop sales order_summary VIEW TABLES IN DATA SOURCE"),
        rows(metaData.getTables("shop", "sales", null, null), columns));
    assertEquals(List.of("shop warehouse stock TABLE TABLES IN DATABASE",
        "shop warehouse prices TABLE TABLES IN DATABASE"),
        rows(metaData.getTables("shop", "warehouse", null, null), columns));
    assertEquals(List.of("shop finance revenue TABLE TABLES IN DATA MART"),
        rows(metaData.getTables("shop", "finance", null, null), columns));
    assertEquals(List.of("shop clicks click_events TABLE TABLES IN STREAMING DATA SOURCE"),
        rows(metaData.getTables("shop", "clicks", null, null), columns));
    assertEquals(List.of("shop PERMANENT_VIEWS top_customers VIEW PERMANENT VIEWS"),
        rows(metaData.getTables("shop", "PERMANENT_VIEWS", null, null), columns));
  }

  @Test
  void getTablesAppliesTheTypesAndTheNamePattern() throws Exception {
    // Types match ignoring case, so view finds the VIEW row.
    assertEquals(List.of("order_summary"),
        rows(metaData.getTables(null, "sales", null, new String[] {"view"}), "TABLE_NAME"));
    // The underscore in order_ stands for exactly one character, so orders matches and
    // order_summary is too long.
    assertEquals(List.of("orders"), rows(metaData.getTables(null, "sales", "order_", null), "TABLE_NAME"));
    assertEquals(List.of("order_summary"), rows(metaData.getTables(null, "sales", "%summ%", null), "TABLE_NAME"));
    // warehouse holds only tables, so a VIEW filter gives no rows rather than an error.
    assertEquals(List.of(), rows(metaData.getTables(null, "warehouse", "%", new String[] {"VIEW"}), "TABLE_NAME"));
    assertEquals(List.of("top_customers"),
        rows(metaData.getTables(null, "PERMANENT_VIEWS", "top%", new String[] {"VIEW"}), "TABLE_NAME"));
  }

  @Test
  void getTablesOfAnUnknownSchemaHasNoRows() throws Exception {
    ResultSet rs = metaData.getTables(null, "nowhere", null, null);
    // Even with no rows, the five getTables columns are present.
    assertEquals(5, rs.getMetaData().getColumnCount());
    assertFalse(rs.next());
  }

  @Test
  void getTablesWithoutSchemaMergesAllSchemas() throws Exception {
    assertEquals(List.of("sales orders", "sales order_summary", "crm customers", "warehouse stock",
        "warehouse prices", "finance revenue", "clicks click_events", "PERMANENT_VIEWS top_customers"),
        rows(metaData.getTables(null, null, null, null), "TABLE_SCHEM", "TABLE_NAME"));
  }

  @Test
  void getColumnsDescribesTypesSizesAndNullability() throws Exception {
    // DATA_TYPE holds java.sql.Types codes (4 INTEGER, 3 DECIMAL, 12 VARCHAR, 91 DATE). NULLABLE
    // holds the DatabaseMetaData codes (0 no nulls, 1 nullable), and ORDINAL_POSITION counts from
    // 1.
    assertEquals(List.of("shop sales orders order_id 4 int 10 0 0 NO YES null 1",
        "shop sales orders amount 3 decimal 10 2 1 YES NO NULL 2",
        "shop sales orders customer 12 string 65535 null 0 NO NO null 3",
        "shop sales orders placed 91 date 32 null 1 null null null 4"),
        rows(metaData.getColumns("shop", "sales", "orders", null), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS", "NULLABLE", "IS_NULLABLE",
            "IS_AUTO_INCREMENT", "COLUMN_DEF", "ORDINAL_POSITION"));
  }

  @Test
  void getColumnsOfAPermanentViewAndOfAnUnknownTable() throws Exception {
    assertEquals(List.of("PERMANENT_VIEWS top_customers customer", "PERMANENT_VIEWS top_customers total"),
        rows(metaData.getColumns(null, "PERMANENT_VIEWS", "top_customers", null), "TABLE_SCHEM", "TABLE_NAME",
            "COLUMN_NAME"));
    ResultSet rs = metaData.getColumns(null, "sales", "nothing", null);
    // An unknown table still gives the 23-column shape, with no rows.
    assertEquals(23, rs.getMetaData().getColumnCount());
    assertFalse(rs.next());
  }

  @Test
  void getColumnsWithANullSchemaFindsTheTableInAnySchema() throws Exception {
    // A null schema searches every schema, and customers exists only in crm.
    assertEquals(List.of("crm customers id", "crm customers name"),
        rows(metaData.getColumns(null, null, "customers", null), "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME"));
  }

  @Test
  void getTableTypesGivesTableAndView() throws Exception {
    assertEquals(List.of("TABLE", "VIEW"), rows(metaData.getTableTypes(), "TABLE_TYPE"));
  }

  @Test
  void driverNameAndVersionComeFromTheJarManifest() throws Exception {
    assertEquals("Lightning JDBC Driver", metaData.getDriverName());
    // The version 1.0.0 splits on non-digits into 1, 0 and 0; the major version takes the first
    // part and the minor the second.
    assertEquals("1.0.0", metaData.getDriverVersion());
    assertEquals(1, metaData.getDriverMajorVersion());
    assertEquals(0, metaData.getDriverMinorVersion());
    // LightningDriver reads this from the manifest of the jar it was loaded from, and any failure
    // there gives -1.
    assertEquals(1, DriverManager.getDriver(url).getMajorVersion());
  }

  @Test
  void fixedAnswers() throws Exception {
    assertEquals("database", metaData.getCatalogTerm());
    assertEquals("schema", metaData.getSchemaTerm());
    assertEquals("`", metaData.getIdentifierQuoteString());
    assertEquals("`", metaData.getExtraNameCharacters());
    assertEquals(Connection.TRANSACTION_NONE, metaData.getDefaultTransactionIsolation());
  }
}
