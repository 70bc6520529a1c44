/*
 * Models a temporal (system-time) clause node whose only state is a SubType property choosing AS
 * OF, FROM or BETWEEN. The subtype feeds getKey, which the capability prefix reuses, so capability
 * lookups differ per variant. For persistence, SubType values count as simple types and are
 * written as their enum constant name with the "sub:" prefix. On restore, attributes in the
 * subtype namespace are matched back to a constant by that name, and any other attribute goes to
 * the superclass.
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

/**
 * SQLForSystemTime clause node
 */
public class SQLForSystemTime extends SQLQueryNode
{
    /**
     * Each constant carries a key suffix appended to the capability prefix, so AS_OF gives
     * "clauses.ForSystemTimeAsOf" and BETWEEN gives "clauses.ForSystemTimeBetween".
     */
    public static enum SubType {
        AS_OF("AsOf"),
        FROM("From"),
        BETWEEN("Between");

        private String key;

        private SubType(final String theKey) {
            key = theKey;
        }

        public String key() {
            return key;
        }

        /**
         * AS_OF needs an explicit SQL text because its constant name contains an underscore; FROM
         * and BETWEEN fall back to the enum's default toString, which is the constant name.
         */
        public String getSQLString() {
            if (this == AS_OF) {
                return "AS OF";
            }
            return this.toString();
        }
    };

    public static final String PROP_ENUM_SUBTYPE = "subType";

    public static Node jjtCreate(final SQLParser p, final int jjtid)
    {
        return create(p, jjtid, SQLNodeTypeEnum.SQLFORSYSTEMTIME);
    }

    @Override
    public void accept(final SQLQueryNodeVisitor visitor, final IDataSourceCapabilities capabilities)
    {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType()
    {
        return SQLNodeTypeEnum.SQLFORSYSTEMTIME;
    }

    public SubType getSubType()
    {
        return (SubType)getPropertyValue(PROP_ENUM_SUBTYPE);
    }

    public void setSubType(final SubType subType) {
        setPropertyValue(PROP_ENUM_SUBTYPE, subType);
    }

    /**
     * A subtype must be set before this is called, since its key is dereferenced directly.
     */
    @Override
    protected String getKey()
    {
        return "clauses.ForSystemTime"+ getSubType().key();
    }

    private static final String CAPABILITY_PREFIX = "clauses.ForSystemTime";

    /**
     * Returns the full key including the subtype suffix, not just the shared prefix.
     */
    protected String getCapabilityPrefix()
    {
        return getKey();
    }

    @Override
    protected boolean isSimpleType(final XQEPersistContext ctx, final Object value)
    {
        // Accepting SubType here alongside the superclass's simple types lets enum values reach
        // persistAttributeProperty below.
        return super.isSimpleType(ctx, value) || value instanceof SubType;
    }

    @Override
    protected void persistAttributeProperty(final XQEPersistContext ctx, final String key, final Object value)
    {
        if (value instanceof SubType) {
            // Stores the constant name, which restoreAttributeProperty later compares with name()
            // to rebuild the enum.
            ctx.property(key, ((SubType)value).name(), "sub:");
        }
        else {
            super.persistAttributeProperty(ctx, key, value);
        }

    }

    @Override
    protected void restoreAttributeProperty(final XQERestoreContext ctx, final Attribute att, final Element inputNode)
    {
        final Namespace ns = att.getNamespace();
        // A value in this namespace that matches no constant name leaves the property unset, with
        // no error.
        if (ns.getURI().equals("http://developer.norbevia.com/Types/SubType")) {
            for (final SubType val : SubType.values()) {
                if (val.name().equals(att.getValue())) {
                    setPropertyValue(att.getName(), val);
                    break;
                }
            }
        }
        else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }
}
