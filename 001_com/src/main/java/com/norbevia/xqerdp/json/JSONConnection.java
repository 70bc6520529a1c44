/*
 * Holds one connection's state for a JSON data source. connect parses the source's connection
 * string into the properties map and derives the collation name from the run locale;
 * testConnection later reads the URL property from that map to probe the source, so connect must
 * run first. Both collation getters return the same collationName, which stays "en:P" when connect
 * gets a null locale. Query augmentation throws here and is left to subclasses.
 */
package com.norbevia.xqerdp.json;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.pool.connection.IInstrumentedPooledConnection;
import com.norbevia.xqe.util.LocaleConverter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class JSONConnection extends AbstractConnection implements IInstrumentedPooledConnection {

  private static final String FILE = "file";
  private static final String HTTP = "http";
  private static final String HTTPS = "https";
  private static final String HEAD = "HEAD";
  private static final String EQUALS = "=";

  /**
   * Collation is the locale string plus the ":P" suffix; this default holds until connect is given
   * a non-null locale.
   */
  private String collationName = "en:P";

  public static final int DEFAULT_OBJECTS_TO_PROCESS = 10;
  public static final int MAX_OBJECTS_TO_PROCESS = 100;

  /**
   * Filled by connect, with a later duplicate key overwriting an earlier one. Read by
   * testConnection and by the provider's connection selector, which compares SUBTYPE and
   * AUTHENTICATION_TYPE against it.
   */
  protected Map<String, Object> properties = new HashMap<String, Object>();

  public JSONConnection(IDataSource dataSource) {
    super(dataSource);
  }

  @Override
  public void connect(Locale runLocale) {
    if (runLocale != null) {
      collationName = LocaleConverter.toString(runLocale)
          + ":P";
    }
    IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
    IDataSourceConnectionSignon dataSourceConnectionSignon = dsConnection
        .getSignon();
    String connectionString = dsConnection
        .getConnectionString(dataSourceConnectionSignon);
    String[] tokens = connectionString.split(";");
    for (String token : tokens) {
      // Each token is split at its first "=", so a value may itself contain "="; a token without
      // "=" is skipped, and so is an empty token.
      String[] keyValue = token.split(EQUALS, 2);
      if (keyValue.length == 2) {
        String key = keyValue[0];
        String value = keyValue[1];
        properties.put(key, value);
        if (key.equals("AUTHENTICATION_TYPE")) {
          setAuthenticationType(value);
        }
      }
    }
  }

  @Override
  public void augmentQuery(Map<String, Object> properties, String apiType,
      String query) {
    throw new UnsupportedOperationException();
  }

  /**
   * File URLs are opened, http and https URLs get a HEAD request, and any other protocol passes
   * with no check. A response code below 200, or 400 and above, throws IOException carrying the
   * server's response message.
   */
  protected void testConnection() throws IOException {
    URL url = new URL((String) properties.get("URL"));
    String protocol = url.getProtocol();

    if (protocol.equals(FILE)) {
      URLConnection connection = url.openConnection();
      connection.connect();
    }
    else if (protocol.equals(HTTP) || protocol.equals(HTTPS)) {
      // Rebuilding from protocol, host, port and file drops the user-info and fragment parts of
      // the URL.
      url = new URL(protocol, url.getHost(), url.getPort(), url.getFile());

      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(HEAD);
      int responseCode = connection.getResponseCode();

      if ((responseCode < 200) || (responseCode >= 400)) {
        throw new IOException(connection.getResponseMessage());
      }
    }
  }

  @Override
  public String getConnectionCollationSequence() {
    return collationName;
  }

  @Override
  public String getDatabaseCollationSequence() {
    return collationName;
  }

  @Override
  public String getDatabaseCharset() {
    return null;
  }

  @Override
  public Set<Object> getCachingStatistics() {
    return null;
  }

}
