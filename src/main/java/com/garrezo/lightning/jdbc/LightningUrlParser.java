package com.garrezo.lightning.jdbc;

import org.apache.hive.jdbc.Utils;

/**
 * Recognises the driver's URLs, jdbc:lightning://host:port/database;sessionVars?hiveConfs#hiveVars,
 * and turns them into the HiveServer2 URLs that HiveConnection takes.
 */
public class LightningUrlParser {

  public enum JDBC_URL_TYPE {
    LIGHTNING
  }

  public static final String LIGHTNING_URL_PREFIX = "jdbc:lightning://";

  /**
   * The type of the URL, or null when it is not the driver's.
   */
  public static JDBC_URL_TYPE getUrlType(String url) {
    // The prefix check is case-sensitive. A null URL gives null.
    return url != null && url.startsWith(LIGHTNING_URL_PREFIX) ? JDBC_URL_TYPE.LIGHTNING : null;
  }

  /**
   * The same URL with the prefix jdbc:hive2://.
   */
  public static String toHive2Url(String url) {
    return Utils.URL_PREFIX + url.substring(LIGHTNING_URL_PREFIX.length());
  }
}
