package se.draronia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One open connection per url and user.
 */
public class ConnectionPool
{
  private static final Map<String, Connection> itsConnections = new HashMap<>();

  /**
   * The connection for url and user ("name/password"), opened on the first call; a given driver
   * class is loaded first.
   */
  public static synchronized Connection getConnection(String driver, String url, String user, Properties props)
    throws SQLException, ClassNotFoundException
  {
    String key = url + " " + user;
    Connection conn = itsConnections.get(key);
    if (conn == null)
    {
      if (driver != null)
      {
        Class.forName(driver);
      }
      if (user != null)
      {
        int slash = user.indexOf('/');
        props.setProperty("user", slash < 0 ? user : user.substring(0, slash));
        props.setProperty("password", slash < 0 ? "" : user.substring(slash + 1));
      }
      conn = DriverManager.getConnection(url, props);
      itsConnections.put(key, conn);
    }
    return conn;
  }

  /**
   * Closes every pooled connection.
   */
  public static synchronized void closeAll()
  {
    for (Connection conn : itsConnections.values())
    {
      try
      {
        conn.close();
      }
      catch (SQLException e)
      {
      }
    }
    itsConnections.clear();
  }
}
