package com.garrezo.lightning.jdbc;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LightningUtils {

  /**
   * Closes whichever of the three is not null, the result set first.
   */
  public static void closeJdbcStuffs(Connection conn, Statement stmt, ResultSet rs) throws SQLException {
    // Closed in order result set, statement, connection. The first close that throws skips the
    // rest.
    if (rs != null) {
      rs.close();
    }
    if (stmt != null) {
      stmt.close();
    }
    if (conn != null) {
      conn.close();
    }
  }

  /**
   * Reads the field of that name, private or not, that the superclass of obj declares.
   */
  public static Object getSuperField(Object obj, String fieldName) throws ReflectiveOperationException {
    // Only the direct superclass is searched. A field declared higher up gives
    // NoSuchFieldException.
    Field field = obj.getClass().getSuperclass().getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(obj);
  }
}
