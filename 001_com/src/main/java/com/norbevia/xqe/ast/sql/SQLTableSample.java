/*
 * Represents a TABLESAMPLE clause whose sampling method, System or Bernoulli, is held as a
 * sub-type property. The method's key is appended to a clause capability prefix to look up the
 * data source's SQL pattern. A separate capability says whether the sample clause is written
 * before the table alias. The sub-type is persisted and restored by its enum constant name.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class SQLTableSample extends SQLDataFlowNode {
    public static final String PROP_ENUM_SUBTYPE = "subType";

    public static enum SubType {
        SYSTEM("System"), BERNOULLI("Bernoulli");

        private String key;

        private SubType(String theKey) {
            this.key = theKey;
        }

        public String key() {
            return this.key;
        }
    };

    /**
     * Prefix and key are joined with no separator; for example, BERNOULLI gives the capability key
     * clauses.TableSampleBernoulli.
     */
    private static final String CAPABILITY_PREFIX = "clauses.TableSample";
    private static final String IS_TABLESAMPLE_BEFORE_ALIAS = "clauses.TableSampleBeforeAlias";

    public static Node jjtCreate(SQLParser p, int jjtid) {
        return create(p, jjtid, SQLNodeTypeEnum.SQLTABLESAMPLE);
    }

    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities dsCaps) {
        visitor.visit(this, dsCaps);
    }

    @Override
    public int getType() {
        return SQLNodeTypeEnum.SQLTABLESAMPLE;
    }

    public SubType getSubType() {
        return (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
    }

    public void setSubType(SubType subType) {
        setPropertyValue(PROP_ENUM_SUBTYPE, subType);
    }

    @Override
    protected String getKey() {
        return CAPABILITY_PREFIX + getSubType().key();
    }

    /**
     * Static, so a method can be checked before any node is built. A missing pattern and an empty
     * pattern both mean unsupported and both return null, so callers need only a null test.
     */
    public static String getPattern(IDataSourceCapabilities capabilities, SubType subType) {
        String key = CAPABILITY_PREFIX + subType.key();
        String pattern = capabilities.getStringValue(key, null);
        if (pattern == null || pattern.length() == 0) {
            return null; // The feature is not supported
        }
        return pattern;
    }

    /**
     * A source that does not declare this capability answers false.
     */
    public static boolean isTableSampleBeforeAlias(IDataSourceCapabilities capabilities) {
        return capabilities.getBooleanValue(IS_TABLESAMPLE_BEFORE_ALIAS, false);
    }

    // Persist/Restore
    @Override
    protected boolean isSimpleType(XQEPersistContext ctx, Object value) {
        return super.isSimpleType(ctx, value) || value instanceof SubType;
    }

    /**
     * Writes the sub-type by constant name (SYSTEM or BERNOULLI), not by its key. The restore
     * method below matches on that name.
     */
    @Override
    protected void persistAttributeProperty(XQEPersistContext ctx, String key, Object value) {
        if (value instanceof SubType) {
            ctx.property(key, ((SubType) value).name(), "sub:");
        } else {
            super.persistAttributeProperty(ctx, key, value);
        }
    }

    /**
     * Only attributes in the SubType types namespace are matched by constant name, and they are
     * stored under the attribute's name. An unknown name leaves the property unset.
     */
    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        Namespace ns = att.getNamespace();
        if (ns.getURI().equals("http://developer.norbevia.com/Types/SubType")) {
            for (SubType val : SubType.values())
                if (val.name().equals(att.getValue())) {
                    setPropertyValue(att.getName(), val);
                    return;

                }

        } else
            super.restoreAttributeProperty(ctx, att, inputNode);
    }

}
