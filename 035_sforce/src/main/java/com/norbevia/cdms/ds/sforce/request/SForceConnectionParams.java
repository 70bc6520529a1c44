/*
 * A mutable bean that stores what its setters are given and validates nothing. Numeric setters
 * take Integer so a missing value can be passed as null. It is stored as 0, and the getters return
 * int. The proxy and REST flags are plain booleans. getConnectionKey reads only url and userName,
 * so parameter objects that differ in any other setting still share one key.
 */
package com.norbevia.cdms.ds.sforce.request;

/**
 * The settings of a Salesforce connection: login, endpoint, timeouts and retries, batch size,
 * proxy and call limits.
 */
public class SForceConnectionParams {
    private String userName;
    /**
     * Not part of getConnectionKey, so a changed password leaves the key unchanged.
     */
    private String password;
    private String url;
    private String clientId;
    private String clientSecret;
    private String dataSourceId;
    private int connectionTimeOut;
    private int maximumRetries;
    private int waitBetweenRetries;
    private int queryBatchSize;
    private int concurrentCallsLimit;
    private int userConcurrentCallsLimit;
    private boolean proxyEnabled;
    private String proxyHost;
    private int proxyPort;
    private String proxyUserName;
    private String proxyPassword;
    private boolean restEnabled;

    /**
     * Maps null to 0. For example, setMaximumRetries(null) stores 0, exactly as
     * setMaximumRetries(0) does, so a getter cannot tell an unset value from zero.
     */
    private static int value(Integer i) {
        return i == null ? 0 : i.intValue();
    }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    public String getDataSourceId() { return dataSourceId; }
    public void setDataSourceId(String dataSourceId) { this.dataSourceId = dataSourceId; }
    public int getConnectionTimeOut() { return connectionTimeOut; }
    public void setConnectionTimeOut(Integer connectionTimeOut) { this.connectionTimeOut = value(connectionTimeOut); }
    public int getMaximumRetries() { return maximumRetries; }
    public void setMaximumRetries(Integer maximumRetries) { this.maximumRetries = value(maximumRetries); }
    public int getWaitBetweenRetries() { return waitBetweenRetries; }
    public void setWaitBetweenRetries(Integer waitBetweenRetries) { this.waitBetweenRetries = value(waitBetweenRetries); }
    public int getQueryBatchSize() { return queryBatchSize; }
    public void setQueryBatchSize(Integer queryBatchSize) { this.queryBatchSize = value(queryBatchSize); }
    public int getConcurrentCallsLimit() { return concurrentCallsLimit; }
    public void setConcurrentCallsLimit(Integer limit) { this.concurrentCallsLimit = value(limit); }
    public int getUserConcurrentCallsLimit() { return userConcurrentCallsLimit; }
    public void setUserConcurrentCallsLimit(Integer limit) { this.userConcurrentCallsLimit = value(limit); }
    public boolean isProxyEnabled() { return proxyEnabled; }
    /**
     * Stored apart from the proxy host, port and credentials. Those are kept whatever this flag
     * is, and nothing here ties them together.
     */
    public void setProxyEnabled(boolean proxyEnabled) { this.proxyEnabled = proxyEnabled; }
    public String getProxyHost() { return proxyHost; }
    public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }
    public int getProxyPort() { return proxyPort; }
    public void setProxyPort(Integer proxyPort) { this.proxyPort = value(proxyPort); }
    public String getProxyUserName() { return proxyUserName; }
    public void setProxyUserName(String proxyUserName) { this.proxyUserName = proxyUserName; }
    public String getProxyPassword() { return proxyPassword; }
    public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
    public boolean isRestEnabled() { return restEnabled; }
    public void setRestEnabled(boolean restEnabled) { this.restEnabled = restEnabled; }

    /** The server and user a session of these parameters belongs to. */
    public String getConnectionKey() {
        // Joins the two fields with a bar. A url U and user N give U|N, and a null field appears
        // as the text null, for example null|N when the url was never set.
        return url + "|" + userName;
    }
}
