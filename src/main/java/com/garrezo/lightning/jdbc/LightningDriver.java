package com.garrezo.lightning.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.apache.hive.jdbc.Utils;

/**
 * The JDBC driver for jdbc:lightning:// URLs. Each connection is a HiveServer2 connection to the
 * same host, port and database.
 */
public class LightningDriver implements Driver {

  static {
    try {
      DriverManager.registerDriver(new LightningDriver());
    } catch (SQLException e) {
      // A failed registration makes class initialisation fail, so the class cannot load without
      // its driver registered.
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    LightningUrlParser.JDBC_URL_TYPE urlType = LightningUrlParser.getUrlType(url);
    if (urlType == null) {
      // Null, not an exception, tells DriverManager to try its other drivers.
      return null;
    }
    String hive2Url = LightningUrlParser.toHive2Url(url);
    try {
      return new LightningConnection(urlType, hive2Url, info, Utils.parseURL(hive2Url));
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      // Other exceptions are wrapped with their message and cause, so connect only throws
      // SQLException.
      throw new SQLException(e.getMessage(), e);
    }
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException {
    return LightningUrlParser.getUrlType(url) != null;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return getMajorDriverVersion();
  }

  @Override
  public int getMinorVersion() {
    return getMinorDriverVersion();
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("Method not supported");
  }

  public static int getMajorDriverVersion() {
    return getVersionPart(0);
  }

  public static int getMinorDriverVersion() {
    return getVersionPart(1);
  }

  /**
   * A number of Implementation-Version, such as 1 of "1.0.0" at position 0, or -1 when the manifest
   * cannot be read.
   */
  private static int getVersionPart(int position) {
    try {
      String version = fetchManifestAttribute(Attributes.Name.IMPLEMENTATION_VERSION);
      // For 1.0.0 the split on runs of non-digits gives 1, 0 and 0, so position 1 yields 0. A
      // missing manifest or attribute, or too few parts (position 2 of 1.0), ends in the catch.
      return Integer.parseInt(version.split("\\D+")[position]);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Reads an attribute of the manifest of the jar that holds the driver.
   */
  public static String fetchManifestAttribute(Attributes.Name attributeName) throws SQLException {
    // The code source is a jar only when the class was loaded from one. From a directory of
    // classes, JarFile fails and the error becomes an SQLException.
    try (JarFile jar = new JarFile(new File(
        LightningDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
      return jar.getManifest().getMainAttributes().getValue(attributeName);
    } catch (Exception e) {
      throw new SQLException("Cannot read the driver's manifest: " + e.getMessage(), e);
    }
  }
}
