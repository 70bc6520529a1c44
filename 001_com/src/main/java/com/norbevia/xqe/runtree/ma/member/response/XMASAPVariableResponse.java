package com.norbevia.xqe.runtree.ma.member.response;

import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.IVirtualDimension;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.Iterator;
import java.util.Set;

import org.dom4j.Element;

/**
 * This class is responsible for returning a member element
 * for the SAP variable query.
 */
public class XMASAPVariableResponse extends XMAGenerateMemberResponse
{
    private static final long serialVersionUID = 1L;

    public static final String PROP_IS_SAP_VARIABLE = "sapVariable";
    public static final String PROP_SAP_VARIABLE_NAME = "variableName";
    public static final String PROP_SAVED_HIERARCHY_MUN = "hierMUN";
    public static final String PROP_IS_SAP_HIERARCHY_VARIABLE = "sapHierarchyVariable";
    
    /**
     * Cached tri-state: null means not yet looked up; the result is computed once per node.
     */
    private Boolean showKeyAndCaption = null;
    
    /**
     * Builds a hierarchy element for hierarchy variables; otherwise makes
     * the default conversion of the member to response xml, then adds the
     * BusinessKey to the Caption if needed.
     */
    @Override
    protected Element toMAResponse( Element parentElement, IMember member)
    {
        
        Element memberElement = null;
        
        // These property values are unboxed directly, so each flag property must be set; a missing
        // one throws a NullPointerException.
        if ((Boolean)this.getPropertyValue(PROP_IS_SAP_HIERARCHY_VARIABLE)) {
            String savedHierMun = (String)this.getPropertyValue(PROP_SAVED_HIERARCHY_MUN);
            memberElement = toHierarchyVariableResponse(parentElement, member, savedHierMun);
        }
        else {
            memberElement = super.toMAResponse(parentElement, member);
            
            // The caption becomes "caption (key)", for example "Berlin (1000)", with the key taken
            // from the member unique name, only when a caption was emitted and the variable asks
            // for key and caption.
            if( memberElement.attributeValue( MARequestedPropertiesEnum.CAPTION.getPropertyName() ) != null &&
                    shouldShowKeyAndCaption() ) 
            {
                String key = UniqueNameGenerator.getSAPBusinessKeyFromMUN( member.getUniqueName() );
                StringBuilder builder = new StringBuilder( member.getCaption() );
                builder.append( " (" );
                builder.append( key );
                builder.append( ")" );
                memberElement.addAttribute( MARequestedPropertiesEnum.CAPTION.getPropertyName(), builder.toString() );
            }
            
            // Set up a V5 MUN since the child dimensions may not have the
            // same name as that of the parent dimension.
            if( (Boolean)this.getPropertyValue(PROP_IS_SAP_VARIABLE) &&
                memberElement.attributeValue( MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME.getPropertyName() ) != null ) {
                String mun = null;
                IDimension dimension = member.getDimension();
                // Members of virtual dimensions keep their own unique name; others are rebuilt
                // from the level when known, else from the hierarchy.
                if (dimension != null && dimension instanceof IVirtualDimension) {
                    mun = member.getUniqueName();          
                }
                else if ( member.getLevel() != null ) {
                    mun = UniqueNameGenerator.createMemberV5UniqueName( member.getLevel(), member.getUniqueName() );
                } 
                else {
                    mun = UniqueNameGenerator.createMemberV5UniqueName( member.getHierarchy(), member.getUniqueName() );
                }
                
                if ( mun != null ) {
                    memberElement.addAttribute( MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME.getPropertyName(), mun );
                }
            }
        }
        
        
        return memberElement;
    }
    

    /**
     * Gets the variable name property and sees if
     * the business key should be displayed in the caption.
     */
    private boolean shouldShowKeyAndCaption() {
        if( showKeyAndCaption == null ) {
            // The cache is set to false before the early returns, so a missing name or cube is
            // remembered as false.
            showKeyAndCaption = false;
            String variableName = (String) this.getPropertyValue( PROP_SAP_VARIABLE_NAME);
            
            if ( variableName == null || variableName.length() == 0 ) {
                return false;
            }
            // since the variable unique might be prefixed, 
            // cut off everthing to the left of the last '.'
            int index = variableName.lastIndexOf(".");
            if (index > -1) {
                variableName = variableName.substring(index+1);
            }
            ICube theCube = this.getCube();
            if ( theCube == null ) {
                return false;
            }
            // The first variable with a matching unique name decides; if none matches the value
            // stays false.
            Iterator iterator = theCube.getVariables().iterator();
            while (iterator.hasNext()) {
                IVariable variable = (IVariable) iterator.next();
                if ( variable.getUniqueName().equals(variableName) ) {
                    showKeyAndCaption = variable.showKeyAndCaption();
                    break;
                }
            }
        }
        return showKeyAndCaption;
    }

    /**
     * Over-rides the default mun for this implementation
     * since we need the mun to be from the member's hierarchy.
     */
    @Override
    protected String getMUN( IMember member )
    {
        if ((Boolean)this.getPropertyValue(PROP_IS_SAP_VARIABLE)) {
            return UniqueNameGenerator.createMemberV5UniqueName( member.getHierarchy(), member.getUniqueName() );
        }
        else {
            return super.getMUN(member);
        }
    }
    
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XMASAPVARIABLERESPONSE;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
    {
        trace.attribute( "sapVariable", getPropertyValue(PROP_IS_SAP_VARIABLE) );
        trace.attribute( "variableName", getPropertyValue(PROP_SAP_VARIABLE_NAME) );
        trace.attribute( "keyDate", getPropertyValue("keyDate") );
    }
    
    /**
     * Add a hierarchy element to the provided parent element, based on
     * the hierarchy member.
     * 
     * @param parentElement parent element the hierarchy element will be added to.
     * @param member hierarchy member to be used for building hierarchy element.
     * @param savedHierMun hierarchy unique member name for saved hierarchy.
     * 
     * @return hierarchy element.
     */
    protected Element toHierarchyVariableResponse(Element parentElement, IMember member, String savedHierMun)
    {
        Element element = parentElement.addElement(MARequestedPropertiesEnum.MEMBER.getPropertyName());
        // For hierarchy variables the member's parent unique name holds the dimension unique name,
        // as built by the hierarchy-to-member conversion.
        String dimensionUName = member.getParentUniqueName();
        IDimension dimension = getDimension(dimensionUName);

        if (dimension != null) {
            element.addAttribute(MARequestedPropertiesEnum.DIMENSION_UNIQUE_NAME.getPropertyName(),
                                 dimension.getV5UniqueName());
        }
        Set<MARequestedPropertiesEnum> memberProperties = getMemberProperties();

        if (memberProperties.contains(MARequestedPropertiesEnum.CAPTION)) {
            element.addAttribute(MARequestedPropertiesEnum.CAPTION.getPropertyName(), member.getCaption());
        }
        if (memberProperties.contains(MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME)) {
            String hierMun = member.getUniqueName();
            // The member unique name here is the hierarchy's unique name; the output MUN is the
            // hierarchy's V5 name, and the saved flag is added only when the hierarchy resolves.
            IHierarchy hierarchy = getHierarchy(dimensionUName, hierMun);

            if (hierarchy != null) {
                element.addAttribute(MARequestedPropertiesEnum.MEMBER_UNIQUE_NAME.getPropertyName(),
                                     hierarchy.getV5UniqueName());
                if (savedHierMun != null && savedHierMun.equals(hierMun)) {
                    element.addAttribute(MARequestedPropertiesEnum.IS_SAVED_HIERARCHY.getPropertyName(), "true");
                }
            }
        }
        if (memberProperties.contains(MARequestedPropertiesEnum.MEMBER_NAME)) {
            element.addAttribute(MARequestedPropertiesEnum.MEMBER_NAME.getPropertyName(), member.getName());
        }
        return element;
    }


} // end class XMASAPVariableResponse
