/*
 * Builds a value that tells whether two users' requests may share cached metadata, from two
 * inputs: connection details of the request's relational data sources and an identity chosen by
 * the model data-security policy. The constructor first runs databaseAccessSecurity, which fills a
 * set of inner DatasourceSecurityObject values, then modelObjectSecurity, which sets
 * securityContextId. Each inner object can clear the outer couldReuse flag when its connection or
 * signon is ambiguous or missing, and equals then rejects any other instance.
 * getUserGroupsAndAccount sets userAccount as a side effect, so the helpers that return that field
 * must call it first. A passport set later through setCamPassport also takes part in equals.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache;

import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnectionCommandBlock;
import com.norbevia.xqe.bibushandler.datasource.UsernamePasswordSignon;
import com.norbevia.xqe.data.model.AmbiguousConnectionException;
import com.norbevia.xqe.data.model.AmbiguousSignonException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock.CommandBlockType;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.Governors.CachePolicyDBAccess;
import com.norbevia.xqe.util.Governors.CachePolicyModelSecurity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SecurityContext {

    /**
     * Stays "" under the NONE model-security policy; otherwise holds the identity string chosen by
     * the policy. Compared in equals and hashed in hashCode.
     */
    private String securityContextId = "";
    private String userAccount = "";
    /**
     * Cleared by any DatasourceSecurityObject whose connection, signon or connection string can't
     * be pinned down; once false, equals returns false against every other instance.
     */
    private boolean couldReuse = true;
    /**
     * Stays null when the database-access policy is NONE; equals and hashCode treat null and an
     * empty set alike.
     */
    private Set<DatasourceSecurityObject> datasourceSecurityObjects;
    /**
     * Starts as "" so contexts that never get a passport compare equal on this field.
     */
    private String camPassport = "";

    private static final int NUMBER_31 = 31;

    /**
     * Builds the user security context from the data source access and the Model data security
     * 
     * @param reqEnv
     */
    public SecurityContext(RequestEnvironment reqEnv, MetadataConnection connection,
            List<IDataSource> datasources, Governors governorList) {
        // Runs first; the inner objects it creates may set couldReuse to false before the model
        // identity is chosen.
        databaseAccessSecurity(reqEnv, datasources, governorList);

        // With no governors the model policy falls back to AUTOMATIC, while database access with
        // no governors is treated as if every connection detail counts.
        Governors.CachePolicyModelSecurity cachePolicyModelSecurity =
                Governors.CachePolicyModelSecurity.AUTOMATIC;

        if (governorList != null) {
            cachePolicyModelSecurity = governorList.getCachePolicyModelSecurity();
        }

        modelObjectSecurity(reqEnv, connection, cachePolicyModelSecurity);
    }

    private void databaseAccessSecurity(RequestEnvironment reqEnv,
                                        List<IDataSource> datasources, Governors governorList) {
        // Null governors and every database-access policy other than NONE both build the set.
        if (governorList == null
                || !CachePolicyDBAccess.NONE.equals(governorList.getCachePolicyDBAccess())) {
            datasourceSecurityObjects = new HashSet<DatasourceSecurityObject>();

            for (IDataSource ds : datasources) {
                // Only relational sources take part; others add nothing to the context.
                if (ds.isRelational() == false) {
                    continue;
                }

                String cmDatasourceName = ds.getCMDataSourceName();
                // A data source name that is a macro is skipped.
                if (MacroExpander.isMacro(cmDatasourceName)) {
                    continue;
                }
                String connString = null;
                // A source whose connection can't be built is skipped rather than stopping the
                // whole context.
                try {
                    connString = ds.getDataSourceConnection().getConnectionString();
                } catch (XQERuntimeException e) {
                    // if the connection can't be built, skip this data source
                    continue;
                }

                // Keeps a source only if its connection string contains "URL=jdbc:" or its type is
                // flint or columnar.
                if (connString.contains("URL=jdbc:") ==  false
                        && DataSourceTypeEnum.isFlint(ds.getType()) == false
                        && DataSourceTypeEnum.isColumnar(ds.getType()) == false) {
                    continue;
                }

                // Duplicates collapse in the set through DatasourceSecurityObject.equals and
                // hashCode.
                datasourceSecurityObjects.add(new DatasourceSecurityObject(ds,
                        reqEnv.getRunLocale(), governorList));
            }
        }
    }

    private void modelObjectSecurity(RequestEnvironment reqEnv, MetadataConnection connection,
                                     CachePolicyModelSecurity cachePolicyModelSecurity) {

        // The chosen string becomes securityContextId; NONE and unknown values leave it as "".
        switch (cachePolicyModelSecurity) {
        case NONE:
            break;
        case USER:
            this.securityContextId = getModelSecurityContextUser(reqEnv, connection);
            break;
        case USERCLASS:
            this.securityContextId = getModelSecurityContextUserClass(reqEnv, connection);
            break;
        case AUTOMATIC:
            this.securityContextId = getAutomaticSecurityContext(reqEnv, connection);
            break;
        default:
            break;
        }
    }
    /**
     * Get the CM user account as the security context
     * 
     * @param reqEnv
     * @param connection
     * @return the user account
     */
    private String getModelSecurityContextUser(RequestEnvironment reqEnv,
                                               MetadataConnection connection) {
        // We only need the userAccount, but the call to getUserGroupsAndAccount sets this object
        //
        getUserGroupsAndAccount(reqEnv);
        // Non-null here, because getUserGroupsAndAccount throws when it finds no account.
        return userAccount;
    }

    /**
     * Joins the user's group and role identities in the order the content store returns them, each
     * followed by ";"; for example group G1 then role R1 give "G1;R1;". The account entry is not
     * part of the list.
     */
    private String getModelSecurityContextUserClass(RequestEnvironment reqEnv,
                                                    MetadataConnection connection) {
        // the context is the list of the user's groups and roles
        StringBuilder buffer = new StringBuilder();
        // A user with no group or role gets an empty list, and the context is then
        // empty.
        for (ICMSessionIdentity obj : getUserGroupsAndAccount(reqEnv)) {

            // Order matters: the same groups in another order give a different string and so a
            // different context.
            buffer.append(obj.getIdentity());
            buffer.append(";");
        }

        return buffer.toString();

    }

    /**
     * Uses the model's data-security search paths as the context when every one of them is among
     * the user's groups and roles; otherwise the user account when the model has any such paths,
     * or "" when it has none.
     */
    private String getAutomaticSecurityContext(RequestEnvironment reqEnv,
                                               MetadataConnection connection) {
        boolean found = false;
        // For each search path the user's identities are fetched again and scanned; found ends
        // true only if every path matched.
        for (String cmSearchPath : connection.getModelDataSecurityObjects(reqEnv)) {
            found = false;
            for (ICMSessionIdentity id : getUserGroupsAndAccount(reqEnv)) {
                if (id.getIdentity().equals(cmSearchPath)) {
                    found = true;
                    break;
                }
            }
            // The first unmatched path ends the outer loop, leaving found false.
            if (found == false) {
                break;
            }
        }
        // Also reached when the model has no data-security paths, since the loop never ran and
        // found kept its initial false.
        if (found == false) {

            // A non-empty list means getUserGroupsAndAccount ran at least once, so userAccount is
            // set.
            if (connection.getModelDataSecurityObjects(reqEnv).size() > 0) {

                return userAccount;
            }
            return "";
        }

        // if we got here we have a list of searchpaths all in the list of user identities
        //
        Set<String> searchPaths = new HashSet<String>();

        // The set drops repeated paths before sorting.
        for (String securityObject : connection.getModelDataSecurityObjects(reqEnv)) {
            searchPaths.add(securityObject);
        }

        String[] searchPathsArray = new String[searchPaths.size()];
        searchPaths.toArray(searchPathsArray);

        // Sorting makes the string independent of the order the model returns its paths; for
        // example paths B, A, B give "A_B_".
        Arrays.sort(searchPathsArray);

        StringBuilder strBuilder = new StringBuilder();

        for (String searchPath : searchPathsArray) {
            strBuilder.append(searchPath);
            strBuilder.append("_");
        }

        return strBuilder.toString();
    }

    @Override
    public String toString() {
        // Null maps to "" so callers never get null.
        if (securityContextId == null) {
            return "";
        }

        return securityContextId.toString();
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o instanceof SecurityContext == false) {
            return false;
        }

        // The passport check below runs only when the other context's passport is non-null.
        SecurityContext other = (SecurityContext) (o);

        // Contexts with different CAM passports are never equal.
        // The passport is "" unless it has been set.
        if (other.camPassport != null
                && other.camPassport.equals(camPassport) == false) {
            return false;
        }

        // A context holding ambiguous or missing connection details matches only itself, through
        // the identity check above.
        if (!this.couldReuse || !other.couldReuse) {
            return false;
        }

        if (other.securityContextId.equals(securityContextId) == false) {
            return false;
        }

        // A null set and an empty set are treated as equal, matching hashCode, which adds nothing
        // for either.
        if (datasourceSecurityObjects == null) {
            return other.datasourceSecurityObjects == null || other.datasourceSecurityObjects.isEmpty();
        }

        if (other.datasourceSecurityObjects == null) {
            return datasourceSecurityObjects == null || datasourceSecurityObjects.isEmpty();
        }
        return datasourceSecurityObjects.equals(other.datasourceSecurityObjects);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals, which reads securityContextId without a null check.
        if (securityContextId == null)
            return NUMBER_31;

        // Passport and couldReuse are left out of the hash; equals only adds conditions on them,
        // so equal contexts still hash alike.
        int hash = 1;
        hash = hash * NUMBER_31 + securityContextId.hashCode();
        if (datasourceSecurityObjects != null) {
            for (DatasourceSecurityObject dso : datasourceSecurityObjects) {
                hash = hash * NUMBER_31 + dso.hashCode();
            }
        }
        return hash;
    }

    /**
     * Returns the user's group and role identities and, as a side effect, stores the first account
     * identity in userAccount.
     */
    private List<ICMSessionIdentity> getUserGroupsAndAccount(RequestEnvironment requestEnv) {
        // Reset so the first "account" entry wins; later ones are skipped. The result is empty when
        // there are no groups or roles.
        userAccount = null;

        // The list comes from the content store session for this request.
        List<ICMSessionIdentity> identities;
        identities = ContentManager.getIdentitiesList(requestEnv);

        List<ICMSessionIdentity> filteredIdentities = new ArrayList<ICMSessionIdentity>();

        ICMSessionIdentity identity = null;

        for (int i = 0; i < identities.size(); i++) {
            identity = identities.get(i);

            // The account entry fills userAccount but is not added to the returned list, since its
            // type is neither group nor role.
            if (identity.getType().equals("account")) {
                if (userAccount != null) {
                    continue; // after the first occurrence, just ignore these entries
                }

                userAccount = identity.getIdentity();
            }

            // Identity types other than account, group and role are dropped.
            if (identity.getType().equals("group") || identity.getType().equals("role")) {
                if (filteredIdentities == null) {
                    filteredIdentities = new ArrayList<ICMSessionIdentity>();
                }
                filteredIdentities.add(identity);
            }
        }

        // Every request must carry an account identity; without one the method throws instead of
        // returning a partial list.
        if (userAccount == null) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Could not find user account");
        }

        return filteredIdentities;
    }

    /**
     * Non-static so that its constructor can set the enclosing context's couldReuse flag.
     */
    private class DatasourceSecurityObject {
        String datasourceType = "";
        String datasourceName = "";
        String catalog = "";
        String schema = "";
        String connectionString = "";
        IDataSourceConnectionSignon signon = null;
        DataSourceConnectionCommandBlock[] commandBlocks;

        /**
         * Copies name, type, catalog, schema and, as the database-access policy allows, connection
         * string, signon and command blocks, clearing the outer couldReuse flag whenever one of
         * these can't be settled.
         */
        DatasourceSecurityObject(IDataSource dataSource, Locale contentLocale, Governors governorList) {
            IDataSourceConnection dataSourceConnection = null;

            try {

                if (dataSource.getType() != null) {
                    datasourceType = dataSource.getType();
                }

                datasourceName = dataSource.getCMDataSourceName();

                // Missing catalog or schema properties keep the "" default so equals never
                // compares against null.
                String cat = (String) dataSource.getMetadataProperties().get("catalog");
                if (cat != null) {
                    catalog = cat;
                }

                String sch = (String) dataSource.getMetadataProperties().get("schema");
                if (sch != null) {
                    schema = sch;
                }

                // If this call throws AmbiguousConnectionException, dataSourceConnection stays
                // null and the connection string stays "".
                dataSourceConnection = dataSource.getDataSourceConnection(); // can be null when isDummy is true for a datasource

                // The connection string counts only with no governors or under DB_CONNECTION or
                // DB_CONNECTION_SIGNON.
                if (null != dataSourceConnection
                        && (null == governorList
                        || CachePolicyDBAccess.DB_CONNECTION_SIGNON.equals(governorList.getCachePolicyDBAccess())
                        || CachePolicyDBAccess.DB_CONNECTION.equals(governorList.getCachePolicyDBAccess()))) {
                    connectionString = dataSourceConnection.getConnectionString(null);
                }

            } catch (AmbiguousConnectionException e) {
                // Sets the enclosing SecurityContext's flag, not a field of this object.
                couldReuse = false;
            }

            // Signon and command blocks are read only for types other than flint and columnar.
            if (DataSourceTypeEnum.isFlint(dataSource.getType()) == false
                    && DataSourceTypeEnum.isColumnar(dataSource.getType()) == false) {
                // A source with an isDummy property may have no connection, so its missing
                // connection does not block reuse.
                if (dataSource.getMetadataProperties().get("isDummy") == null) {
                    // A missing connection on a non-dummy source leaves the signon unknown, so the
                    // context is not reusable.
                    if (dataSourceConnection == null) {
                        couldReuse = false;
                    } else if (null == governorList || CachePolicyDBAccess.DB_CONNECTION_SIGNON.equals(governorList.getCachePolicyDBAccess())) {
                        try {
                            signon = dataSourceConnection.getSignon();
                        } catch (AmbiguousSignonException e) {
                            couldReuse = false;
                        }
                    }
                }

                // The && binds tighter than ||: with no governors blocks are always built;
                // otherwise the policy must be DB_CONNECTION or DB_CONNECTION_SIGNON and the
                // command-block governor must be true.
                if (dataSourceConnection != null
                        && (null == governorList ||
                        (CachePolicyDBAccess.DB_CONNECTION_SIGNON.equals(governorList.getCachePolicyDBAccess())
                            || CachePolicyDBAccess.DB_CONNECTION.equals(governorList.getCachePolicyDBAccess()))
                                && governorList.getCachePolicyConnectionCommandBlocks())) {

                    buildCommandblocks(dataSourceConnection, contentLocale);
                }

            }

            // An empty signon stands in when none was read, so equals and hashCode can call it
            // without a null check.
            if (null == signon) {
                signon = new UsernamePasswordSignon("", null); // default to no username or password
            }

            // Under a policy that counts the connection string, an empty one means the connection
            // couldn't be captured, so the context is not reusable.
            if (connectionString.equals("") && (null == governorList
                    || CachePolicyDBAccess.DB_CONNECTION_SIGNON.equals(governorList.getCachePolicyDBAccess())
                    ||CachePolicyDBAccess.DB_CONNECTION.equals(governorList.getCachePolicyDBAccess()))) {
                couldReuse = false;
            }
        }

        /**
         * Gathers blocks for open connection, open session, close connection and close session,
         * then sorts them so commandBlocksEqual can compare by position.
         */
        private void buildCommandblocks(IDataSourceConnection dataSourceConnection,
                                        Locale contentLocale) {

            List<DataSourceConnectionCommandBlock> cmdBlocks = new ArrayList<DataSourceConnectionCommandBlock>();
            addCommandBlock(dataSourceConnection, Commands.CMD_OPEN_CONNECTION, cmdBlocks);
            addCommandBlock(dataSourceConnection, Commands.CMD_OPEN_SESSION, cmdBlocks);
            addCommandBlock(dataSourceConnection, Commands.CMD_CLOSE_CONNECTION, cmdBlocks);
            addCommandBlock(dataSourceConnection, Commands.CMD_CLOSE_SESSION, cmdBlocks);

            // An empty array results when no command has blocks; commandBlocksEqual treats it like
            // null.
            commandBlocks = new DataSourceConnectionCommandBlock[cmdBlocks.size()];

            cmdBlocks.toArray(commandBlocks);

            // sort the array for comparison
            Arrays.sort(commandBlocks, new Comparator<DataSourceConnectionCommandBlock>() {

                // Arrays.sort on objects is stable, so blocks this comparator calls equal keep
                // their gathering order.
                public int compare(DataSourceConnectionCommandBlock o1,
                                   DataSourceConnectionCommandBlock o2) {

                    // Here compareTo returns a boolean equality test, not an ordering.
                    if (o1.compareTo(o2)) {
                        return 0;
                    }

                    // Blocks of different types are ordered by the order of their type values.
                    if (o1.getType() != o2.getType()) {
                        return o1.getType().compareTo(o2.getType());
                    }

                    if (o1.getType() == CommandBlockType.SESSION_START_COMMAND
                            || o1.getType() == CommandBlockType.SESSION_END_COMMAND) {
                        return 0;
                    }
                    else if (o1.getType() == CommandBlockType.SQL_COMMAND) {
                        // Two SQL blocks of the same type are ordered by their "sql" property
                        // text.
                        String o1pwd = (String) o1.getProperty("sql");
                        String o2pwd = (String) o2.getProperty("sql");
                        return o1pwd.compareTo(o2pwd);
                    }
                    return 0; // Connection start and end command blocks are always equal

                }
            });

        }

        /**
         * Appends the connection's blocks for one command; a null list adds nothing. Each block is
         * cast to the concrete class so the sort and comparisons can use its compareTo.
         */
        private void addCommandBlock(IDataSourceConnection dataSourceConnection, Commands cmdKey,
                                     List<DataSourceConnectionCommandBlock> cmdBlocks) {

            List<IDataSourceConnectionCommandBlock> cmdBlockList
                        = dataSourceConnection.getCommandBlock(cmdKey);

            if (cmdBlockList != null) {
                for (IDataSourceConnectionCommandBlock cmdBlock : cmdBlockList) {
                   cmdBlocks.add((DataSourceConnectionCommandBlock) cmdBlock);
                }
            }
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }

            if (o instanceof DatasourceSecurityObject == false) {
                return false;
            }

            DatasourceSecurityObject other = (DatasourceSecurityObject) (o);

            // Every string field defaults to "", so these comparisons don't meet null.
            if (other.datasourceType.equals(datasourceType) == false) {
                return false;
            }

            if (other.datasourceName.equals(datasourceName) == false) {
                return false;
            }

            if (other.connectionString.equals(connectionString) == false) {
                return false;
            }

            // Signon is never null here, since the constructor fills in an empty one when none was
            // read.
            if (other.signon.equals(signon) == false) {
                return false;
            }

            if (other.schema.equals(schema) == false) {
                return false;
            }

            if (other.catalog.equals(catalog) == false) {
                return false;
            }

            // Catalog and schema are compared here but are not in hashCode; equal objects still
            // hash alike.
            return commandBlocksEqual(other);

        }

        private boolean commandBlocksEqual(DatasourceSecurityObject other) {

            // Null and zero-length block arrays count as equal, like null and empty sets in the
            // outer equals.
            if (other.commandBlocks == null) {
                return commandBlocks == null || commandBlocks.length == 0;
            }
            if (commandBlocks == null) {
                return other.commandBlocks == null || other.commandBlocks.length == 0;
            }

            // Arrays of different lengths can't match; equal lengths are compared slot by slot,
            // relying on both arrays having been sorted the same way.
            if (other.commandBlocks.length != commandBlocks.length) {
                return false;
            }

            for (int i = 0; i < commandBlocks.length; i++) {

                DataSourceConnectionCommandBlock thisCmdBlock = commandBlocks[i];
                DataSourceConnectionCommandBlock otherCmdblock = other.commandBlocks[i];

                // compareTo here is a boolean equality test; false means the blocks differ.
                if (thisCmdBlock.compareTo(otherCmdblock) == false) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes type, name, connection string, signon and command blocks; catalog and schema
            // are left out.
            int hash = 1;
            hash = hash * NUMBER_31 + datasourceType.hashCode();
            hash = hash * NUMBER_31 + datasourceName.hashCode();
            hash = hash * NUMBER_31 + connectionString.hashCode();
            hash = hash * NUMBER_31 + signon.hashCode();
            // Null and empty block arrays add nothing, in step with commandBlocksEqual.
            if (commandBlocks != null) {
                for (DataSourceConnectionCommandBlock cmdBlock : commandBlocks) {
                   hash = hash * NUMBER_31 + cmdBlock.hashCode();
                }
            }

            return hash;

        }
    }

    /**
     * Set the CAM passport; contexts with different passports are not equal
     *
     * @param passport
     */
    public void setCamPassport(String passport) {
        // Meant to be called after construction; until then the passport is "", and a null value
        // here turns off the passport check when another context compares against this one.
        this.camPassport = passport;
    }


}
