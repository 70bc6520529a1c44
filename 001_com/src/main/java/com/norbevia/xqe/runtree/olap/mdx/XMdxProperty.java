/*
 * Resolves an MDX property reference, a chain of identifiers such as dimension, hierarchy, level
 * and property name, into a Property object for the interpreter. Parsing or capture may record a
 * single mandatory property keyword, and that keyword is returned directly when the node has no
 * children. Otherwise execution walks the children left to right. It keeps the last resolved
 * metadata object and narrows it step by step from cube to dimension, hierarchy, level and finally
 * property. When a dimension property is resolved through the axes path, its bracketed name is
 * also recorded in a map kept on the data context under a shared key, so later expressions can
 * find it.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMandatoryProperty;
import com.norbevia.xqe.ast.mdx.parser.ASTProperty;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestGateway;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.MapCast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * XMdxProperty
 */
public class XMdxProperty extends XMdxNode {

	private static final long serialVersionUID = 1L;
	// Standard member properties that are always recognized.
	private final Set<String> mandatoryMemberProperties = new HashSet<String>( Arrays.asList( new String[] {
        "CATALOG_NAME",
        "SCHEMA_NAME",
        "CUBE_NAME",
        "DIMENSION_UNIQUE_NAME",
        "HIERARCHY_UNIQUE_NAME",
        "LEVEL_UNIQUE_NAME",
        "LEVEL_NUMBER",
        "MEMBER_KEY",
        "KEY",
        "MEMBER_UNIQUE_NAME",
        "MEMBER_NAME",
        "MEMBER_TYPE",
        "MEMBER_GUID",
        "MEMBER_CAPTION",
        "CAPTION",
        "MEMBER_ORDINAL",
        "CHILDREN_CARDINALITY",
        "PARENT_LEVEL",
        "PARENT_UNIQUE_NAME",
        "PARENT_COUNT",
        "DESCRIPTION"
    } ) );

    /**
     * Keyword property taken from the first parser child or from the captured attribute.
     * executeImpl returns it for a node without children, and it stays null when neither source
     * supplied one.
     */
    private Property mandatoryProperty;
    
    /**
     * XML attribute name shared by capture and dumpExtraInfo, so a dumped node can be rebuilt with
     * the same mandatory property.
     */
    private static final String ATTRIBUTE_MANDATORYPROPERTY = "mandatoryProperty";
    
    /**
     * Data-context property key for a map from dimension unique name to a set of bracketed
     * property names; setAxesDimensionProperties reads, extends and writes this map back.
     */
    public static final String AXES_DIMENSION_PROPERTIES = "axesDimensionProperties";
    public static final String NATIVE_PROPERTIES = "nativeProperties";

    /**
     * Default constructor.
     */
    public XMdxProperty() {
        super();
    }

    /**
     * Returns type value.
     * 
     * @return type value
     */
    public int getType() {
        return XNodeTypeEnum.XMDXPROPERTY;
    }

    /**
     * Set the MDX Parser node
     * 
     * @param node
     */
    public void setParserNode(MDXQueryNode node) {
        super.setParserNode(node);
        final ASTProperty propNode =(ASTProperty) node;
        // Only the first parser child is inspected; any other shape leaves mandatoryProperty
        // unchanged.
        if(propNode.getChild( 0 ) instanceof ASTMandatoryProperty) {
            this.mandatoryProperty = new Property(((ASTMandatoryProperty)propNode.getChild( 0 )).getKeyword());
        }
    }

    /**
     * Executes.
     * 
     * @param context
     *            the data context.
     * 
     * @return an value result.
     */
    protected IValue executeImpl(XDataContext context) {

        int childCount = getNumberChildren();
        // A node without children stands for a bare keyword, so the prepared property is returned
        // without consulting the cube.
        if(childCount == 0) {
            return new CubicsValue(this.mandatoryProperty);
        }
        // result holds the property found so far, and mdobj holds the metadata object the next
        // identifier is looked up in; both start null, so the first identifier is resolved from
        // the cube.
        Object result = null;
        IMetadata mdobj = null;
        // Set when a member property found on a level is also reported by the cube as an
        // attribute; such a hit is then discarded.
        boolean isEssbaseMemberProperty = false;
        final InterpreterContext interpreterContext = context.getInterpreterContext();
        ICube cube = interpreterContext.getCube();

        final IXQEQueryNode[] children = this.getChildren();
        for(int i=0; i<children.length; i++) {
            // Keyword children are recognised from their parser node without being executed; other
            // children are executed, and only String results are used as identifiers.
            Object obj = (((XMdxNode )this.getChild( i )).getParserNode());
            if(obj instanceof ASTMandatoryProperty) {
                // A keyword property is bound to the current level when the chain so far has ended
                // on a level.
                result = new Property(((ASTMandatoryProperty)obj).getKeyword());
                if(mdobj.getObjectType() == MetadataType.LEVEL){
                    ILevel level = (ILevel) mdobj;
                    ((Property)result).setLevel(level);
                }
            } else {                
                obj = executeXMdxChildNode( i, context );
                if(obj instanceof String) {
                    String identifier = (String) obj;
                    if (mdobj == null) {
                        // Identifiers are upper-cased before the lookup, so 'member_name' matches
                        // MEMBER_NAME; such a property becomes both the current object and the
                        // result.
                        if (mandatoryMemberProperties.contains( identifier.toUpperCase() )) {
                            mdobj = new Property(identifier.toUpperCase());
                            ((Property)mdobj).setUserDefined(false);
                            result = mdobj;
                        } else if(((Cube)cube).isProviderSpecificProperty(identifier.toUpperCase() ) ) {
                            mdobj = new Property( identifier.toUpperCase() );
                            ((Property) mdobj).setUserDefined( false );
                            result = mdobj;
                        }
                        // Otherwise the identifier is tried as a dimension, a hierarchy, a
                        // calculated member and finally the cube's own name, in that order. The
                        // first hit wins, so a dimension and a hierarchy with the same name
                        // resolve to the dimension.
                        if (mdobj == null) {
                            mdobj = cube.getDimension(identifier);
                            if (mdobj == null) {
                                mdobj = cube.getHierarchy(identifier);
                                if (mdobj == null) {
                                    ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                                    mdobj = calculationEngine.findCalculatedMember(identifier);
                                    if (mdobj == null) {
                                        if (cube.getName().equalsIgnoreCase(identifier)) {
                                            mdobj = cube;
                                        } else {
                                            throw new MDXEngineException("X01405", new String[] { identifier });
                                        }
                                    } 
                                }
                            }
                        }
                    } else if (mdobj.getObjectType() == MetadataType.CUBE) {
                        // After the cube name, only a dimension or a calculated member may follow.
                        mdobj = cube.getDimension(identifier);
                        if (mdobj == null) {
                            // Not a dimension of the cube; try a calculated member.
                            ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                            mdobj = calculationEngine.findCalculatedMember(identifier);
                            if (mdobj == null) {
                                throw new MDXEngineException("X01405", new String[] { identifier });
                            }
                            
                        }
                    } else if (mdobj.getObjectType() == MetadataType.DIMENSION) {
                        IDimension dimension = (IDimension) mdobj;
                        // The hierarchy lookup is tried only when at least two more children
                        // follow this one, as in [Dim].[Hier].[Level].[Prop]. With fewer left, the
                        // identifier goes straight to a level lookup, and a hit replaces mdobj.
                        if (!((i + 2) < children.length) || ((mdobj = dimension.getHierarchy(identifier)) == null)) {
                            mdobj = dimension.getLevel(identifier);
                            if (mdobj == null) {
                                // An upper-cased standard property name is bound to the dimension;
                                // because result is then already set, isDimensionProperty below
                                // comes out false.
                                if ((result == null) && mandatoryMemberProperties.contains(identifier.toUpperCase())) {
                                    result = new Property(identifier.toUpperCase());
                                    ((Property) result).setDimension(dimension);
                                    ((Property) result).setUserDefined(false);
                                }
                                // Walks the levels from level 0 through getNextLevel and stops at
                                // the first level that defines a member property with this name.
                                ILevel l = dimension.getLevel(0);
                                Cube contextCube = (Cube)interpreterContext.getCube();
                                // A TMR cube never sets the attribute flag; instead, a
                                // dimension-wide hit is turned into an axes property.
                                boolean isTMR = ICube.CubeTypeEnum.TMR == contextCube.getType();
                                boolean isDimensionProperty = (null == result) ? true : false;
                                while ((result == null) && (l != null)) {
                                    result = l.getMemberProperty(identifier);
                                    if((result != null) && (!isTMR) 
                                        && contextCube.supportAttributeDimensionProperties() 
                                        && contextCube.isMemberAnAttribute(identifier, l)){
                                        isEssbaseMemberProperty = true;
                                    }
                                    l = l.getNextLevel();
                                }
                                // Applies only to TMR cubes and only when the name was not a
                                // standard property: the level property found is replaced by a
                                // dimension property named [dimension].[identifier], which is also
                                // recorded on the context.
                                if((result != null) && isTMR && isDimensionProperty) {
                                    result = setAxesDimensionProperties( dimension, identifier, context );
                                }
                                
                                if(result != null && isEssbaseMemberProperty) {
                                    // Attribute members are not resolved here as properties.
                                    result= null; 
                                }
                                
                                //check if the property is defined in connections
                                if(result == null) {
                                    // When nothing was found, the MFW member properties of level 0
                                    // are searched. For each handle that is an object, every child
                                    // property whose name resource is the external name adds its
                                    // value to externalNames.
                                    l = dimension.getLevel( 0 );
					                List<IProperty> memberProperties = ((Level) l).getMemberProperties();
					                Iterator<IProperty> propertiesIt = memberProperties.iterator();
					                List<String> externalNames = new ArrayList<String>();
					                while ( propertiesIt.hasNext() ) {
					                    IProperty prop = propertiesIt.next();
					                    if ( prop.isMFW() ) {
					                        IMultiRequestHandle[] handles = prop.getHandles();
					                        for ( int j = 0; j < handles.length; j++ ) {
					                            IMultiRequestGateway gw = prop.getConnection().getGateway();
					                            if ( handles[j].isObject() ) {
					                                IMultiRequestHandle[] childPropNodes = gw.getAllObjectChildren( handles[j] );
					                                for ( int k = 0; k < childPropNodes.length; k++ ) {
					                                    if ( childPropNodes[k].isProperty() && childPropNodes[k].getNameRID() == MFWModelRes.getInstance().RID_externalName ) {
					                                        externalNames.add( gw.getPropertyValue( childPropNodes[k] ) );
					                                    }
					                                }
					                            }
					                        }
					                    }
					                }
					                // The identifier counts as a dimension property only if some
					                // external name equals the exact string
					                // [dimension].[identifier], e.g. [Product].[Colour];
					                // List.contains makes this comparison case-sensitive.
					                StringBuilder dimProperty = new StringBuilder();
					                dimProperty.append("[")
					                    .append(dimension.getName())
					                    .append("].[")
					                    .append(identifier)
					                    .append("]");
					                if(externalNames.contains( dimProperty.toString() )){
					                    result = setAxesDimensionProperties( dimension, identifier, context );
					                }
                                }

                                
                                // A last try treats the identifier as a hierarchy. This also
                                // covers the case where the hierarchy lookup was skipped because
                                // too few children followed. On a hit, the loop moves on with the
                                // hierarchy as the current object.
                                if (result == null) {
                                    mdobj = dimension.getHierarchy(identifier);
                                    if (mdobj != null) {
                                        continue;
                                    }                                    
                                }
                               
                                
                                // With exactly two children, e.g. [Dim].[Prop], a property tied to
                                // a level is returned at once as a new Property carrying only its
                                // name, which drops the level binding.
                                if ( result == null){
                                    throw new MDXEngineException("X01405", new String[] { identifier });
                                }else if(childCount == 2 && ((IProperty)result).getLevel() != null) {
                                    return new CubicsValue(new Property(((IProperty)result).getName()));
                                }

                            }
                        }
                    } else if (mdobj.getObjectType() == MetadataType.HIERARCHY) {
                        IHierarchy hierarchy = (IHierarchy) mdobj;
                        // A level hit replaces mdobj. Otherwise the identifier is resolved as a
                        // property of the hierarchy in the same way as for a dimension, but
                        // without the TMR, attribute and external-name steps.
                        if ((mdobj = hierarchy.getLevel(identifier)) == null) {
                            if ((result == null) && mandatoryMemberProperties.contains(identifier.toUpperCase())) {
                                result = new Property(identifier.toUpperCase());
                                ((Property) result).setHierarchy(hierarchy);
                                ((Property) result).setUserDefined(false);
                            }
                            ILevel l = hierarchy.getLevel(0);
                            while ((result == null) && (l != null)) {
                                result = l.getMemberProperty(identifier);
                                l = l.getNextLevel();
                            }
                            if (result == null){
                                throw new MDXEngineException("X01405", new String[] { identifier });
                            }else if(childCount == 2 && ((IProperty)result).getLevel() != null) {
                                return new CubicsValue(new Property(((IProperty)result).getName()));
                            }

                        }
                    } else if (mdobj.getObjectType() == MetadataType.LEVEL) {
                        ILevel level = (ILevel) mdobj;
                        // On a level, the identifier is first looked up as a member property of
                        // that level and then as a standard property name bound to that level.
                        result = level.getMemberProperty(identifier);
                        if (result == null) {
                            if (mandatoryMemberProperties.contains(identifier.toUpperCase())) {
                                result = new Property(identifier.toUpperCase());
                                ((Property) result).setLevel(level);
                                ((Property) result).setUserDefined(false);
                            }
                            if(result == null) {
                            	// Unknown level properties are tolerated only for DMR cubes.
                    			if(cube.getType() != ICube.CubeTypeEnum.DMR) {
                    				throw new MDXEngineException( "X01405", new String[] {identifier} );
                    			}
                            }
                        }
                    } else {
                        // A chain that has reached any other kind of object cannot take another
                        // identifier.
                        throw new MDXEngineException("X01405", new String[] { identifier });
                    }
                }
            }
        }

        // Wraps the last property resolved. result is still null when the chain ended on a
        // metadata object such as a dimension, or on a DMR level with an unknown name.
        return new CubicsValue(result);
    }
    
    /**
     * Captures information.
     * 
     * @param env
     *            the planning environment
     * @param inputNode
     *            The XML node to reconstruct itself from.
     */
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        
        // The attribute is absent when no mandatory property was dumped, and the field is then
        // left as it is.
        String propName = inputNode.attributeValue(ATTRIBUTE_MANDATORYPROPERTY);
        if(propName != null) {
            this.mandatoryProperty = new Property(propName);
        }
    }

    /**
     * Dumps extra information.
     * 
     * @param trace
     *            The trace to dump information on.
     * @param includeRuntimeSpecifics
     *            toggles the dump of transient state
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
        // Written only when set, which matches the null check in capture.
        if(this.mandatoryProperty != null) {
            trace.attribute(ATTRIBUTE_MANDATORYPROPERTY, this.mandatoryProperty.getName());
        }
    }
    
    /**
     * A function to update the runtime context so following expression can refer to it. 
     * @param dimension
     * @param identifier
     * @param context
     */
	private IProperty setAxesDimensionProperties(IDimension dimension, String identifier,
			XDataContext context) {
		// Builds the bracketed name: dimension Product and identifier Colour give
		// [Product].[Colour]. The property is bound to the dimension and marked as not
		// user-defined.
		StringBuilder dimPropertyName = new StringBuilder();
		dimPropertyName.append("[").append(dimension.getName()).append("].[")
				.append(identifier).append("]");
		Property memberProperty = new Property(dimPropertyName.toString());
		memberProperty.setDimension(dimension);
		memberProperty.setUserDefined(false);
		
		// The map is created when the context has none yet, and a dimension's set is created on
		// its first entry. Adding a name already present leaves the set unchanged. The map is
		// always written back, so a newly created map is stored on the context.
		Map<String, Set<String>> dimToProperties = 
			MapCast.uncheckedCast((Map) context.getProperty(AXES_DIMENSION_PROPERTIES));
		if(dimToProperties == null){
			dimToProperties = new HashMap<String, Set<String>>();
		}
		Set<String> dimProperties = 
			dimToProperties.get(dimension.getUniqueName());
		if(dimProperties == null) {
			dimProperties = new HashSet<String>();;
		}
		dimProperties.add(memberProperty.getName());
		dimToProperties.put(dimension.getUniqueName(), dimProperties);
		context.setProperty(AXES_DIMENSION_PROPERTIES, dimToProperties);
		return memberProperty;
	}
}
