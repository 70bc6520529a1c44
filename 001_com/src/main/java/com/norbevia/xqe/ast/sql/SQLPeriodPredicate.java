/*
 * A boolean-typed function node for timeline comparisons between periods. The kind of comparison
 * is a SubType stored in the property map, and its key string serves as the function name and,
 * behind "predicates.", as the capability key. The pattern and support checks are left to the
 * superclass, which uses that key. When persisted, a SubType is written as its enum constant name;
 * on restore, it is rebuilt by matching that name for attributes in the SubType namespace.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * A period predicate expression. Describes simple timeline based operators like OVERLAPS or EQUALS.
 * 
 */
public class SQLPeriodPredicate extends SQLAbstractFunction {

	/**
	 * Types of predicates supported.
	 */
	public enum SubType {
        /**
         * Each key becomes the function name. For example, OVERLAPS gives "PeriodOverlaps" and so
         * the capability key "predicates.PeriodOverlaps".
         */
        OVERLAPS("PeriodOverlaps"), 
        EQUALS("PeriodEquals"), 
        CONTAINS("PeriodContains"), 
        PRECEDES("PeriodPrecedes"), 
        SUCCEEDS("PeriodSucceeds"), 
        IMMEDIATELY_PRECEDES("PeriodImmediatelyPrecedes"), 
        IMMEDIATELY_SUCCEEDS("PeriodImmediatelySucceeds");

		private String key;

		private SubType(String theKey) {
			key = theKey;
		}

		String key() {
			return key;
		}
	};

	// enumerated property marker.
	private static final String PROP_ENUM_SUBTYPE = "subType";
	private static final String CAPABILITY_PREFIX = "predicates.";

	/**
	 * Factory method.
	 * 
	 * @param p
	 *            -- parser
	 * @param jjtid
	 *            -- id of the node
	 * 
	 * @return -- the node.
	 */
	public static Node jjtCreate(final SQLParser p, final int jjtid) {
		return create(p, jjtid, SQLNodeTypeEnum.SQLPERIODPREDICATE);
	}

	@Override
	public void accept(final SQLQueryNodeVisitor visitor,
			final IDataSourceCapabilities targetCapabilities) {
		visitor.visit(this, targetCapabilities);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLPERIODPREDICATE;
	}

	/**
	 * The type of the predicate. (OVERLAP, EQUALS, etc).
	 * 
	 * @return the type of the predicate.
	 */
	public SubType getSubType() {
		return (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
	}

	/**
	 * Sets the type of the predicate
	 * 
	 * @param subType
	 *            -- the type of the predicate.
	 */
	public void setSubType(final SubType subType) {
		setPropertyValue(PROP_ENUM_SUBTYPE, subType);
	}

	@Override
	public String getFunctionName() {
		// If no subtype has been set, getSubType returns null and this call throws a
		// NullPointerException, as does every key-based method that relies on it.
		return getSubType().key();
	}

	@Override
	public String getPattern(final IDataSourceCapabilities targetCapabilities) {
		return super.getOverloadedPattern(targetCapabilities);
	}

	@Override
	public com.norbevia.xqe.data.types.IDataType getDataType() {
		return DataTypeFactory.getBooleanType();
	}

	@Override
	protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul) {
		// Delegates to the superclass without adding any check of its own.
		boolean result = super.isSupportedImpl(dataSource, ul);

		return result;

	}

	@Override
	public boolean isProjectable() {
		return true;
	}

	@Override
	protected String getKey() {
		return CAPABILITY_PREFIX + getFunctionName();
	}

	@Override
	protected String getCapabilityPrefix() {
		// The capability prefix and the key are the same string.
		return getKey();
	}
	
	@Override
	protected boolean isSimpleType(XQEPersistContext ctx, Object value) {
		
		if (super.isSimpleType(ctx, value)) {
			return true;
		}

		// SubType values count as simple in addition to whatever the superclass accepts.
		return (value instanceof SubType);
	}
	
	@Override
	protected void persistAttributeProperty(final XQEPersistContext ctx, final String key, final Object value)
	{
		if (value instanceof SubType)
		{
			// Writes the enum constant name, such as "EQUALS", not the key "PeriodEquals"; the
			// restore code below matches on that constant name.
			ctx.property(key, ((SubType)value).name(), "sub:");
		}
		else
			super.persistAttributeProperty(ctx, key, value);
	}
	 
	@Override
	protected void restoreAttributeProperty(final XQERestoreContext ctx, final Attribute att, final Element inputNode)
    {
        Namespace ns = att.getNamespace(); 
        // Only attributes in this exact namespace URI are read as a SubType; all others go to the
        // superclass.
        if (ns.getURI().equals("http://developer.norbevia.com/Types/SubType"))
        {
        	SubType [] vals = SubType.values();
        	// Searches the constants for one whose name equals the attribute text; if none
        	// matches, the property is left unset.
        	for (SubType val : vals)
        	{
        		if (val.name().equals(att.getValue()))
        		{
        			// The value is stored under the attribute's name, which restores the property
        			// written by persistAttributeProperty.
        			setPropertyValue(att.getName(), val);
        			break;
        		}
        	}
        }
        else
        	super.restoreAttributeProperty(ctx, att, inputNode);
    }
}
