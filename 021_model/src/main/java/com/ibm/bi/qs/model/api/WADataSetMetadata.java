package com.ibm.bi.qs.model.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The metadata used by connector to retrieve the data
 *
 */
@JsonPropertyOrder({
    "version",
    "datasetID",
    "jdbcDriver",
    "jdbcURL",
    "jdbcUser",
    "jdbcPassword",
    "originalSchema",
    "originalTableName",
    "visibleSchema",
    "visibleTableName",
    "sourceDataSQL",
    "columnNames"
})
public class WADataSetMetadata {

    // Unlike the other model classes here, this one has no NON_NULL or ignoreUnknown setting, so
    // null fields are written out and unknown JSON properties fail deserialization under default
    // Jackson settings.
    @JsonProperty("version")
    private Integer version;
    @JsonProperty("datasetID")
    private String datasetID;
    @JsonProperty("jdbcDriver")
    private String jdbcDriver;
    @JsonProperty("jdbcURL")
    private String jdbcURL;
    @JsonProperty("jdbcUser")
    private String jdbcUser;
    // Written out with the other fields during serialization, and also included by the
    // reflection-based toString below, so a logged instance shows it.
    @JsonProperty("jdbcPassword")
    private String jdbcPassword;
    @JsonProperty("originalSchema")
    private String originalSchema;
    @JsonProperty("originalTableName")
    private String originalTableName;
    @JsonProperty("visibleSchema")
    private String visibleSchema;
    @JsonProperty("visibleTableName")
    private String visibleTableName;
    @JsonProperty("sourceDataSQL")
    private String sourceDataSQL;
    // Starts as an empty list so getColumnNames returns non-null until setColumnNames is given
    // null.
    @JsonProperty("columnNames")
    private List<String> columnNames = new ArrayList<String>();

    /**
     * The version of the metadata
     *
     */
    @JsonProperty("version")
    public Integer getVersion() {
        return version;
    }

    /**
     * The version of the metadata
     *
     */
    @JsonProperty("version")
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * The non-public ID of the Watson Analytics DataSet
     *
     */
    @JsonProperty("datasetID")
    public String getDatasetID() {
        return datasetID;
    }

    /**
     * The non-public ID of the Watson Analytics DataSet
     *
     */
    @JsonProperty("datasetID")
    public void setDatasetID(String datasetID) {
        this.datasetID = datasetID;
    }

    /**
     * The fully qualified JDBC driver class to use to connect to the data source
     *
     */
    @JsonProperty("jdbcDriver")
    public String getJDBCDriver() {
        // The accessor names use "JDBC" in capitals while the JSON names are camel case; the
        // annotations keep the JSON names as listed in the property order above.
        return jdbcDriver;
    }

    /**
     * The fully qualified JDBC driver class to use to connect to the data source
     *
     */
    @JsonProperty("jdbcDriver")
    public void setJDBCDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    /**
     * The JDBC URL that causes the JDBC driver to establish a connection to the underlying data source
     *
     */
    @JsonProperty("jdbcURL")
    public String getJDBCURL() {
        return jdbcURL;
    }

    /**
     * The JDBC URL that causes the JDBC driver to establish a connection to the underlying data source
     *
     */
    @JsonProperty("jdbcURL")
    public void setJDBCURL(String jdbcURL) {
        this.jdbcURL = jdbcURL;
    }

    /**
     * The user name to pass to the JDBC driver to establish a connection to the underlying data source
     *
     */
    @JsonProperty("jdbcUser")
    public String getJDBCUser() {
        return jdbcUser;
    }

    /**
     * The user name to pass to the JDBC driver to establish a connection to the underlying data source
     *
     */
    @JsonProperty("jdbcUser")
    public void setJDBCUser(String jdbcUser) {
        this.jdbcUser = jdbcUser;
    }

    /**
     * The password to pass to the JDBC driver to establish a connection to the underlying data source
     *
     */
    @JsonProperty("jdbcPassword")
    public String getJDBCPassword() {
        return jdbcPassword;
    }

    /**
     * The password to pass to the JDBC driver to establish a connection to the underlying data source
     *
     */
    @JsonProperty("jdbcPassword")
    public void setJDBCPassword(String jdbcPassword) {
        this.jdbcPassword = jdbcPassword;
    }

    /**
     * Database schema name where the information to create this DataSet was originally retrieved
     *
     */
    @JsonProperty("originalSchema")
    public String getOriginalSchema() {
        return originalSchema;
    }

    /**
     * Database schema name where the information to create this DataSet was originally retrieved
     *
     */
    @JsonProperty("originalSchema")
    public void setOriginalSchema(String originalSchema) {
        this.originalSchema = originalSchema;
    }

    /**
     * The table name that was used to retrieve the information to create this DataSet
     *
     */
    @JsonProperty("originalTableName")
    public String getOriginalTableName() {
        return originalTableName;
    }

    /**
     * The table name that was used to retrieve the information to create this DataSet
     *
     */
    @JsonProperty("originalTableName")
    public void setOriginalTableName(String originalTableName) {
        this.originalTableName = originalTableName;
    }

    /**
     * Visible database schema name where the information to create this DataSet was retrieved
     *
     */
    @JsonProperty("visibleSchema")
    public String getVisibleSchema() {
        return visibleSchema;
    }

    /**
     * Visible database schema name where the information to create this DataSet was retrieved
     *
     */
    @JsonProperty("visibleSchema")
    public void setVisibleSchema(String visibleSchema) {
        this.visibleSchema = visibleSchema;
    }

    /**
     * Visible table name that was used to retrieve the information to create this DataSet
     *
     */
    @JsonProperty("visibleTableName")
    public String getVisibleTableName() {
        return visibleTableName;
    }

    /**
     * The visible table name that was used to retrieve the information to create this DataSet
     *
     */
    @JsonProperty("visibleTableName")
    public void setVisibleTableName(String visibleTableName) {
        this.visibleTableName = visibleTableName;
    }

    /**
     * An SQL statement that can be used to access the data
     *
     */
    @JsonProperty("sourceDataSQL")
    public String getSourceDataSQL() {
        return sourceDataSQL;
    }

    /**
     * An SQL statement that can be used to access the data
     *
     */
    @JsonProperty("sourceDataSQL")
    public void setSourceDataSQL(String sourceDataSQL) {
        this.sourceDataSQL = sourceDataSQL;
    }

    /**
     * The list of column names of the data
     *
     */
    @JsonProperty("columnNames")
    public List<String> getColumnNames() {
        // Returns the held list itself, so changes by the caller alter this object and its
        // equality.
        return columnNames;
    }

    /**
     * The list of column names of the data
     *
     */
    @JsonProperty("columnNames")
    public void setColumnNames(List<String> columnNames) {
        // Stores the given reference as is, null included; later changes to that list show up
        // here.
        this.columnNames = columnNames;
    }

    @Override
    public String toString() {
        // Reflection prints every field, including the password and SQL text.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Compares all fields by reflection, list contents included through List equality.
        return EqualsBuilder.reflectionEquals(this, other);
    }

}
