package com.norbevia.xqe.runtree.olap.mdx.interpreter;
import com.norbevia.xqe.ast.mdx.parser.ASTCharacterStringLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTSet;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.Node;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class Interpreter extends MDXParserVisitorBase  {

    private static XQELogger logger = CommonClassesFactory.createXQELogger("MDXEngine");

    private final InterpreterContext interpreterContext;

    private CalculatedMember processMemberSpecification(SimpleNode node, String scope) throws InterpreterException {

        int childCount = node.jjtGetNumChildren();

        // Child 0 gives the identifier parts and child 1 the calculation.
        String[] identifiers = (String[]) node.jjtGetChild(0).accept(this, null);
        ICube cube;
        int dimNameOffset = 0;
        // In session scope the first identifier must name a cube known to the provider. In other
        // scopes a leading identifier equal to the current cube's name is skipped.
        if ("SESSION".equals(scope)) {
            try {
                cube = interpreterContext.getProvider().getCube(identifiers[0]);
                dimNameOffset = 1;
            } catch (ProviderException e) {
               throw new InterpreterException("X01439", new String[] {identifiers[0]}, e);
            }
        } else {
            cube = interpreterContext.getCube();
            if (cube.getName().equalsIgnoreCase(identifiers[0])) {
                dimNameOffset += 1;
            }
        }

        IDimension d = cube.getDimension(identifiers[dimNameOffset]);
        // If the first identifier was taken as the cube name but the next one is not a dimension,
        // the first identifier is tried again as the dimension name.
        if (d == null && dimNameOffset == 1) {
            dimNameOffset -= 1;
            d = cube.getDimension(identifiers[dimNameOffset]);
        }
        // with more than one identifier, other possibilities (hierarchy, member) are checked below
        if (d == null && identifiers.length == 1) {
           //dimension with that name does not exist
            throw new InterpreterException("X01439", new String[] {identifiers[0]});
        }

        IMember calcParent = null;
        IHierarchy h = null;
        ILevel calcLevel = null;
        int levelNameOffset = 0;

        // Get the heirarchy and/or the calcParent (if they are specified).
        if (d == null) {
            // With no dimension of that name, the identifier is tried as a hierarchy and then as a
            // member searched across the cube. A member found this way becomes the parent and
            // supplies the dimension and hierarchy.
            h = cube.getHierarchy(identifiers[dimNameOffset]);
            levelNameOffset = dimNameOffset;
            if (h == null) {
                calcParent = ((Cube)cube).findMember(identifiers[dimNameOffset]);
                if (calcParent == null) {
                    throw new InterpreterException("X01810", new String[] {identifiers[0 + dimNameOffset]});
                }
                d = calcParent.getDimension();
                h = calcParent.getHierarchy();
            }
        } else {
            levelNameOffset = dimNameOffset + 1;
            // After a dimension, the next identifier may name one of its hierarchies. If it does
            // not, the default hierarchy is used and the same identifier is tried as a level.
            h = d.getHierarchy(identifiers[levelNameOffset]);
        }

        // Get the level (if it is specified)
        if (calcParent == null) {
            if (h == null) {
                // Use the default heirarchy
                h = d.getDefaultHierarchy();
            } else {
                levelNameOffset++;
            }

            // Try to determine if we have a level to take care of
            calcLevel = d.getLevel(identifiers[levelNameOffset]);
            if (calcLevel != null) {
                levelNameOffset++;
            }
        } else {
            // The identifier that named the parent directly has been consumed.
            levelNameOffset++;
        }

        // resolve any intermediate member references, and calcParent, if need be
        for (int i = levelNameOffset; i < (identifiers.length - 1); i++) {
            // Every identifier between the resolved prefix and the last one is a member on the
            // path to the parent. The first is looked up in the dimension, directly and then by
            // search, and each later one as a child of the previous. The last identifier is the
            // new member's own name. Example: session scope with [Cube].[Dim].[Hier].[M1].[Calc],
            // where M1 is not a level name, gives dimNameOffset 1 and levelNameOffset 3. That
            // leaves one pass at i = 3, which makes M1 the parent.
            try {
                if (calcParent == null) {
                    calcParent = d.getMember(identifiers[i]);
                    // Fall back to searching the dimension
                    if (calcParent == null) {
                        calcParent = ((Dimension)d).findMember(identifiers[i]);
                    }
                    if (calcParent == null) {
                        throw new InterpreterException("X01439", new String[] {identifiers[i]});
                    }
                } else {
                    IMember tempCalcParent = calcParent.getChildMember(identifiers[i]);
                    if (tempCalcParent == null) {
                        throw new InterpreterException("X01439", new String[] {identifiers[i]});
                    }
                    calcParent = tempCalcParent;
                }
            } catch (MetadataException e) {
                throw new InterpreterException("X01427", new String[] {identifiers[i]}, e);
            }
        }

        // Resolve the level using the calcParent if there was one
        if (calcParent != null) {
            // Get the next level from the parent
            calcLevel = calcParent.getLevel().getNextLevel();
            // The new member sits one level below its parent, so a parent on a level with no next
            // level is rejected.
            if (calcLevel == null) {
            	throw new InterpreterException("X01426", new String []{"Null"});
            }
        }

        // if we didn't get a level, get the top level from the hierarchy
        if (calcLevel == null) {
            // With neither a parent nor a named level, the member goes on the hierarchy's first
            // level.
            calcLevel = h.getLevel(0);
        }

        // Create and add the member
        String calcName = identifiers[identifiers.length - 1];
        Node calcNode = node.jjtGetChild(1);

        CalculatedMember calcMem;
       try {
            calcMem = new CalculatedMember(calcName, calcLevel, calcNode, identifiers);


            if ("SESSION".equals(scope)) {
            	// Session members take their id from the cube's session counter; other scopes take
            	// it from the calculation engine below.
            	calcMem.setMemberId(((Cube)cube).getNextSessionCalculatedMemberID());
            	Provider provider = interpreterContext.getProvider();
            	CrossJoinedSet contextSets;
            	try {
            		((Cube)cube).initialize();
        			// The initial context used to check the calculation is a single tuple with one
        			// member per dimension, in the cube's dimension order. Attribute dimensions
        			// give a dummy member. A missing default member is only logged and leaves a
        			// null in the tuple.
        			IMember mems[] = new IMember[cube.getDimensionCount()];
        			for (int i =0;i<mems.length; i++) {
        				try {
        					if (((Dimension) cube.getDimension(i)).isAttributeDimension()) {
        						mems[i] = ((Dimension) cube.getDimension(i)).getDummyMember(cube.getDimension(i).getDefaultHierarchy());
        					} else {
        						mems[i] = cube.getDimension(i).getDefaultHierarchy().getDefaultMember();
        					}
        					if(mems[i]==null)
                    		{
                    		   XQEDebugLog.out.println("Dimension " + cube.getDimension(i).getUniqueName() + " contains no default member. Creating empty initial context");
                    		}
						} catch (MetadataException t) {
							throw new InterpreterException("X01408", new String[] {cube.getDimension(i).getUniqueName()}, t);
						}
					}
        			 contextSets = new CrossJoinedSet(
        	    				new Set[] {new Set(new Tuple(mems))}
        	    		);
            	} catch (ProviderException e) {
                throw new InterpreterException("X01425", new String[] {cube.getName()},e);
            	}
            	//either calcNode is an string literal, or there is a parser involved with it to set a Value Expression
            	if (calcNode instanceof ASTCharacterStringLiteral) {
            		String calculationString = (String)calcNode.accept(this, null);
            		// store the calculation string and continue with its unescaped form
            		calcMem.setCalculationString(calculationString);
            		// The escaped text is kept on the member, while the parser is given the
            		// unescaped form.
            		calculationString = calcMem.getUnescapeCalculationString();
            		
            	    //dealing with the possibility of non ASCII characters in the expression
                      InputStream inputStream; 
    				try {
    					// Encoding as UTF-8, and passing the same charset to the parser, keeps
    					// non-ASCII characters in the expression intact.
    					inputStream = new ByteArrayInputStream(
    		                       calculationString.getBytes("UTF-8"));
    				} catch (IOException e) {
    					throw new MetadataException("X01499", new String[]{e.toString()},e);
    				}
            	    MDXParser parser = new MDXParser(inputStream, "UTF-8");
                    
                    XQEDebugLog.out.println("parser : " + parser);
                    // Check for any parsing errors, and interpret the root node
                    try {
                        // ValueExpression returns a ParseException rather than throwing it, so a
                        // non-null result is rethrown here to reach the handler that turns it into
                        // X01499.
                        ParseException e = parser.ValueExpression();
                        if (e != null){
                            throw e;
                        }
                    } catch (ParseException e) {
                       throw new MetadataException("X01499", new String[]{e.toString()}, e);
                    }
            		
            		InterpreterContext context = new InterpreterContext(provider, null);
                    context.setSession(interpreterContext.getSession());
                    context.setQueryContext(interpreterContext.getQueryContext());
                    context.setCube(cube);
                    context.setInitialContextSet(contextSets);
                    context.setRefCalcMember(calcMem);
                    Interpreter interpreter = new Interpreter(context, parser);
                    try {
						Object o = interpreter.interpretCalculation();
						// A calculated member must evaluate to a value, so a calculation that
						// yields a set is rejected with X01496.
						if (o instanceof ASTSet) {
							throw new InterpreterException("X01496", new String[] {((ASTSet)o).toString()});
						}
					} catch (InterpreterException interpreterException) {
						throw interpreterException;
					}
            		
            	} else {
            		if (calcNode instanceof ASTSet) {
						throw new InterpreterException("X01496", new String[] {calcNode.toString()});
					}
             		InterpreterContext context = new InterpreterContext(provider, null);
                    context.setQueryContext(interpreterContext.getQueryContext());
                    context.setCube(cube);
                    context.setInitialContextSet(contextSets);
                    context.setRefCalcMember(calcMem);
                    Interpreter interpreter = new Interpreter(context, null);
                    try {
						Object o = interpreter.interpretCalculation(calcNode);
						if (o instanceof ASTSet) {
							throw new InterpreterException("X01496", new String [] {o.toString()});
						}
					} catch (InterpreterException interpreterException) {
						throw interpreterException;
					}
            	}
				
            } else {
            	calcMem.setMemberId(interpreterContext.getCalculationEngine().getNextCalculatedMemberID());
            }
            
            // set the calculated members parent if specified
            calcMem.setParentMember(calcParent);
            // set the calculated members type
            if ("STATEMENT".equalsIgnoreCase(scope)) {
                calcMem.setType(MemberTypeEnum.QUERY_CALCULATION);
            }
            else  if ("SESSION".equalsIgnoreCase(scope)) {
                calcMem.setType(MemberTypeEnum.SESSION_CALCULATION);
            }
           
            
            // set the calculated members "definition" unique name
            final StringBuilder GivenName = new StringBuilder();
            int jstart = 0;
            // In session scope identifiers[0] is the cube name, so it is left out of the
            // definition name; [Cube].[Dim].[M1].[Calc] gives "[Dim].[M1].[Calc]". In other scopes
            // every identifier is kept, including a leading cube name.
            if ("SESSION".equals(scope)) {
            	jstart = 1;
            }
            for (int j = jstart; j < identifiers.length; j++) {
                String string = identifiers[j];
                GivenName.append("[");
                GivenName.append(string);
                GivenName.append("]");
                if (j<(identifiers.length-1)) {
                    GivenName.append(".");
                }
            }
            calcMem.setProperty("DefinitionUniqueName", GivenName.toString());
            
            // set the calculated members unique name
            if (calcParent != null) {
                // The unique name is the parent's unique name, or the dimension's when there is no
                // parent, followed by the bracketed name. For example, "[Dim].[M1]" and Calc give
                // "[Dim].[M1].[Calc]".
                calcMem.setUniqueName(calcParent.getUniqueName() + ".[" + calcName + "]");
            } else {
                calcMem.setUniqueName(d.getUniqueName() + ".[" + calcName + "]");
            }
        } catch (MetadataException e) {
            // Every MetadataException raised while building the member is reported here as X01496
            // with the calculated member's name. That includes the X01499 parse failures thrown
            // below.
            throw new InterpreterException("X01496", new String[]{calcName}, e);
        }
        
        // Set all of the other properties
        HashSet<String> alreadySetProperties = new HashSet<String>();
        // Children after the identifier (0) and the calculation (1) are name and value pairs for
        // further properties.
        for (int i = 2; i < childCount; i++) {
            Object[] property = (Object[])node.jjtGetChild(i).accept(this, null);
            // Names are compared in upper case, so Caption and CAPTION in one definition count as
            // a duplicate and raise X01492.
            String propName = (String)property[0];
            Object propValue = property[1];

            if (propValue instanceof String) {
                String propString = (String)propValue;
                propValue = CalculatedMember.unescapeCalculationString(propString);
            }

            logger.log("Calculated Member property name: " + propName + ", value: " + propValue);

            // If this property has already been set, then its a dupe, so jump ship
            if (alreadySetProperties.contains(propName.toUpperCase())) {
                throw new InterpreterException("X01492", new String[] {propName});
            } else if ("caption".equalsIgnoreCase(propName)) {
                calcMem.setCaption(propValue.toString());
                alreadySetProperties.add(propName.toUpperCase());
            } else if ("solve_order".equalsIgnoreCase(propName)) {
            	// validate the value is not above intmax, and then set it
            	Double doublePropValue = (Double)propValue;
            	// Values above Integer.MAX_VALUE are rejected. intValue then drops the fraction,
            	// so 3.7 becomes 3, and a value below Integer.MIN_VALUE becomes Integer.MIN_VALUE.
            	if (doublePropValue.doubleValue() > Integer.MAX_VALUE) {
            		throw new InterpreterException("X01491");
            	}
            	
                calcMem.setSolveOrder(doublePropValue.intValue());
                alreadySetProperties.add(propName.toUpperCase());
            } else {
                calcMem.setProperty(propName,propValue);
                alreadySetProperties.add(propName.toUpperCase());
            }
        }
        return calcMem;
    }

    /**
     * Process the child nodes of a property identifier.
     *
     * @param node the node whose property is being retrieved.
     *
     * @return result of processing the specified Property identifier node.
     *
     * @throws InterpreterException if something went wrong processing the node.
     */
    public IProperty processPropertyIdentifier(SimpleNode node) throws InterpreterException {
        IMetadata mdobj = null;
        IProperty result = null;

        ICube cube = interpreterContext.getCube();

        int childCount = node.jjtGetNumChildren();

        // The loop stops at the first child that yields a property, while mdobj holds the metadata
        // resolved so far. If the identifiers name only metadata and no property, null is
        // returned.
        for (int i = 0; result == null && i < childCount; i++) {
            Object obj = node.jjtGetChild(i).accept(this, null);
            if (obj instanceof Property) {
                // Set the member property in result
                result = (Property)obj;
                // A property node that follows a level is bound to that level.
                if (mdobj.getObjectType() == MetadataType.LEVEL) {
                    ILevel l = ((ILevel)mdobj);
                    ((Property)result).setLevel(l);
                }
            } else if (obj instanceof String) {
                String identifier = (String)obj;
                if (mdobj == null) {
                    // A mandatory member property given as the first identifier is the result on
                    // its own and ends the loop.
                    if (mandatoryMemberProperties.contains(identifier.toUpperCase())) {
                        mdobj = new Property(identifier.toUpperCase());
                        ((Property)mdobj).setUserDefined(false);
                        result = (Property)mdobj;
                    }
                    // Otherwise the first identifier is tried as a dimension, then as a calculated
                    // member, then as the cube name.
                    if (mdobj==null) {
                        mdobj = cube.getDimension(identifier);
                        if (mdobj == null) {
                            ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                            mdobj = calculationEngine.findCalculatedMember(identifier);
                            if (mdobj == null) {
                                // Try the cube
                                if (cube.getName().equalsIgnoreCase(identifier)) {
                                    mdobj = cube;
                                } else {
                                    throw new InterpreterException("X01405", new String[]{identifier});
                                }
                            }
                        }
                    }
                } else if (mdobj.getObjectType() == MetadataType.CUBE) {
                    // Get the dimension from the cube
                    mdobj = cube.getDimension(identifier);
                    if (mdobj == null) {

                        // Check for calculated members
                        ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
                        mdobj = calculationEngine.findCalculatedMember(identifier);
                        if (mdobj == null) {
                            throw new InterpreterException("X01405", new String[]{identifier});
                        }
                    }
                } else if (mdobj.getObjectType() == MetadataType.DIMENSION) {
                    // Try to get the level from the dimension
                    IDimension d = (IDimension)mdobj;
                    mdobj = d.getLevel(identifier);
                    if (mdobj == null) {
                        // Try to get the property from the dimension
                        if (mandatoryMemberProperties.contains(identifier.toUpperCase())) {
                            result = new Property(identifier.toUpperCase());
                            ((Property)result).setDimension(d);
                            ((Property)result).setUserDefined(false);
                        }
                        // Member properties are searched from the top level down, so the first
                        // level that defines the name wins.
                        ILevel l = d.getLevel(0);
                        while (result == null && l != null) {
                            result = l.getMemberProperty(identifier);
                            l = l.getNextLevel();
                        }
                        if (result == null) {
                            throw new InterpreterException("X01405", new String[]{identifier});
                        } else {
                            // For a two-part dimension and property identifier, a property found
                            // on a level is returned by name only, without that level.
                            if (childCount == 2 && ((Property)result).getLevel() != null) {
                                // return the property by name only, without its level
                               return new Property(((Property)result).getName());
                            }
                        }
                    }
                } else if (mdobj.getObjectType() == MetadataType.LEVEL) {
                    // Get the level property from the level
                    ILevel l = (ILevel)mdobj;
                    result = l.getMemberProperty(identifier);
                    if (result == null) {
                        if (mandatoryMemberProperties.contains(identifier.toUpperCase())) {
                            result = new Property(identifier.toUpperCase());
                            ((Property)result).setLevel(l);
                            ((Property)result).setUserDefined(false);
                        }
                        if (result == null) {
                            throw new InterpreterException("X01405", new String[]{identifier});
                        }
                    }
                } else {
                    throw new InterpreterException("X01405", new String[]{identifier});
                }
            }
        }

        return result;
    }

    /**
     * Process a member function on the current members of a hierarchy or dimension.
     *
     * @param identifier the member function name
     * @param hierOrDim the hierarchy or dimension
     * @param data the data used to find the current members
     * @param isLastPartOfIndentifier whether this is the last part of the identifier
     *
     * @return the resulting members, or strings for UNIQUENAME, NAME and CAPTION;
     *         null if identifier is not a known member function.
     * @throws InterpreterException if hierOrDim is neither a hierarchy nor a dimension.
     */
    private Object processMemberFunction(String identifier, Object hierOrDim, Object data, boolean isLastPartOfIndentifier) throws InterpreterException {
        Object result = null;
        String[] childOperands = new String[] {"LASTSIBLING", "FIRSTSIBLING", "FIRSTCHILD", "LASTCHILD", "PARENT", "PREVMEMBER", "NEXTMEMBER", "UNIQUENAME", "NAME", "CAPTION"};
        for (int i = 0; i < childOperands.length; i++) {
            String memberSpec = childOperands[i];

            // Matching is exact and case-sensitive against the upper-case names, and an unmatched
            // identifier returns null.
            if (memberSpec.equals(identifier)) {
                boolean membersOut = true;
                String[] stringReturnTypes = new String[] {"UNIQUENAME", "NAME", "CAPTION"};
                for (int j = 0; j < stringReturnTypes.length; j++) {
                    if (stringReturnTypes[j].equals(identifier)) {
                        membersOut = false;
                    }
                }

                IMember[] mems;
                if (hierOrDim instanceof Dimension) {
                    mems = getCurrentMembers((Dimension)hierOrDim, data);
                } else if (hierOrDim instanceof Hierarchy) {
                    mems = getCurrentMembers((Hierarchy)hierOrDim, data);
                } else {
                    throw new InterpreterException("X01434",
                                          new String[] {identifier,
                                          "CMP_TYPEHIERARCHY, CMP_TYPEDIMENSION"});
                }
                // With no current members, the default member of the dimension or hierarchy is
                // used, so there is always at least one entry.
                if (mems.length == 0) {
                    mems = new IMember[1];
                    if (hierOrDim instanceof Dimension) {
                        mems[0] = (MemberOperations.getDefaultMemberOp((Dimension)hierOrDim, interpreterContext));
                    } else if (hierOrDim instanceof Hierarchy) {
                        mems[0] = (MemberOperations.getDefaultMemberOp((Hierarchy)hierOrDim, interpreterContext));
                    } else {
                        throw new InterpreterException("X01434",
                                              new String[] {identifier,
                                              "CMP_TYPEHIERARCHY, CMP_TYPEDIMENSION"});
                    }
                }

                ArrayList<Object> output = new ArrayList<Object>();
                for (int j = 0; j < mems.length; j++) {

                    // Apply the member function to each current member
                    Object oB = processMemberIdentifierPart(mems[j], identifier, isLastPartOfIndentifier);
                    output.add(oB);
                }

                // UNIQUENAME, NAME and CAPTION give a String array; the other functions give an
                // IMember array, one entry per current member.
                if (membersOut) {
                    result = output.toArray(new IMember[0]);
                } else {
                    result = output.toArray(new String[0]);
                }
            }
        }
        return result;
    }

    private Object processFunctionCurrentMember(IDimension dimension, Object data) throws InterpreterException {
        Object result = getCurrentMembers(dimension, data);
        IMember[] currMembers = (IMember[]) result;
        // If there are multiple current members, use a set of tuples
        if (currMembers.length > 1) {
            result = new Set(Tuple.createTupleList(currMembers));
            ((Set) result).addCurrentMemberDimension(dimension);
        }
        return result;
    }
}
