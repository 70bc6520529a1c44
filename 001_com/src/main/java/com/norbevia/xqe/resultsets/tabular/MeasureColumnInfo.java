/*
 * Describes a result column that carries a measure member. The column name is taken from the
 * member's caption string when the object is built, and isMeasure always reports true. The member
 * is persisted as an extra attribute after the base column properties. On restore it is matched by
 * attribute name, and every other attribute goes to the base class.
 */
package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMember;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class MeasureColumnInfo extends ColumnInfo {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_MEMBER = "member";
    
    private IMember member;
    
    public MeasureColumnInfo() {
    	// default constructor
    }
    
    /**
     * The name is fixed from the caption at this point, so a later setMember replaces the member
     * but leaves the column name unchanged; nullsOk defaults to true through the base constructor.
     */
    public MeasureColumnInfo(IMember pMember, IDataType columnDataType) {
        super(pMember.getCaptionValue().getString(), columnDataType);
        member = pMember;
    }

    public IMember getMember() {
        return member;
    }
    
    public void setMember(IMember pMember) {
        member = pMember;
    }

    @Override
    public boolean isMeasure() {
        return true;
    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
    	super.persistAttributeProperties(ctx);
    	ctx.property(ATTRIBUTE_MEMBER, member);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
    	String attname = att.getName();
    	// Only the member attribute is handled here; every other attribute, such as name or
    	// dataType, falls through to the base handler.
    	if (attname.equals(ATTRIBUTE_MEMBER)) {
    		Object val = ctx.attributeValue(att);
    		member = (IMember)val;
    	}
    	else {
    		super.restoreAttributeProperty(ctx, att, node);
    	}

    }
}
