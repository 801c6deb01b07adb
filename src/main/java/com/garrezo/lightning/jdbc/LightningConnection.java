/*
 * Wraps a Hive JDBC connection and keeps what the metadata layer needs: the URL type given by the
 * caller, the catalog type from the lightning_catalogtype variable, and the database name used as
 * catalog. getMetaData builds a new LightningDatabaseMetaData on each call from the inherited
 * client and session handle. Each metadata object therefore starts with its own empty schema map.
 */
package com.garrezo.lightning.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.hive.service.rpc.thrift.TCLIService;
import org.apache.hive.service.rpc.thrift.TSessionHandle;
import org.apache.hive.jdbc.HiveConnection;
import org.apache.hive.jdbc.Utils;

public class LightningConnection extends HiveConnection {

  private String catalogType = null;
  private String catalog = null;
  private LightningUrlParser.JDBC_URL_TYPE urlType;

  public LightningConnection(LightningUrlParser.JDBC_URL_TYPE urlType, String uri, Properties info, Utils.JdbcConnectionParams connParam) throws SQLException {
    super(uri, info);
    this.urlType = urlType;
    // Stays null when the URL sets no such variable.
    this.catalogType = connParam.getHiveVars().get("lightning_catalogtype");
    this.catalog = connParam.getDbName();
  }
  
  public LightningUrlParser.JDBC_URL_TYPE getUrlType() {
    return urlType;
  }
  
  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    // Checked first, so a closed connection fails before any inherited field is read.
    if (isClosed()) {
      throw new SQLException("Connection is closed");
    }
    try {
      // The inherited fields are fetched by name through LightningUtils.getSuperField; any failure
      // there is rethrown as SQLException.
      TCLIService.Iface client = (TCLIService.Iface) LightningUtils.getSuperField(this, "client");
      TSessionHandle sessHandle = (TSessionHandle) LightningUtils.getSuperField(this, "sessHandle");
      return new LightningDatabaseMetaData(this, client, sessHandle, this.catalogType, catalog);
    } catch (Exception e) {
      throw new SQLException(e);
    }
  }
 
}
