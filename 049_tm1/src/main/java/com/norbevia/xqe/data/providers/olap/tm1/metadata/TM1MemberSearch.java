/*
 * Builds the MDX statement for a member search. generateMDX first picks a member set from the
 * search context's type: the tree around a member, a level's members, or the members of a
 * hierarchy or of one of its levels. It wraps that set in a Filter when search criteria are set.
 * It then asks for fixed member properties, the alias and any dimension properties on axis 0, with
 * an empty axis 1, against the dimension's cube. The setters must be called before generateMDX,
 * because it reads the fields when it runs. Left unset, the operators default to Self, with no
 * filter and no level narrowing.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.ibm.norbevia.tm1.TreeOperator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Searches the members of a hierarchy, a level or the tree around a member for those whose
 * property matches the search criteria (contains, starts with, ends with, equals, not equal).
 *
 * A member context takes the tree operators (self, children, descendants, parent, siblings,
 * ancestors); a hierarchy context may be narrowed to one level number.
 */
@SuppressWarnings("nls")
public class TM1MemberSearch extends TM1MemberMDXQuery {
    /**
     * The search always starts at position 1. The placeholders take the hierarchy's unique name,
     * the property, the escaped value and the case flag. Instr gives the 1-based position of the
     * first match, or 0 when there is none.
     */
    private static final String INSTR_TEMPLATE = "Instr(1, %s.CurrentMember.Properties('%s'), '%s', %d)";
    private static final String LEN_TEMPLATE = "LEN(%s.CurrentMember.Properties('%s'))";

    private Integer mLevelNumber = null;
    private MASearchCriteria mSearchCriteria = null;
    /**
     * Defaults to Self, so a member context with no operators set yields just that member.
     */
    private EnumSet<TreeOperator> mTreeOps = EnumSet.of(TreeOperator.Self);

    public TM1MemberSearch(TM1MetadataSession session) {
        super(session);
    }

    /**
     * Narrows a hierarchy context to one level; null means every level.
     */
    public void setLevelNumber(Integer levelNumber) {
        mLevelNumber = levelNumber;
    }

    /**
     * The search criteria; null returns every member of the context.
     */
    public void setSearchCriteria(MASearchCriteria searchCriteria) {
        mSearchCriteria = searchCriteria;
    }

    public void setTreeOps(EnumSet<TreeOperator> treeOps) {
        mTreeOps = treeOps;
    }

    @Override
    protected String generateMDX() {
        final TM1Hierarchy hierarchy;
        final String set;
        // Each case sets both hierarchy and set. Any other context type throws before any query
        // text is built.
        switch (mSearchContext.getType()) {
            case MEMBER: {
                TM1Member member = (TM1Member) mSearchContext;
                hierarchy = member.getLevel().getHierarchy();
                set = buildTreeSet(member.getProviderUniqueName());
                break;
            }
            case LEVEL: {
                TM1Level level = (TM1Level) mSearchContext;
                hierarchy = level.getHierarchy();
                set = "{ " + level.getProviderUniqueName() + ".Members }";
                break;
            }
            case HIERARCHY: {
                hierarchy = (TM1Hierarchy) mSearchContext;
                // A level number that the hierarchy cannot find throws, rather than widening the
                // search to every level.
                if (null != mLevelNumber) {
                    TM1Level level = hierarchy.findLevel(mLevelNumber.intValue());
                    if (null == level) {
                        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                "Level " + mLevelNumber + " not found in " + hierarchy.getUniqueName());
                    }
                    set = "{ " + level.getProviderUniqueName() + ".Members }";
                } else {
                    set = "{ " + hierarchy.getProviderUniqueName() + ".Members }";
                }
                break;
            }
            default:
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
        }

        TM1Dimension dimension = hierarchy.getDimension();
        StringBuilder mdxBuffer = new StringBuilder("SELECT ");
        // Without criteria the set is selected as it is. With criteria a level set becomes, for
        // example, { Filter({ [lvl].Members }, ( ... ) ) }.
        if (null == mSearchCriteria) {
            mdxBuffer.append(set);
        } else {
            mdxBuffer.append("{ Filter(").append(set).append(", ")
                     .append(buildFilterCondition(hierarchy, dimension)).append(") }");
        }
        mdxBuffer.append(" PROPERTIES MEMBER_NAME, MEMBER_ORDINAL, CHILDREN_CARDINALITY, PARENT_UNIQUE_NAME, LEVEL_NUMBER");
        // The alias property is added only when getQualifiedAliasName yields one for the
        // dimension. Each entry of mDimProps then follows as an MDDS property unique name.
        String qualifiedAliasName = getQualifiedAliasName(dimension);
        if (qualifiedAliasName != null) {
            mdxBuffer.append(", ").append(qualifiedAliasName);
        }
        if (null != mDimProps) {
            for (String property : mDimProps) {
                mdxBuffer.append(", ").append(TM1Utils.createMDDSPUN(dimension, property));
            }
        }
        // As in the depth query, the empty second axis returns member metadata without cells.
        mdxBuffer.append(" ON AXIS(0), {} ON AXIS(1) FROM [");
        mdxBuffer.append(dimension.getCube().getName());
        mdxBuffer.append(']');
        return mdxBuffer.toString();
    }

    /**
     * The union of the sets the tree operators name around the member; Self alone when none is
     * given.
     */
    private String buildTreeSet(String mun) {
        List<String> parts = new ArrayList<String>();
        // A null or empty operator set falls back to Self, so the result is never an empty union.
        // EnumSet iterates in the enum's declaration order, not in the order the caller added the
        // operators.
        EnumSet<TreeOperator> ops = (null == mTreeOps || mTreeOps.isEmpty()) ? EnumSet.of(TreeOperator.Self) : mTreeOps;
        for (TreeOperator op : ops) {
            switch (op) {
                case Self:
                    parts.add("{ " + mun + " }");
                    break;
                case Children:
                    parts.add("{ " + mun + ".Children }");
                    break;
                case Descendants:
                    // AFTER leaves out the member itself.
                    parts.add("Descendants(" + mun + ", " + mun + ".Level, AFTER)");
                    break;
                case Parent:
                    parts.add("{ " + mun + ".Parent }");
                    break;
                case Siblings:
                    // Except drops the member itself, so Siblings and Ancestors give only the
                    // other members. Self must be asked for to include the member too.
                    parts.add("Except(" + mun + ".Siblings, { " + mun + " })");
                    break;
                case Ancestors:
                    parts.add("Except(Ascendants(" + mun + "), { " + mun + " })");
                    break;
                default:
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "Unsupported TreeOperator: " + op);
            }
        }
        // A single part is returned bare. Several parts are joined: for example, Self and Children
        // give { { m }, { m.Children } }.
        if (parts.size() == 1) {
            return parts.get(0);
        }
        StringBuilder union = new StringBuilder("{ ");
        for (int i = 0; i < parts.size(); ++i) {
            union.append(i > 0 ? ", " : "").append(parts.get(i));
        }
        return union.append(" }").toString();
    }

    /**
     * The property the criteria name: the attribute's name when the unique name resolves to an
     * attribute of the cube, otherwise the plain property name (MEMBER_NAME, MEMBER_CAPTION, ...).
     */
    private String searchedPropertyName(TM1Dimension dimension) {
        // A null unique name, or one that finds no attribute of the cube, falls back to the plain
        // property name.
        String pun = mSearchCriteria.getPropertyUniqueName();
        if (null != pun) {
            TM1Attribute attribute = TM1Utils.findAttribute(dimension.getCube(), pun);
            if (null != attribute) {
                return attribute.getName();
            }
        }
        return mSearchCriteria.getPropertyName();
    }

    private String buildFilterCondition(TM1Hierarchy hierarchy, TM1Dimension dimension) {
        String hun = hierarchy.getProviderUniqueName();
        String property = escape(searchedPropertyName(dimension));
        // Instr's fourth argument is 1 when case is ignored.
        int caseFlag = mSearchCriteria.getCaseInsensitive() ? 1 : 0;
        // Any operator other than AND joins the values with or.
        String connector = MABlockConstraint.Operation.AND == mSearchCriteria.getOperator() ? " and " : " or ";

        StringBuilder sb = new StringBuilder();
        List<String> values = mSearchCriteria.getSearchValues();
        // Each search value becomes one parenthesised test, joined to the others by the connector.
        // An empty value list yields an empty string.
        for (int i = 0; i < values.size(); ++i) {
            if (i > 0) {
                sb.append(connector);
            }
            String value = escape(values.get(i));
            String length = String.format(LEN_TEMPLATE, hun, property);
            String instr = String.format(INSTR_TEMPLATE, hun, property, value, caseFlag);
            // The length test is false whenever the property is shorter than the value. For
            // ENDS_WITH it also keeps the start position at 1 or more.
            String fits = "(" + length + " >= LEN('" + value + "'))";
            sb.append("( ");
            switch (mSearchCriteria.getSearchCondition()) {
                case CONTAINS:
                    // Instr gives 0 when the value is absent, so >= 1 means the value occurs
                    // anywhere. STARTS_WITH below requires it at position 1.
                    sb.append(fits).append(" and ").append(instr).append(" >= 1");
                    break;
                case STARTS_WITH:
                    sb.append(fits).append(" and ").append(instr).append(" = 1");
                    break;
                case ENDS_WITH:
                    // tail is the last position where the value can still fit, so a search from
                    // there matches only at the end. Property Widget (length 6) and value get
                    // (length 3) give tail 4, and Instr from 4 returns 4.
                    String tail = "(" + length + " - LEN('" + value + "') + 1)";
                    sb.append(fits).append(" and ")
                      .append(String.format("Instr(%s, %s.CurrentMember.Properties('%s'), '%s', %d)", tail, hun, property, value, caseFlag))
                      .append(" = ").append(tail);
                    break;
                case EQUALS:
                    // Equal lengths plus a match at position 1 mean the whole property equals the
                    // value, under the chosen case flag. NOTEQUAL negates the same test.
                    sb.append(length).append(" = LEN('").append(value).append("') and ").append(instr).append(" = 1");
                    break;
                case NOTEQUAL:
                    sb.append("not (").append(length).append(" = LEN('").append(value).append("') and ")
                      .append(instr).append(" = 1)");
                    break;
                default:
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "Unsupported search condition: " + mSearchCriteria.getSearchCondition());
            }
            sb.append(" )");
        }
        return sb.toString();
    }

    /**
     * Doubles single quotes so that the value can stand inside an MDX string literal.
     */
    private static String escape(String value) {
        // For example, O'Neil becomes O''Neil, and a null value stays null.
        return null == value ? null : value.replace("'", "''");
    }
}
