/*
 * Runs an MDX query, supplied by a subclass through generateMDX, and turns the rows of axis 0 of
 * the result into TM1Member objects. Callers must first call setSearchContext with a hierarchy,
 * level or member. The alias table and dimension properties are optional, and the properties are
 * passed to each member's populate. execute finds the hierarchy from the context, runs the query
 * on the session connection, and matches each row's level number to a level of that hierarchy. The
 * rowset and cellset are disposed of whether or not reading succeeds.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.data.TM1MDXQuery;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1RowsetView;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1AliasTable;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1RowsetAccessor;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.Rowset;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for retrieving member information via MDX queries.
 *
 */
@SuppressWarnings("nls")
public abstract class TM1MemberMDXQuery {
    protected final TM1MetadataSession mSession;
    /**
     * Null until setSearchContext is called, and execute refuses to run without it.
     */
    protected TM1Metadata mSearchContext = null;
    protected TM1AliasTable mAliasTable = null;
    /**
     * May stay null, in which case populate collects no dynamic fields.
     */
    protected String[] mDimProps;

    public TM1MemberMDXQuery(TM1MetadataSession session) {
        mSession = session;
    }

    public void setSearchContext(TM1Metadata searchContext) {
        // Only hierarchy, level and member contexts are accepted, which are the cases execute can
        // resolve to a hierarchy.
        switch (searchContext.getType()) {
            case HIERARCHY:
            case LEVEL:
            case MEMBER:
                mSearchContext = searchContext;
                break;
            default:
                throw new IllegalArgumentException("Unsupported context type:" + searchContext.getType().toString());
        }
    }

    public void setAliasTable(TM1AliasTable aliasTable) {
        mAliasTable = aliasTable;
    }

    public void setDimensionProperties(String[] props) {
        mDimProps = props;
    }

    /**
     * Looks up the alias attribute by dimension name and the language of the session locale;
     * returns null when no alias table is set.
     */
    public String getAliasName(TM1Dimension dimension) {
        if (null != mAliasTable) {
            return mAliasTable.getAttributeName(dimension.getName(), mSession.getLocale().getLanguage());
        }
        return null;
    }

    /**
     * Returns null when no alias applies, and otherwise the alias name qualified by the dimension
     * through createMDDSPUN.
     */
    public String getQualifiedAliasName(TM1Dimension dimension) {
        final String aliasName = getAliasName(dimension);

        if (null != aliasName) {
            return TM1Utils.createMDDSPUN(dimension, aliasName);
        }
        return null;
    }

    /**
     * Generate the MDX query string
     * @return the MDX query string
     */
    protected abstract String generateMDX();

    /**
     * Executes the MDX and returns the result.
     *
     * @return element's list
     * @throws TM1Exception
     */
    public List<TM1Member> execute() throws TM1Exception {
        if (null == mSearchContext) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Member search context was not specified.");
        }

        // The MDX is generated before the context is resolved, so subclasses can read
        // mSearchContext while building the query.
        String mdxString = generateMDX();

        TM1Hierarchy hierarchy;
        // Levels and members are followed up through their parents to reach the hierarchy whose
        // levels are matched below.
        switch (mSearchContext.getType()) {
            case HIERARCHY:
                hierarchy = (TM1Hierarchy) mSearchContext;
                break;
            case LEVEL:
                hierarchy = ((TM1Level) mSearchContext).getHierarchy();
                break;
            case MEMBER:
                hierarchy = ((TM1Member) mSearchContext).getLevel().getHierarchy();
                break;
            default:
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
        }

        TM1MDXQuery query = new TM1MDXQuery(mSession.getConnection(), mSession.getExecutionEnvironment());
        Cellset cellset = query.execute(mdxString, false);

        try {
            // Members are read from axis 0 only.
            Rowset rs = cellset.getAxisRowset(0);

            try {
                TM1RowsetAccessor<TM1Member.TM1MemberFields> rsa = TM1RowsetAccessor.create(rs, TM1Member.TM1MemberFields.class);

                // Columns are read through a view qualified by the dimension name, and the view's
                // row count, cast from long to int, sets the starting size of the result list.
                final ITM1RowsetView<TM1Member.TM1MemberFields> view = rsa.createQualifiedView(hierarchy.getDimension().getName());
                final List<TM1Member> result = new ArrayList<TM1Member>((int) view.getRowCount());

                while (view.next()) {
                    int levelNum = (int) view.getIntegerField(TM1Member.TM1MemberFields.LEVEL_NUMBER);
                    // A row whose level number has no matching level in the hierarchy ends the
                    // whole query with TM1ODPException.
                    TM1Level level = hierarchy.findLevel(levelNum);
                    if (null == level) {
                        throw new TM1ODPException(TM1MessageKeys.MET_LEVEL_NUMBER_NOT_FOUND, Integer.toString(levelNum), hierarchy.getUniqueName());
                    }
                    TM1Member member = new TM1Member(level);
                    member.populate(view, mDimProps);
                    result.add(member);
                }

                return result;

            } finally {
                // The nested finally blocks dispose of the rowset before the cellset it came from,
                // including when population throws.
                rs.dispose();
            }
        } finally {
            cellset.dispose();
        }
    }
}
