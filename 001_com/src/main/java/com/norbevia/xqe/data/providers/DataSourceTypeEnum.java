/*
 * Holds the string codes that identify data source types and the provider names they map to, and
 * sorts codes into families. getProviderName turns a code into a provider name and getProviderCode
 * turns a name back into a code. The two maps are not exact inverses, because several codes or
 * names share one target. The is... predicates compare a code against fixed constants with equals,
 * so a null code gives false, and several predicates are built from others.
 * getInterfaceTypeFromConnectionString pulls a code out of a semicolon-separated connection
 * string, and the class keeps no state.
 */
package com.norbevia.xqe.data.providers;

public final class DataSourceTypeEnum {
    /**
     * Parameter name searched for, with exact case, in JSON connection strings to pick a more
     * specific interface type.
     */
    private static final String SUBTYPE = "SUBTYPE";

    /**
     * Separator between a parameter name and its value inside one connection-string token; only
     * its first occurrence splits the token.
     */
    private static final String EQUALS = "=";

    public static final String DO = "DO";

    public static final String EB = "EB";

    public static final String MAZ = "MAZ";

    public static final String M19 = "M19";

    public static final String M17 = "M17";

    public static final String M16 = "M16";

    public static final String M14 = "M14";

    public static final String M12 = "M12";

    public static final String M8 = "M8";

    public static final String YK = "YK";

    public static final String PC = "PC";

    public static final String BW = "BW";

    public static final String OL = "OL";

    public static final String OR = "OR";

    /**
     * Codes with the "JD-" prefix are also accepted by isProviderJDBC, which tests the prefix
     * rather than this list.
     */
    public static final String JDOR = "JD-OR";

    public static final String D2 = "D2";

    public static final String JDD2 = "JD-D2";

    public static final String SS = "SS";

    public static final String JDSS = "JD-SS";

    public static final String TD = "TD";

    public static final String JDTD = "JD-TD";

    public static final String NZ = "NZ";

    public static final String JDNZ = "JD-NZ";

    public static final String HV = "HV";

    public static final String SF = "SF";

    public static final String JDSF = "JD-SF";

    public static final String OD = "OD";

    public static final String JD = "JD";

    public static final String JDBC = "JDBC";

    public static final String JAQLSQL = "JAQL-SQL";

    public static final String XI = "XI";

    public static final String RO = "RO";

    public static final String XO = "XO";

    public static final String X5 = "X5";

    public static final String X8 = "X8";

    public static final String TM = "TM"; // Non-REST TM1

    public static final String TMR = "TMR"; // REST Endpont

    public static final String ODATA = "ODATA";

    public static final String JSON = "JSON";

    public static final String COUCHDB = "COUCHDB";

    public static final String CLOUDANT = "CLOUDANT";

    public static final String DB2OLAPODP = "DB2OlapODP";

    public static final String MSAZUREASODP = "MSAzureASODP";

    public static final String MSANALYSIS2019ODP = "MSAnalysis2019ODP";

    public static final String MSANALYSIS2017ODP = "MSAnalysis2017ODP";

    public static final String MSANALYSIS2016ODP = "MSAnalysis2016ODP";

    public static final String MSANALYSIS2014ODP = "MSAnalysis2014ODP";

    public static final String MSANALYSIS2012ODP = "MSAnalysis2012ODP";

    public static final String MSANALYSIS2008ODP = "MSAnalysis2008ODP";

    public static final String MSANALYSIS2005ODP = "MSAnalysis2005ODP";

    public static final String POWERCUBEODPXQE = "PowerCubeODPXQE";

    public static final String SAPBWODP = "SAPBWODP";

    public static final String SAPBWODP2 = "SAPBWODP2";

    public static final String TM1OLAPODPXQE = "TM1OlapODPXQE"; // Non-REST TM1

    public static final String NGTM1ODP = "NGTM1ODP"; // NG TM1

    public static final String TM1REST = "TM1REST"; // REST Endpoint

    public static final String DB2CSXMLA = "DB2CSXMLA";

    public static final String ROLAPODPXQE = "ROLAPODPXQE";

    public static final String YKXMLA = "YKXMLA";

    public static final String M8XMLA = "M8XMLA";

    public static final String MS_SQL = "MS SQL";

    public static final String ORACLE = "Oracle";

    public static final String DB2 = "DB2";

    public static final String NETEZZA = "NETEZZA";

    public static final String HIVE = "HIVE";

    public static final String WSDL = "WSDL";

    public static final String SFDC = "ERP-SFDC";

    public static final String SAPR3 = "ERP-SAP";

    public static final String SIEBEL = "ERP-SIEBEL";

    public static final String ALLEGROGRAPH = "Allegrograph";

    /**
     * Holds the same string as JDBC, so either constant matches the same code.
     */
    public static final String GENERIC_JDBC = "JDBC";

    public static final String PARQUET = "PARQUET";

    public static final String FLINT = "FLINT";

    /**
     * Maps a code to a provider name through a chain of equals checks in fixed order, where the
     * first match wins. Codes not listed, null included, come back unchanged; SS, TD and NZ are
     * examples.
     */
    public static String getProviderName(String code) {

        String result;

        // DO and EB both give DB2OLAPODP, and getProviderCode maps that name back to EB only, so
        // DO does not survive a round trip.
        if (DO.equals(code)) {

            result = DB2OLAPODP;

        }

        else if (EB.equals(code)) {

            result = DB2OLAPODP;

        }

        else if (MAZ.equals(code)) {

            result = MSAZUREASODP;

        }

        else if (M19.equals(code)) {

            result = MSANALYSIS2019ODP;

        }

        else if (M17.equals(code)) {

            result = MSANALYSIS2017ODP;

        }

        else if (M16.equals(code)) {

            result = MSANALYSIS2016ODP;

        }

        else if (M14.equals(code)) {

            result = MSANALYSIS2014ODP;

        }

        else if (M12.equals(code)) {

            result = MSANALYSIS2012ODP;

        }

        else if (M8.equals(code)) {

            result = MSANALYSIS2008ODP;

        }

        else if (YK.equals(code)) {

            result = MSANALYSIS2005ODP;

        }

        else if (PC.equals(code)) {

            result = POWERCUBEODPXQE;

        }

        else if (BW.equals(code)) {

            result = SAPBWODP;

        }

        else if (XI.equals(code)) {

            result = DB2CSXMLA;

        }

        else if (RO.equals(code)) {

            result = ROLAPODPXQE;

        }

        else if (OL.equals(code)) {

            result = MS_SQL;

        }

        else if (OR.equals(code)) {

            result = ORACLE;

        }

        else if (D2.equals(code)) {

            result = DB2;

        }

        else if (HV.equals(code)) {

            // HV returns the code itself, not the HIVE name, while getProviderCode maps HIVE to
            // HV; either input ends at HV.
            result = HV;

        }

        else if (TM.equals(code)) {

            // Only this branch asks the ProviderManager singleton instead of using a constant.
            // getProviderInfo must return non-null for TM, since getProviderName is called on its
            // result.
            result = ProviderManager.getInstance().getProviderInfo(code).getProviderName();

        }

        else if (TMR.equals(code)) {

            result = TM1REST;

        }

        else if (X8.equals(code)) {

            result = M8XMLA;

        }

        else if (X5.equals(code)) {

            result = YKXMLA;

        }

        else if (XO.equals(code)) {

            // XO, ODATA and JAQLSQL map to themselves, so their name and code are the same string.
            result = XO;

        }
        else if (ODATA.equals(code)) {
            result = ODATA;
        }

        else if (JAQLSQL.equals(code)) {
            result = JAQLSQL;
        }

        else {

            result = code;

        }

        return result;
    }

    /**
     * Reverse of getProviderName: maps a provider name to a code, or to null when no branch
     * matches. providerName must not be null, because equals is called on it. For example,
     * "SAPBWODP2" passes every earlier branch and yields BW.
     */
    public static String getProviderCode(final String providerName) {

        String result = null;
        if (providerName.equals(DB2)) {
            result = D2;
        }

        else if (providerName.equals(DB2CSXMLA)) {

            result = XI;

        }

        else if (providerName.equals(DB2OLAPODP)) {

            result = EB;

        }

        else if (providerName.equals(XO)) {

            result = XO;

        }

        else if (providerName.equals(YKXMLA)) {

            result = X5;

        }

        else if (providerName.equals(M8XMLA)) {

            result = X8;

        }

        else if (providerName.equals(MSANALYSIS2005ODP)) {

            result = YK;

        }

        else if (providerName.equals(MSANALYSIS2008ODP)) {

            result = M8;

        }

        else if (providerName.equals(MSANALYSIS2012ODP)) {

            result = M12;

        }

        else if (providerName.equals(MSANALYSIS2014ODP)) {

            result = M14;

        }

        else if (providerName.equals(MSANALYSIS2016ODP)) {

            result = M16;

        }

        else if (providerName.equals(MSAZUREASODP)) {

            result = MAZ;

        }

        else if (providerName.equals(MSANALYSIS2017ODP)) {

            result = M17;

        }

        else if (providerName.equals(MSANALYSIS2019ODP)) {

            result = M19;

        }

        else if (providerName.equals(MS_SQL)) {

            result = OL;

        }

        else if (providerName.equals(ORACLE)) {

            result = OR;

        }

        else if (providerName.equals(HIVE)) {

            result = HV;

        }

        else if (providerName.equals(POWERCUBEODPXQE)) {

            result = PC;

        }

        else if (providerName.equals(SAPBWODP)) {

            // SAPBWODP and SAPBWODP2 both give BW, while getProviderName(BW) gives only SAPBWODP.
            result = BW;

        }

        else if (providerName.equals(SAPBWODP2)) {

            result = BW;

        }

        else if (providerName.equals(TM1OLAPODPXQE)) {

            // TM1OLAPODPXQE and NGTM1ODP both give TM; getProviderName(TM) relies on
            // ProviderManager to choose the name.
            result = TM;

        }

        else if (providerName.equals(NGTM1ODP)) {

            result = TM;

        }

        else if (providerName.equals(TM1REST)) {

            result = TMR;

        }

        else if (providerName.equals(SFDC)) {

            // The three ERP names are their own codes, matching what isERP tests.
            result = SFDC;

        }

        else if (providerName.equals(SAPR3)) {

            result = SAPR3;

        }

        else if (providerName.equals(SIEBEL)) {

            result = SIEBEL;

        }

        else if (providerName.equals(ODATA)) {

            result = ODATA;

        }

        else if (providerName.equals(JAQLSQL)) {

            result = JAQLSQL;

        }

        return result;
    }

    public static boolean isEssbase(String code) {
        // Accepts both DO and EB, which getProviderName maps to the same name.
        return EB.equals(code) || DO.equals(code);
    }

    public static boolean isROLAP(String code) {
        return RO.equals(code);
    }

    public static boolean isCubingServices(String code) {
        return XI.equals(code);
    }

    public static boolean isMicrosoft(String code) {
        // The isYukon set plus XO, which is also the only code isMondrian accepts.
        return isYukon(code) || XO.equals(code);
    }

    public static boolean isYukon(String code) {
        // Ten codes: YK, M8, M12, M14, M16, M17, M19, MAZ, X5 and X8. isODBOMSAS is this set
        // without X5 and X8, and isPostMSAS2005 is this set without YK and X5.
        return YK.equals(code) || M8.equals(code) || M12.equals(code) || M14.equals(code) || M16.equals(code)
                || M17.equals(code) || M19.equals(code) || MAZ.equals(code) || X5.equals(code) || X8.equals(code);
    }

    public static boolean isODBOMSAS(String code) {
        return YK.equals(code) || M8.equals(code) || M12.equals(code) || M14.equals(code) || M16.equals(code)
                || M17.equals(code) || M19.equals(code) || MAZ.equals(code);
    }

    public static boolean isPostMSAS2005(String code) {
        return M8.equals(code) || M12.equals(code) || M14.equals(code) || M16.equals(code) || M17.equals(code)
                || M19.equals(code) || MAZ.equals(code) || X8.equals(code);
    }

    public static boolean isRelational(String code) {
        // Union of twelve predicates, and it differs from isJDBC. isSalesforce and isProviderJDBC
        // are left out, so SF, JD-SF and any "JD-" code outside the listed families count as JDBC
        // but not as relational. JSON, ERP, OData, JAQL-SQL, PARQUET and FLINT codes count as
        // relational but not as JDBC.
        return isSQLServer(code) || isDB2(code) || isOracle(code) || isTeradata(code) || isNetezza(code)
                || isGenericJDBC(code) || isERP(code) || isOData(code) || isJAQLSQL(code) || isJSON(code)
                || isColumnar(code) || isFlint(code);
    }

    public static boolean isSQLServer(String code) {
        // OL also counts here; it is the code that getProviderName maps to MS_SQL.
        return SS.equals(code) || JDSS.equals(code) || OL.equals(code);
    }

    public static boolean isDB2(String code) {
        return D2.equals(code) || JDD2.equals(code);
    }

    public static boolean isOracle(String code) {
        return OR.equals(code) || JDOR.equals(code);
    }

    public static boolean isPowerCube(String code) {
        return PC.equals(code);
    }

    public static boolean isTM(String code) {
        // Covers both TM and TMR, while isTM1 and isTMR each test only one of them.
        return TM.equals(code) || TMR.equals(code);

    }

    public static boolean isTM1(String code) {
        return TM.equals(code);
    }

    public static boolean isTMR(String code) {
        return TMR.equals(code);
    }

    public static boolean isSAPBW(String code) {
        return BW.equals(code);
    }

    public static boolean isTeradata(String code) {
        return TD.equals(code) || JDTD.equals(code);
    }

    public static boolean isNetezza(String code) {
        return NZ.equals(code) || JDNZ.equals(code);
    }

    public static boolean isGenericJDBC(String code) {
        // JD on its own counts here; codes that start with "JD-" are picked up by isProviderJDBC
        // instead.
        return JDBC.equals(code) || OD.equals(code) || JD.equals(code);
    }

    public static boolean isSalesforce(final String code) {
        return SF.equals(code) || JDSF.equals(code);
    }

    public static boolean isJDBC(String code) {

        return isSQLServer(code) || // MS SQL
                isDB2(code) || // DB2
                isOracle(code) || // Oracle
                isTeradata(code) || // Teradata
                isNetezza(code) || // Netezza
                isSalesforce(code) || // Salesforce.com
                isGenericJDBC(code) || // Generic JDBC
                isProviderJDBC(code);
    }

    public static boolean isProviderJDBC(String code) {

        // Prefix test, so it accepts "JD-" codes that have no constant of their own. The null
        // check stops startsWith from failing on null; the equals-based predicates avoid that by
        // calling equals on the constant.
        return (code != null) && code.startsWith("JD-");

    }

    public static boolean isMondrian(String code) {

        return XO.equals(code);
    }

    public static boolean isOData(String code) {
        return ODATA.equals(code);
    }

    /**
     * Also true for COUCHDB and CLOUDANT, the two subtypes that
     * getInterfaceTypeFromConnectionString can return in place of JSON.
     */
    public static boolean isJSON(String code) {
        // provider will be JSON even if the subtype is CLOUDANT.
        return JSON.equals(code) || isCloudant(code) || isCouchDB(code);
    }

    public static boolean isCouchDB(String code) {
        return COUCHDB.equals(code);
    }

    public static boolean isCloudant(String code) {
        return CLOUDANT.equals(code);
    }

    public static boolean isJAQLSQL(String code) {
        return JAQLSQL.equals(code);
    }

    public static boolean isERP(String code) {
        return SFDC.equals(code) || SAPR3.equals(code) || SIEBEL.equals(code);
    }

    public static boolean isFlint(String code) {
        return FLINT.equals(code);
    }

    public static boolean isColumnar(String code) {
        return PARQUET.equals(code);
    }

    /**
     * True for JDBC, ERP and JAQL-SQL provider codes.
     */
    public static boolean isSQLProvider(String code) {
        return isJDBC(code) || isERP(code) || isJAQLSQL(code);
    }

    /**
     * Return the interfaceType found from a connectionString, taken from its third ';'-separated token. For JSON, a
     * SUBTYPE parameter of COUCHDB or CLOUDANT gives the more specific type.
     *
     * Null is returned whenever code cannot find an interfaceType.
     */
    public static String getInterfaceTypeFromConnectionString(String connectionString) {
        String result = null;

        if (connectionString != null) {
            // split drops trailing empty strings, so "a;b;" gives two tokens and null is returned;
            // empty tokens in the middle are kept.
            String[] sp = connectionString.split(";");
            if (sp.length <= 2) {
                return null;
            }

            // Third token, taken as is with no trimming. For example, "x;y;JSON;SUBTYPE=cloudant"
            // gives JSON here and then CLOUDANT below.
            result = sp[2];
            // interface for JSON couchdb, look for subtype.
            if (result.equals(JSON)) {
                // Every token is scanned, including the first three, and only the first token
                // whose name is exactly SUBTYPE is used.
                for (String s : sp) {
                    if (s.contains(EQUALS)) {
                        String paramName = s.substring(0, s.indexOf(EQUALS));
                        // Takes everything after the first '=', so "SUBTYPE=a=b" has the value
                        // "a=b". The name match is case-sensitive, while the value match below
                        // ignores case.
                        String paramValue = s.substring(paramName.length() + 1);
                        if (paramName.equals(SUBTYPE)) {
                            if (paramValue.equalsIgnoreCase(COUCHDB)) {
                                result = COUCHDB;
                            } else {
                                if (paramValue.equalsIgnoreCase(CLOUDANT)) {
                                    result = CLOUDANT;
                                }
                            }
                            // Stops at the first SUBTYPE even when its value is neither COUCHDB
                            // nor CLOUDANT, which leaves the result as JSON.
                            break;
                        }
                    }
                }
            }

        }

        return result;
    }

    public static boolean supportsJavaKerberos(String code, String connectionString) {

        // True for codes accepted by isGenericJDBC, isSQLServer, isDB2, isOracle, isTeradata or
        // isNetezza. Salesforce codes and other prefix-only JDBC codes are not included.
        return isGenericJDBC(code) || isSQLServer(code) || isDB2(code) || isOracle(code) || isTeradata(code)
                || isNetezza(code);
    }

    public static boolean isOIDCSupported(String code) {
        // A narrower set than supportsJavaKerberos: only codes accepted by isGenericJDBC, isDB2 or
        // isTeradata.
        return isGenericJDBC(code) || isDB2(code) || isTeradata(code);
    }

}
