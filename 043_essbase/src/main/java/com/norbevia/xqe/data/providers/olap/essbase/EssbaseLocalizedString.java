package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;

import java.util.Locale;
import java.util.Map;

/**
 * This class takes care of localizing string for Essbase data provider, for objects
 * that are returned as a result of Cellset (metadata expressions and members) and
 * need translation 
 * 
 */
public class EssbaseLocalizedString {
    
    private final Locale runLocale;
    private final String runLocaleStr;
    private final String runLanguage;
    
    EssbaseLocalizedString(final Locale theRunLocale){
        runLocale = theRunLocale;
        runLocaleStr = LocaleConverter.toString(theRunLocale);
        runLanguage = LocaleConverter.getLanguage(theRunLocale);
    }

    /**
     * 
     * @param connection
     * @param memberName
     * @param dimensionName
     * @param essMember (can be null)
     * @param aliasTableNames
     * @param cachedAliasNames
     * @return captions of the member for the run locale and the other alias table locales
     */
    public LocalizedString getLocalizedCaptions(EssbaseConnection connection,
            String memberName, String dimensionName, IEssMember essMember,
            Map<String, String> aliasTableNames, Map<String, String> cachedAliasNames)
    {
        EssbaseWrappers essbaseAPI = connection.getEssAPI();
        IEssMemberSelection memberSelection = null;

        // Without alias tables, only the run locale is filled, using the plain member name.
        if (aliasTableNames == null) {
            // no alias tables: the member name is the caption
            return new LocalizedString(runLocaleStr, memberName);
        }

        // check presence of all needed aliases at cache
        boolean allAliasesExist = false;
        String aliasTableNameRunLocale = null;
        aliasTableNameRunLocale = aliasTableNames.get(runLanguage);
        // The cache is used only when the run-locale alias table is known and every alias table
        // named in the map is already cached. A single missing entry sends the code to the server
        // path.
        if (aliasTableNameRunLocale != null && cachedAliasNames.containsKey(aliasTableNameRunLocale))
            allAliasesExist = true;

        // Breaking out of the labelled block leaves the loop as soon as one table is missing from
        // the cache.
        uncachedSearch: if (allAliasesExist) {
            for (String name : aliasTableNames.values()) {
                if (!cachedAliasNames.containsKey(name)) {
                    allAliasesExist = false;
                    break uncachedSearch;
                }
            }
        }

        String aliasTableName = null;
        String captionName = null;
        if (allAliasesExist) { // only read from cache
            captionName = cachedAliasNames.get(aliasTableNameRunLocale);
            LocalizedString localizedCaption = new LocalizedString(runLocaleStr, captionName);
            for (Map.Entry<String, String> entry : aliasTableNames.entrySet()) {
                String locale = entry.getKey();
                // The run language is already the primary entry of the LocalizedString, so it is
                // skipped here.
                if (locale.equals(runLanguage))
                    continue;
                aliasTableName = entry.getValue();
                captionName = cachedAliasNames.get(aliasTableName);
                localizedCaption.put(locale, captionName);
            }
            return localizedCaption;
        }
        else { // get Essbase member and read aliases
            try {
            IEssMember essMbr = essMember;
            // Without a member supplied, it is looked up by name in the dimension. An empty result
            // throws ERR_INVALID_MEMBER_NAME.
            if (null == essMbr) {
                memberSelection = connection.openMbrSel();
                // 11: member selection query type used to find the member by name
                essbaseAPI.executeQuery(memberSelection, memberName, 
                        11, dimensionName, memberName, "");
                IEssIterator essMembers = essbaseAPI.getMembers(memberSelection);
                if (essbaseAPI.getCount(essMembers) < 1)
                    throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_INVALID_MEMBER_NAME, memberName);
                essMbr = (IEssMember) essbaseAPI.getAt(essMembers, 0);
            }
            captionName = getLocalizedCaption(connection, essMbr, aliasTableNameRunLocale);
            // The containsKey check tests the caption, not the alias table name, so it is not a
            // check on the key being written.
            if (null != aliasTableNameRunLocale && !cachedAliasNames.containsKey(captionName))
                cachedAliasNames.put(aliasTableNameRunLocale, captionName);
            LocalizedString localizedCaption = new LocalizedString(runLocaleStr, captionName);
            for (Map.Entry<String, String> entry : aliasTableNames.entrySet()) {
                String locale = entry.getKey();
                if (locale.equals(runLanguage))
                    continue;
                aliasTableName = entry.getValue();
                captionName = getLocalizedCaption(connection, essMbr, aliasTableName);
                localizedCaption.put(locale, captionName);
                if (null != aliasTableName)
                    cachedAliasNames.put(aliasTableName, captionName);
            }
            return localizedCaption;
            } finally {
            // The selection is released on every exit, including a throw.
            if (null != memberSelection) {
                connection.releaseMbrSel(memberSelection);
            }
            }
        }
    }

    private String getLocalizedCaption(EssbaseConnection connection, IEssMember essMember, String aliasTableName) {
        EssbaseWrappers essbaseAPI = connection.getEssAPI();
        String captionName = null;
        if (aliasTableName != null) {
            captionName = essbaseAPI.getAlias(essMember, aliasTableName);
            if (captionName != null) {
                return captionName;
            }
        }
        // Falls back to the member name when no alias table is given or the alias is absent.
        return essbaseAPI.getMemberName(essMember);
    }

    /**
     * 
     * @return run locale object
     */
    public Locale getRunLocale() {
        return runLocale;
    }

    /**
     * 
     * @return run locale as a String
     */
    public String getRunLocaleStr() {
        return runLocaleStr;
    }

    /**
     * 
     * @return run locale language
     */
    public String getRunLocaleLanguage() {
        return runLanguage;
    }
}
