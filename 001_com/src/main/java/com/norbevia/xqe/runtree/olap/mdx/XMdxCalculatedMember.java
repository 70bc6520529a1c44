package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.tree.DefaultAttribute;

/**
 * Runtree node for a calculated member definition. Its identifier property holds the name split
 * into parts, and execution resolves those parts against the cube to build a CalculatedMember.
 */
public class XMdxCalculatedMember extends XMdxNode {

	private static final long serialVersionUID = 1L;
	
	public static final String PROPERTY_IDENTIFIER = "identifier"; //$NON-NLS-1$
	public static final String PROPERTY_SOLVE_ORDER = "solve_order"; //$NON-NLS-1$
	public static final String PROPERTY_CAPTION = "caption"; //$NON-NLS-1$
	public static final String PROPERTY_MEMBER_CAPTION = "member_caption"; //$NON-NLS-1$
	public static final String PROPERTY_LITERAL = "literal"; //$NON-NLS-1$

	private static final String PROPERTY_NAME = "name"; //$NON-NLS-1$
	public static final String PROPERTY_VALUE = "value"; //$NON-NLS-1$
	public static final String PROPERTY_SCOPE = "scope"; //$NON-NLS-1$
	public static final String PROPERTY_FORMAT = "FORMAT_STRING"; //$NON-NLS-1$ 

	private static final String SESSION_STRING = "SESSION";
	private static final String STATEMENT_STRING = "STATEMENT";
	
	public static final String PROPERTY_XQE_NULL_TAG = "nullTag"; //$NON-NLS-1$ 

	private static final String LEFT_BRACE = "["; //$NON-NLS-1$
	private static final String RIGHT_BRACE = "]"; //$NON-NLS-1$
	private static final String DOT_LEFT_BRACE = ".["; //$NON-NLS-1$

	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	@Override
	public int getType() {
		return XNodeTypeEnum.XMDXCALCULATEDMEMBER;
	}

	// Members defined under a CREATE or DROP statement are session scoped, all others statement scoped
	@Override
	public void setParserNode(MDXQueryNode node) {
		super.setParserNode(node);
		// Assumes the parser node has a parent and a grandparent; a null at either level throws
		// here.
		IXQEQueryNode grandParentNode = node.getParent().getParent();
		
		if (grandParentNode instanceof XMdxCreate || grandParentNode instanceof XMdxDrop)
		{
			setPropertyValue(PROPERTY_SCOPE, new String(SESSION_STRING));
		}
		else
		{
			setPropertyValue(PROPERTY_SCOPE, new String(STATEMENT_STRING));
		}		
	}
	
	/**
	 * Simple "capture" method
	 * 
	 *  
	 * @param inputNode
	 */
	public void capture(PlanningEnvironment env, Element inputNode)
	{
		super.capture(env, inputNode);

		// capture tag of this very node:
		captureProperties(env, inputNode);
	}
	
	/**
	 * Copies the attributes of the input node into this node's properties;
	 * the identifier attribute is stored as its parsed name parts.
	 *
	 * @param env
	 * @param inputNode
	 */
	private void captureProperties (PlanningEnvironment env, Element inputNode)
	{
		for (Object attr : inputNode.attributes())
		{
			DefaultAttribute attribute = (DefaultAttribute)attr;

			if (attribute.getName().equalsIgnoreCase(XMdxCalculatedMember.PROPERTY_IDENTIFIER))
			{
				String[] parts = null;
				try
				{
					// If the identifier cannot be parsed, the error is only logged and no
					// identifier property is set, so a later dump or execute of this node fails on
					// the missing parts.
					parts = UniqueNameParser.parse(attribute.getValue());
					setPropertyValue(XMdxCalculatedMember.PROPERTY_IDENTIFIER, parts);					
				}
				catch (UniqueNameParserException e)
				{
					mErrorLogger.log(e);
				}
			}
			else
			{
				// set the property value:
				setPropertyValue(attribute.getName(), attribute.getValue());
			}
		}
	}
	
	@Override
    public void dumpProperties(XQETrace trace) {
        Iterator<Map.Entry<String, Object>> it = getProperties().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            // The identifier is held as a String[] and is rebuilt for the trace as [a].[b].[c].
            if (entry.getKey().equalsIgnoreCase(XMdxCalculatedMember.PROPERTY_IDENTIFIER)) {
                StringBuilder sb = new StringBuilder();
                for (String identifier : (String[])getPropertyValue(XMdxCalculatedMember.PROPERTY_IDENTIFIER)) {
                    sb.append(XMdxCalculatedMember.LEFT_BRACE);
                    sb.append(identifier);
                    sb.append(XMdxCalculatedMember.RIGHT_BRACE);
                    sb.append(".");
                }
                // Drops the trailing dot. With an empty parts array the builder is empty and this
                // call throws.
                sb.deleteCharAt(sb.length()-1);
                trace.attribute(XMdxCalculatedMember.PROPERTY_IDENTIFIER, sb.toString());
            } else {
                trace.attribute(entry.getKey(), entry.getValue());
            }
        }
    }
	/**
	 * Fails with MDX_ExecutionFailed while no value property has been set, instead of returning
	 * null.
	 */
	public Object getValue(){
        //This method is used in validator to detect
        //whether or not the query has been executed successfully.
	    Object o = getPropertyValue(XMdxCalculatedMember.PROPERTY_VALUE);
	    if(o == null){
	        throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed);
	    }else{
	        return o;
	    }
	}

    protected void processAddContextNode(MDXQueryNode contextNode){
		if (contextNode instanceof ASTMDXNode){
			String value = ((ASTMDXNode) contextNode).getText();
			value = CalculatedMember.unescapeCalculationString(value);
			Value v = DataValueFactory.createStringValue();
			v.set(value);
			setPropertyValue(PROPERTY_VALUE, v);
		}
	}

	
	@Override
	protected IValue executeImpl(XDataContext context) {

		// Escaped square brackets are undone on a copy, so the stored identifier parts stay
		// escaped.
		String[] origIdentifiers = (String[]) getPropertyValue(PROPERTY_IDENTIFIER);
		String []identifiers = new String[origIdentifiers.length];
		for (int idx=0; idx<identifiers.length; idx++) {
			identifiers[idx]=UniqueNameParser.undoEscapedSquareBracket(origIdentifiers[idx]);
		}

		ICube cube = null;
		int dimNameOffset=0;
		InterpreterContext ic = context.getInterpreterContext();
		
		// The scope is always set by setParserNode, so this line assumes setParserNode ran first.
		boolean sessionScoped = getPropertyValue(PROPERTY_SCOPE).equals(SESSION_STRING);

		if (sessionScoped)
		{
			// look up the cube named by the first identifier
			try
			{
				// A session-scoped name always starts with the cube name, so the dimension name
				// starts at index 1.
				cube = ic.getProvider().getCube(identifiers[0]);
				dimNameOffset=1; //The start index for obtaining dimension name in macro definition 
			} catch (ProviderException e)
			{
				throw new MDXEngineException("X01439",e,new String[]{identifiers[0]});
			}	
		}
		else
		{
			// get the cube from the cube for this node
			cube = context.getInterpreterContext().getCube();
			// A statement-scoped name may or may not start with the current cube's name. For
			// example, [Sales].[Geo].[X] gives an offset of 1, while [Geo].[X] gives 0.
			if (cube.getName().equalsIgnoreCase(identifiers[0])){
				//the first identifier is a cube name, so we need to increase offset by one 
				//to get the right dimension name
				dimNameOffset++;
			}

		}

		// We have to figure out if the dim name is the root of the identifers
		// or the next level
		IDimension d = cube.getDimension(identifiers[dimNameOffset]);
		// If the part after a leading cube name is not a dimension, retry with the first part in
		// case the first part was the dimension name.
		if(d==null && dimNameOffset==1){
			dimNameOffset--;
			d = cube.getDimension(identifiers[dimNameOffset]);
		}

		// a single identifier that is not a dimension can't be resolved
		if (d == null && identifiers.length == 1)
		{
			throw new MDXEngineException("X01439",new String[]{identifiers[0]});
		}
		
		IHierarchy h = null;
		int levelNameOffset=0;
		boolean useHierarchyUN = false;
		IMember calcParent = null;

		// We have to figure out if the dim name is the root of the identifers
		// or the next level
	
		if (d == null)
		{
		    // this must be a root member/hierarchy
		    h = cube.getHierarchy(identifiers[dimNameOffset]); 
		    // The root part is a hierarchy or a member and not a dimension, so later name parts
		    // start at this same index.
		    levelNameOffset=dimNameOffset;
		    // this must be a root member. 
		    // Root member names are considered to be level 0 names.		   
			if (h == null)
			{
			    // the root name isn't a dimension or a hierarchy. 

			    // it must be the name of a member - but only level 0
			    calcParent = ((Cube)cube).findMember(identifiers[dimNameOffset]);
			    
			    if(calcParent == null)
			    {
			    	throw new MDXEngineException("X01810", new String[] {
			                 identifiers[0+dimNameOffset]}); 
			    }
			    
			    d = calcParent.getDimension();
			    h = calcParent.getHierarchy();
			}
			else
			{
				d=h.getDimension();
				useHierarchyUN = true;
			}
		}
		else
		{
			// Right after a dimension name, the next part may name a hierarchy. If it does not, h
			// stays null and the default hierarchy is used below.
			levelNameOffset=dimNameOffset + 1;
			h = (Hierarchy)d.getHierarchy(identifiers[levelNameOffset]);			
		}

		ILevel calcLevel = null;
		if (calcParent == null)
		{
		    // we don't have a parent yet...
		    
		    // maybe its a missing hierarchy? -> default
    		if (h == null)
    		{
    		    h = (Hierarchy)d.getDefaultHierarchy();
    		} 
    		else
    		{
    		    // the hierarchy is specified
    		    levelNameOffset++;
    		}
    		
    		// An optional level name may follow; when it matches, the path of parent members
    		// starts after it.
    		calcLevel = d.getLevel(identifiers[levelNameOffset]);
    		if (calcLevel != null)
    		{
    		    levelNameOffset++;
    		}
		}
		else
		{
			// the root identifier named a member, so the remaining identifiers
			// start right after it
			levelNameOffset++;
		}
		
		int i;
		// Every part except the last names a step on the parent path. The last part is the new
		// member's own name.
		for(i=levelNameOffset; i<identifiers.length-1; i++){
			try
			{
				if(calcParent == null){
					//Get here means that the dimension is not named exclusively by the hierarchy,
					//So the dimension could contain several hierarchies.
					calcParent=d.getMember(identifiers[i]);
					if(calcParent==null){
						//try calling a maybe lazily implement findMember which might be more expensive.
						calcParent= ((Dimension)d).findMember(identifiers[i]);
					}
					if (calcParent==null){
						throw new MDXEngineException("X01439",new String[]{identifiers[i]});
					}
				}else{
					// After the first parent is found, each later part must be a direct child of
					// the previous member.
					IMember tempCalcParent = calcParent.getChildMember(identifiers[i]);
					if(tempCalcParent==null){
						throw new MDXEngineException("X01439",new String[]{identifiers[i]});
					}
					calcParent=tempCalcParent;
				}
			} catch (MetadataException e)
			{
				throw new MDXEngineException("X01427",e,new String[]{identifiers[i].toString()});
			}
		}
		
		if (calcParent!=null) {
			// The calculated member sits one level below its parent. A parent already at the
			// lowest level has no level for the child and is rejected.
			calcLevel = calcParent.getLevel().getNextLevel();
			if (calcLevel == null) {
				throw new MDXEngineException("X01426",
						new String[]{"Null"}); 
			}
		}
		IMember originalCalculatedMember = null;
		String originalV5Name = null;
		
		// With no level from the path, look for a predefined calculation whose name is mapped in
		// the enclosing XMdxLocal, and take its level.
		if (calcLevel == null) {
			String uniqueName = UniqueNameGenerator.createUniqueName(identifiers);
			originalV5Name = getOriginalV5UniqueName(uniqueName);
			if (d.isMeasuresDimension()) {
				originalCalculatedMember = getOriginalCalculatedMeasure(h, originalV5Name);
			} else {
				originalCalculatedMember = getOriginalCalculatedMember(cube, h, originalV5Name);
			}
			if (originalCalculatedMember != null) {
				calcLevel = originalCalculatedMember.getLevel();
			}
		}
		
		//Should get here only if directly under a hierarchy.e.g. specified as [Dim].[Hierch].[MemberName]
		if (calcLevel==null){
			//Use only level 0
			calcLevel = (Level) h.getLevel(0);
		}

		String calcName = identifiers[identifiers.length-1];
		
		String literal = null;
		
		if (getPropertyValue(PROPERTY_LITERAL) != null)
		{
		    // Collapse doubled single quotes into single ones.
			literal = ((String)getPropertyValue(PROPERTY_LITERAL)).replaceAll("''", "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		CalculatedMember calcMem;
		try
		{
		    // create a definition for the calculated member
            calcMem = new CalculatedMember(calcName, calcLevel, literal, identifiers, this);           
			if(originalV5Name != null){
                calcMem.setOriginalV5Name(originalV5Name);
                if (originalCalculatedMember != null){
                	calcMem.setCaption(originalCalculatedMember.getCaption());
                	calcMem.setOriginalCalculatedMember(originalCalculatedMember);
                	calcMem.setOriginalUniqueName(originalCalculatedMember.getUniqueName());
                	if (originalCalculatedMember instanceof CalculatedMember) {
                		calcMem.setFormatId(((CalculatedMember)originalCalculatedMember).getFormatId());
                	}
                	if (originalCalculatedMember instanceof IROLAPMember) {
                		calcMem.setLocalizedCaption(((IROLAPMember)originalCalculatedMember).getLocalizedCaption());
                	}
                }
			}
			
			// Format string
            String format = (String)getPropertyValue(XMdxCalculatedMember.PROPERTY_FORMAT);
            if(format != null){
                try{
                    // FORMAT_STRING must be a short number. Other text is logged and ignored,
                    // leaving any format copied from the original member in place.
                    Short s = Short.parseShort(format);
                    FormatId formatId = FormatId.getInstance(s);
                    if(formatId != null){
                        calcMem.setFormatId(formatId);
                    }                            
                }catch(NumberFormatException e){
                    mErrorLogger.log(e);
                }
            }
            
        								
            // A session-scoped member is evaluated once now against a fresh context made of each
            // hierarchy's default member. Unlike a statement member, it is not tied to the running
            // query's context.
            if (XMdxCalculatedMember.SESSION_STRING.equals(getPropertyValue(PROPERTY_SCOPE)))
            {
                // Get a new unique id for the calculated member and assign it to the member.
                calcMem.setMemberId(((Cube)cube).getNextSessionCalculatedMemberID());
				
				// create a new initial context using default members for each dimension!
				Provider provider = ic.getProvider();

				CrossJoinedSet contextSets;
				
				try
				{
					// initialize the cube
					((Cube)cube).initialize();
					
					// cycle through all the hierarchies
					List<IHierarchy> cubeHierarchies = ((Cube)cube).getHierarchies();
					// Holds one slot per cube hierarchy, in hierarchy order. A slot may remain
					// null when a hierarchy has no default member.
					IMember[] mems = new IMember[cubeHierarchies.size()];
					
					for (int j=0;j<cubeHierarchies.size();j++)
					{
						IHierarchy hier = cubeHierarchies.get(j);
						Dimension dim = (Dimension)hier.getDimension();
						try
						{
							// Attribute dimensions contribute a dummy member instead of a default member
							if (dim.isAttributeDimension())
							{
								mems[j] = dim.getDummyMember(hier);
							}
							else
							{
								mems[j] = hier.getDefaultMember();
							}
							if (mems[j]==null) 
							{
								XQEDebugLog.out.println("Hierarchy " + hier.getUniqueName() + " contains no default member. Creating empty initial context");
							}
						} catch (MetadataException e)
						{
							throw new MDXEngineException("X01408",e,new String[]{hier.getUniqueName()});
						}
					}
					
					Tuple t = new Tuple(mems);
					Set s = new Set(t);
					contextSets = new CrossJoinedSet(new Set[] {s});
				} catch (ProviderException e)
				{
					throw new MDXEngineException("X01425",e,new String[]{cube.getName()});
				}
				
				// Child 0 holds the calculation expression. A set is rejected because a session
				// member must give a single value.
				IXQEQueryNode calcNode = getChild(0);
				
				if (calcNode instanceof XMdxUnsignedNumericLiteral) {
					String calculationString =  (((CubicsValue)((XMdxUnsignedNumericLiteral)calcNode).executeImpl(context)).getCubicsObject()).toString();
					calcMem.setCalculationString(calculationString);
					calculationString = calcMem.getUnescapeCalculationString();
					// create new interpreter context
					InterpreterContext icontext = new InterpreterContext(provider, null);
					// copy in the session
					icontext.setSession(ic.getSession());
					// copy in the query context
					icontext.setQueryContext(ic.getQueryContext());
					// add the referring cube, which may not be the actual cube the member was in (for virtualization)
					try
					{
						icontext.setCube(cube);
					 } catch (InterpreterException e)
					 {
						 throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed,e);
					 }
					// set the initial context according to the cube and the current context
					icontext.setInitialContextSet(contextSets);
					// set this calculated member
					icontext.setRefCalcMember(calcMem);
					// set the "new" parent data context
					icontext.setXDataContext(context);
					// set the data context's new interpreter context
					context.setInterpreterContext(icontext);
						
					// Now call the library to resolve this member
					Object o = executeXMdxChildNode(0,context);
					// this is a session scope, and the value can't be a set, so this is an error!
					if (o instanceof XMdxSet)
					{
						throw new MDXEngineException("X01496",new String[]{o.toString()});
					}
				} 
				else if (calcNode instanceof XMdxSet)
				{
					throw new MDXEngineException("X01496",new String[]{calcNode.toString()});
				}
				else 
				{
					// create new interpreter context
					InterpreterContext icontext = new InterpreterContext(provider, null);
					// copy in the session
					icontext.setSession(ic.getSession());
					// copy in the query context
					icontext.setQueryContext(ic.getQueryContext());
					// add the referring cube, which may not be the actual cube the member was in (for virtualization)
					try
					{
						icontext.setCube(cube);
					} catch (InterpreterException e)
					{
						 throw new XQERuntimeException(XQEMessageKeys.MDX_ExecutionFailed,e);
					}
					// set the initial context according to the cube and the current context
					icontext.setInitialContextSet(contextSets);
					// set this calculated member
					icontext.setRefCalcMember(calcMem);
					// set the "new" parent data context
					icontext.setXDataContext(context);
					
					// set the data context's new interpreter context
					context.setInterpreterContext(icontext);

					// Now call the library to resolve this member
					Object o = executeXMdxChildNode(0, context);

					// this is a session scope, and the value can't be a set, so this is an error!
					if (o instanceof XMdxSet)
					{
						throw new MDXEngineException("X01496",new String[]{o.toString()});
					}
				}
			}
			else
			{
                //The following code is used to maintain the original CM's memberID 
	            //to cache mechanism
				IMember originalCalcMem = calcMem.getOriginalCalculatedMember();
				// Keeping the original predefined member's id lets cached results for it still
				// match.
				if(originalCalcMem != null && originalCalcMem instanceof ROLAPCalculatedMember){
					calcMem.setMemberId(((ROLAPCalculatedMember)originalCalcMem).getMemberId()); 
				}else{
					//This is defined in the query
					calcMem.setMemberId(context.getInterpreterContext().getCalculationEngine().getNextCalculatedMemberID());
				}
			}
            if (calcParent != null)
            {
               calcMem.setParentMember(calcParent);							
		    } 
			else if ( originalCalculatedMember != null ) {
				
				calcMem.setParentMember( originalCalculatedMember.getParent() );
				calcMem.setParentLevelNumber(originalCalculatedMember.getParentLevelNumber());
			}
            
            // set the member type according to its scope and origin
            if (XMdxCalculatedMember.STATEMENT_STRING.equals(getPropertyValue(PROPERTY_SCOPE))){
            	if (originalCalculatedMember != null) {
	            	calcMem.setType(MemberTypeEnum.GLOBAL_CALCULATION);
            	} else {
            		calcMem.setType(MemberTypeEnum.QUERY_CALCULATION);
            	}
            }
            else if ( XMdxCalculatedMember.SESSION_STRING.equals(getPropertyValue(PROPERTY_SCOPE)) )
            {
                calcMem.setType(MemberTypeEnum.SESSION_CALCULATION);
            }
            
            // Set the DefinitionUniqueName property of the CalculatedMember.
            // This is the string representation of the given name for the member.
            StringBuilder givenName = new StringBuilder();
            
            // If scoped to the session, then skip the leading cube name
            int jstart=0;
            // A session name starts with the cube name, which is left out of DefinitionUniqueName.
            // For example, [Sales].[Geo].[X] becomes [Geo].[X].
            if ( XMdxCalculatedMember.SESSION_STRING.equals(getPropertyValue(PROPERTY_SCOPE)) ) {jstart=1;}
            for (int j=jstart;j<identifiers.length;j++) 
            {
               String string = identifiers[j];
               givenName.append(LEFT_BRACE);
               givenName.append(string);
               givenName.append(RIGHT_BRACE);
               
               if (j<identifiers.length-1)
               {
                   givenName.append(".");
               }
            }
            
            calcMem.setProperty("DefinitionUniqueName", givenName.toString());
            
            // Now, set the unique name that people will get.
            if (calcParent != null)
            {
                calcMem.setUniqueName(calcParent.getUniqueName() + DOT_LEFT_BRACE + calcName
                        + XMdxCalculatedMember.RIGHT_BRACE);                						
            }
            else
            {
            	// Without a parent, the unique name is built under the hierarchy for
            	// hierarchy-rooted names, ROLAP cubes and TMR TM1 cubes, and under the dimension
            	// otherwise.
            	if (useHierarchyUN || (cube instanceof IROLAPCube) || ( (cube instanceof LOLAPTM1Cube) && ((LOLAPTM1Cube)cube).getDatasourceType().equals("TMR"))) {
            		calcMem.setUniqueName(h.getUniqueName() + DOT_LEFT_BRACE + calcName + RIGHT_BRACE);
            	} else {
            		calcMem.setUniqueName(d.getUniqueName() + DOT_LEFT_BRACE + calcName + RIGHT_BRACE);
            	}       
            }	        
		    
		} 
		catch (MetadataException e)
		{
			// The index i here is the one left over from the parent path loop, which may equal
			// identifiers.length-1.
			throw new MDXEngineException("X01439",e,new String[]{identifiers[i].toString()});
		}
				
		// now get data for the children of this calculated member
		// example: member [Geography].[Country].[all].[ONU] x as ( [Time].[Year].[2003], [Measures].[Revenue] ),
		// nullTag="XNull", memberCaption="Random Member", taskid="1050" ;
		// we need to include the nullTag, memberCaption and taskid in the calculated member object!
		// let's get all the children first...
		int childCount = getNumberChildren();
		// Only children that carry a name property are run as member properties; null results are
		// skipped.
		for (int j=0;j<childCount;j++)
		{
			XMdxNode childNode = (XMdxNode)getChild(j);
			String propName = (String)childNode.getPropertyValue(PROPERTY_NAME);
			if (propName != null)
			{
				Object propValue = executeXMdxChildNode(j,context);
				if (propName != null && propValue != null)
				{
					calcMem.setProperty(propName, propValue);
				}
			}
		}
		
        // Set any attributes on the XMdxCalculatedMember as properties on the calculated member
        for (Iterator<Map.Entry<String, Object>> it = getProperties().entrySet().iterator(); it.hasNext();) 
        {
            Map.Entry<String, Object> entry = it.next();
            if (entry.getKey().equalsIgnoreCase(XMdxCalculatedMember.PROPERTY_SOLVE_ORDER))
            {
                // Set the numeric solve order.
                calcMem.setSolveOrder(Integer.parseInt((String)entry.getValue()));
            } 
            else if (entry.getKey().equalsIgnoreCase(XMdxCalculatedMember.PROPERTY_CAPTION) || (entry.getKey().equalsIgnoreCase(XMdxCalculatedMember.PROPERTY_MEMBER_CAPTION)))
            {
            	// A global calculation keeps the caption copied from its original member; caption
            	// attributes from the query are ignored for it.
            	if (calcMem.getType() != MemberTypeEnum.GLOBAL_CALCULATION) {
	                // Set the member's caption in the model.
	                calcMem.setCaption((String)entry.getValue());
            	}
            }
            else
            {
                calcMem.setProperty(entry.getKey(), entry.getValue());
            }
        }
        
		return new CubicsValue(calcMem);
	}	

	private String getOriginalV5UniqueName(String uniqueName) {
		String originalName = null;
		XMdxLocal xMdxLocal = (XMdxLocal) this.getAncestorOfType(XNodeTypeEnum.XMDXLOCAL);
		HashMap<String, String> calculatedMemberMap = xMdxLocal.getCalculatedMemberUniqueNameMap();
		if (calculatedMemberMap != null){
			originalName = calculatedMemberMap.get(uniqueName);
		}
		return originalName;
	}

	private CalculatedMember getOriginalCalculatedMember(ICube cube, IHierarchy hier, String originalV5Name) {
		if (originalV5Name != null && hier instanceof IROLAPHierarchy) {
			return ((IROLAPHierarchy) hier).getOriginalCalculatedMember((IROLAPCube)cube, originalV5Name);
		}
		return null;
	}
	
	private IMember getOriginalCalculatedMeasure(IHierarchy hier, String originalV5Name) {
		if (hier.getDimension().isMeasuresDimension() && hier instanceof IROLAPHierarchy) {
			return ((IROLAPHierarchy) hier).getOriginalCalculatedMeasure(originalV5Name);
		}
		return null;
	}
		
	
}
