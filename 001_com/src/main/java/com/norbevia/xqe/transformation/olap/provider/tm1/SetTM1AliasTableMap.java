/*
 * Stores on an MDXQuery an alias table: the cube's alias entries whose key matches the run
 * locale's language. passesNodeCondition rejects queries that already have an alias table or whose
 * cube has no alias. apply then repeats the alias lookup and calls the public static
 * generateAliasTable. That method takes the language from the connection element's runLocale child
 * when present, and otherwise from the request environment's run locale.
 */
package com.norbevia.xqe.transformation.olap.provider.tm1;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Map all synonyms in this query to the execution language within a set by
 * creating a map of tokens to use throughout the XQE engine on later passes.
 */
public class SetTM1AliasTableMap extends TM1Transformation {

    public SetTM1AliasTableMap() {
        mName = "Set TM1 alias table map";
        mPassNumbers = new int[] {46};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_QUERY};
    }

    @Override
    public void apply(IXQEQueryNode input, PlanningEnvironment p) {
        MDXQuery query = (MDXQuery)input;
        MDXFromCube from = query.getMDXFrom();
        IAlias sets_info = (IAlias)from.getAlias();
        if (sets_info != null)
        {
            query.setAliasTable(generateAliasTable(p, sets_info));
        }
    }

    /**
     * Returns a new list holding every matching entry in source order. Duplicate keys are all
     * kept, and the list is empty when no key matches.
     */
    public static List<IAliasEntry> generateAliasTable(PlanningEnvironment p, IAlias sets_info)
    {
        List<IAliasEntry> sets_entries = sets_info.getAliasEntries();
        Iterator<IAliasEntry> sets_it = sets_entries.iterator();

        String runLocaleString = null;
        String runLocaleLanguage = null;
        Element connectionElement = p.getExecutionEnvironment().getConnectionElement();
        if (connectionElement != null) {
            Element runLocaleElement = null;
            runLocaleElement = connectionElement.element("runLocale");
            if (runLocaleElement != null) {
                runLocaleString = runLocaleElement.attributeValue("value");
                // The language is the text before the first hyphen, so "en-us" gives "en", while
                // "fr" has no hyphen and stays "fr".
                int i = runLocaleString.indexOf('-');
                if (i >= 0)
                    runLocaleLanguage = runLocaleString.substring(0, i);
                else
                    runLocaleLanguage = runLocaleString;
            }
        }
        // This covers both a missing connection element and a connection element without a
        // runLocale child, since runLocaleString stays null in either case.
        if (runLocaleString == null) {
            // without a runLocale element use the default norbevia locale
            runLocaleLanguage = LocaleConverter.getLanguage(p.getRequestEnvironment().getRunLocale());
        }
        List<IAliasEntry> aliasTableEntries = new ArrayList<IAliasEntry>();
        IAliasEntry ae = null;
        // Build map lang token <---> value
        while (sets_it.hasNext())
        {
            ae = sets_it.next();
            // TODO: match to language and set. Assume only one set per locale for now...
            if (ae.getKey().equalsIgnoreCase(runLocaleLanguage)) {
                aliasTableEntries.add(ae);
           }
        }
        return aliasTableEntries;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode input, PlanningEnvironment p) {
        XQETrace trace = p.getTrace();
        if (!super.passesNodeCondition(input, p)) {
            return false;
        }

        MDXQuery query = (MDXQuery)input;

        // Once apply has set a table, this check stops the transformation from running again on
        // the same query.
        if (query.getAliasTable() != null) {
            traceNodeCondition(false, "Alias table map is already set.", trace);
            return false;
        }

        MDXFromCube from = query.getMDXFrom();
        IAlias sets_info = (IAlias)from.getAlias();

        // Only run on queries that actually have alias table
        if (sets_info == null) {
            traceNodeCondition(false, "Cube does not have alias table.", trace);
            return false;
        }

        traceNodeCondition(true, "Alias table map of TM1 query needs to be set.", trace);
        return true;
    }
}
