/*
 * Replaces a relational OLAP decoration node in an MDX query tree with a bound model identifier
 * for a measure, a level or a level property on the query's temporary cube wrapper. The wrapper
 * object is created if the node names none. apply picks the branch from the node's wrap type and
 * either looks up existing wrapper metadata by prefixed name or builds and registers new metadata.
 * It then swaps the node out of the tree and, for measures, coerces the result to a value or wraps
 * it in a set depending on its parent expression. passesNodeCondition guards apply: it requires a
 * CubeWrapper cube, requires that any referenced objects exist, and requires level n-1 to exist
 * before level n is built. Each apply finally copies the V5 source and its subqueries onto the
 * cube wrapper once, when subqueries or SQL queries are present.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelAttributeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.tabstream.MixedDMRRelUtil;
import com.norbevia.xqe.transformation.v5.tabstream.TabStreamUtil;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.DisableDMRAggregateSummaryOptimization;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class UpdateRelExpressionToLevelOrMeasure extends AbstractV5ToCogMDXTransformation
{
    /**
     * Each node-type table below is sorted by its initializer because coerceMeasureToValue looks
     * types up with Arrays.binarySearch, which gives undefined results on unsorted input.
     */
    protected static final int[] TYPES_COERCE_VALUE_EXPR_ARG2AND3          = initializeTypesCoerceValueExpressionArgs2And3();

    protected static final int[] TYPES_COERCE_OPERATORS                = initializeTypesCoerceOperators();

    protected static final int[] TYPES_COERCE_SET_ALLARGS              = initializeTypesCoerceSetAllArgs();  

    protected static final int[] TYPES_COERCE_VALUE_EXPR_ARG1 = initializeTypesCoerceValueExpressionArgs1();

    protected static final int[] TYPES_COERCE_VALUE_EXPR_ARG2 = initializeTypesCoerceValueExpressionArgs2();

    protected static final int[] TYPES_COERCE_VALUE_EXPR_IN   = initializeTypesCoerceValueExpressionIn();


    /**
     * Builds the table for functions whose second or third argument is coerced, such as the count
     * argument of a top or bottom count.
     */
    private static int[] initializeTypesCoerceValueExpressionArgs2And3()
    {
        // Node types where the measure is coerced to a value
        // only if it is the second or third argument.

        int[] types =
            {
                V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_BOTTOMPERCENT_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_BOTTOMSUM_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_FIRSTFROMSET_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_IF_EXP, 
                V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_SUBSET_FCN,
                V5ExpNodeTypeEnum.V5_EXP_TOPCOUNT_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_TOPSUM_FCN
            };
        // Sorting is required for the binary search in coerceMeasureToValue, whatever order the
        // constants are listed in.
        Arrays.sort(types);
        return types;
    }


    /**
     * Builds the table of comparison, value-expression and scalar-function nodes, where the
     * position of the measure among the operands does not matter.
     */
    private static int[] initializeTypesCoerceOperators()
    {
        // Operator node types where the measure is coerced to a value
        // if it is any of the operands.

        int[] types =
            {
                V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, 
                V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, 
                V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN
            };
        Arrays.sort(types);

        return types;
    }


    /**
     * Builds the table for aggregate within and break clauses, where the measure is wrapped in a
     * set function instead of being coerced to a value.
     */
    private static int[] initializeTypesCoerceSetAllArgs()
    {
        // Set node types where the measure is wrapped with a set expression
        // if it is any of the arguments.

        int[] types =
            {
                V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE, 
                V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE
            };
        Arrays.sort(types);

        return types;
    }


    /**
     * Builds the table for functions that coerce only their first argument.
     */
    private static int[] initializeTypesCoerceValueExpressionArgs1()
    {
        // Node types where the measure is coerced to a value
        // only if it is arg one (the first argument).

        int[] types =
            {
                V5ExpNodeTypeEnum.V5_EXP_ISEMPTY_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP, 
                V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP, 
                V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP, 
                V5ExpNodeTypeEnum.V5_EXP_LASTPERIODS_FCN,
                V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN,     
                V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP, 
                V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN
            };
        Arrays.sort(types);

        return types;
    }


    /**
     * Builds the table for functions that coerce only their second argument.
     */
    private static int[] initializeTypesCoerceValueExpressionArgs2()
    {
        // Node types where the measure is coerced to a value
        // only if it is arg 2 (the second argument).

        int[] types =
            {
                V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_LAG_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_LEAD_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN,
                V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_TAIL_FCN, 
                V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE
            };
        Arrays.sort(types);

        return types;
    }


    /**
     * Builds the table for IN expressions, checked last and only for the first argument.
     */
    private static int[] initializeTypesCoerceValueExpressionIn()
    {
        // Node types where the measure is coerced to a value
        // only if it is arg one (the first argument).

        int[] types =
            {
                V5ExpNodeTypeEnum.V5_EXP_IN_EXP
            };
        Arrays.sort(types);

        return types;
    }


    /**
     * The name, pass numbers and node types are assigned to inherited fields; the types list holds
     * only the relational OLAP decoration node type, which apply and passesNodeCondition cast to.
     */
    public UpdateRelExpressionToLevelOrMeasure()
    {
        mName = "Update a TNODE with multi-dimensional level or measure.";
        mPassNumbers = new int[] { 2, 8 };
        mTypes = new int[] { LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION };
    }

	/**
	 * Wrap type 0 yields a measure, 1 yields a level and 2 yields a level property. Any other
	 * value replaces nothing but still reaches preserveV5SourceForSubQuery. The node must sit
	 * under an MDX query whose cube is a CubeWrapper, as passesNodeCondition checks before this
	 * runs.
	 */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
	    IXQENodeFactory nodeFactory=environment.getNodeFactory();
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXFromCube fromCube = mdxQuery.getMDXFrom();
        ICube cube = fromCube.getCube();
        // The cast is only valid because passesNodeCondition rejected any cube that is not a
        // CubeWrapper.
        CubeWrapper cubeWrapper = (CubeWrapper)cube;
        RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode)node;
        Integer tp = relOLAPDeco.getWrapType();
        String name = relOLAPDeco.getWrapName();
        String caption = relOLAPDeco.getLabel();
        IDataType dt = relOLAPDeco.getDataType();
        IXQEQueryNode exp = relOLAPDeco.getExpression();
        String refName = relOLAPDeco.getWrapRefObjectName();
        String ownerName = relOLAPDeco.getWrapOwnerName();
	        
        if(tp.intValue() == 0) 
        {
            V5DataItemToMeasureWrapper measure = null;
            // A reference name points at a measure built earlier; passesNodeCondition already
            // confirmed that it exists, so no creation path is needed here.
            if (refName != null) 
            {
                // find the measure object by name directly from cube
                measure = getMeasureByName(cube, refName);
            } 
            else 
            {
                // find the measure object by name directly from cube
                measure = getMeasureByName(cube, name);                   
                // No measure under this name yet, so one is built and registered so that later
                // decorations with the same name find it through getMeasureByName.
                if (measure == null) 
                {
                    String aggr = relOLAPDeco.getAggregate();
                    V5RollupAggregateEnum rollUpAggr = relOLAPDeco.getRollupAggregate();
                    // this is a new measure, 
                    // create measure metadata object
                    Dimension measuresDim = cubeWrapper.createAndReturnMeasuresDimension();
                    Hierarchy measuresHier = (Hierarchy) measuresDim.getDefaultHierarchy();
                    Level measuresLevel = (Level) measuresHier.getLevels().get(0);

                    // The "TBmeasure_" prefix must match the one getMeasureByName adds, otherwise
                    // the new measure would never be found again and a duplicate would be created
                    // on each pass.
                    measure = new V5DataItemToMeasureWrapper(null, measuresDim, cubeWrapper.getConnection(),
                                                             "TBmeasure_"+name,
                                                             caption,
                                                             dt,
                                                             rollUpAggr.getName()); 
                    measure.setV5AggregateAttribute(aggr);
                    measure.setBinaryExpression(exp); 
                    measure.setParentMetadataObject(measuresDim);                  
                    // The measure is added both as a member of the first level of the measures
                    // hierarchy, which is what getMeasureByName scans, and as a child of the
                    // measures dimension.
                    measuresLevel.addMember(measure, null);

                    // add to the measure dimension
                    measuresDim.addChildMetadataObject(measure);

                    MixedDMRRelUtil.unwindDimentionalObjectsAndSetScopes(environment, measure);
                }
            }
            
            
            // Updates the encapsulated node's data type.
            MixedDMRRelUtil.resetDataType(measure, node);
            
            // The identifier carries both the unique name and the metadata object, so later passes
            // can resolve it without another lookup.
            V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            newNode.setIdentifier(measure.getV5UniqueName());
            newNode.setMetadata(measure);
            node.exchange(newNode);                       
            
            // Coercion runs after the exchange because it inspects the new node's parents in the
            // tree, which only exist once the node is in place.
            coerceMeasureToValue(nodeFactory, newNode);
        } 
        else if (tp.intValue() == 1) 
        {
            V5DataItemToLevelWrapper level = null;
            // Level reference names follow the form dimension_levelnumber, for example "Region_2",
            // which getLevelByName splits at the last underscore.
            if (refName != null) 
            {
                // find the level object by name directly from dimension
                level = getLevelByName(cubeWrapper, refName);                    
            } 
            else 
            {
                // find the level object by name directly from dimension
                level = getLevelByName(cubeWrapper, name);                    
                // First sight of this level, so createNewLevel builds it, and its dimension if
                // needed, inside the cube wrapper.
                if (level == null) 
                {
                    // create level in the dimension
                    level = createNewLevel(cubeWrapper, name, caption, dt, exp);
                }
            }
            V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            newNode.setIdentifier(level.getV5UniqueName());
            newNode.setMetadata(level);
            
            IXQEQueryNode parent = node.getParent();
            // A level used outside a members call is wrapped in a new members function node.
            // insertParent first hangs the identifier under that node, and then the members node
            // takes the decoration's place, giving MEMBERS(level).
            if (parent.getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN) 
            {
                IXQEQueryNode v5MembersNode = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);
                newNode.insertParent(v5MembersNode);
                node.exchange(v5MembersNode);
            } 
            else 
            {
                // Already inside a members call, so the identifier replaces the decoration
                // directly and no second members node is added.
                node.exchange(newNode);   
            }  
        } 
        else if (tp.intValue() == 2) 
        {
            // The owning level is found through the owner name, whereas the property itself is
            // found or created through the reference or wrap name.
            V5DataItemToLevelWrapper level = getLevelByName(cubeWrapper, ownerName);
            V5DataItemToLevelAttributeWrapper propObj = null;
            // Without a reference name a new property is created on the owning level; otherwise
            // the existing one, confirmed by passesNodeCondition, is reused.
            if(refName == null) 
            {
               propObj = createNewProp(cubeWrapper,
                                       level,
                                       name,
                                       caption,
                                       dt,
                                       exp);
            } 
            else 
            {
                propObj = getLevelPropByName(level, refName);
            }
            // Set model reference to the attribute wrapper.
            RSAPIDataItem item = (RSAPIDataItem)node.getPropertyValue("rsapiItem");
            // The data item's model reference is pointed at the property wrapper only if it is not
            // already an attribute wrapper, so an existing binding is left intact.
            if (item != null) 
            {
                IMetadata meta = item.getModelReference();
                if(!(meta instanceof V5DataItemToLevelAttributeWrapper)) 
                {  
                   item.setModelReference(propObj);
                }
            }
            
            V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            newNode.setIdentifier(propObj.getV5UniqueName());
            newNode.setMetadata(propObj);
            node.exchange(newNode);
        }
        // Runs for every wrap type; the method itself returns at once after the first call on a
        // given cube wrapper.
        preserveV5SourceForSubQuery(environment,nodeFactory,cubeWrapper,mdxQuery,fromCube);
	}


    /*
     * Coerces the bound measure to a value, or wraps it in a set expression,
     * depending on the type of its parent expression and the argument position.
     */
    protected void coerceMeasureToValue(IXQENodeFactory nodeFactory, IXQEQueryNode newNode)
    {
        // lastNode ends as the topmost data item above the measure, or the measure itself, because
        // that node is the actual argument in the parent's children array.
        IXQEQueryNode lastNode = newNode;
        IXQEQueryNode parentNode = newNode.getParent();

        while (parentNode.getType() == V5NodeTypeEnum.DATAITEM) 
        {
            // keep track so we will insert the 
            // function coerce under the top most XML path step
            lastNode = parentNode;
            parentNode = parentNode.getParent(); 
        }

        int type = parentNode.getType();
        int idx = Arrays.binarySearch(TYPES_COERCE_VALUE_EXPR_ARG1, type);
        if (idx >= 0) 
        {
            // pattern 
            //   BINRED(XL *)

            IXQEQueryNode[] children = parentNode.getChildren();
            // The length checks keep the index lookups from throwing when the parent has fewer
            // children than the position being tested.
            if (children.length >= 1 && children[0] == lastNode)
            {
                MixedDMRRelUtil.coerceToValue(newNode, nodeFactory);
		    }
        }
        else
        {
            idx = Arrays.binarySearch(TYPES_COERCE_VALUE_EXPR_ARG2, type);
            if (idx >= 0) 
            {
                // pattern 
                //   BINRED(* XL)

                IXQEQueryNode[] children = parentNode.getChildren();
                if (children.length >= 2 && children[1] == lastNode)
                {
                    MixedDMRRelUtil.coerceToValue(newNode, nodeFactory);
	    	    }
            }
            else
            {
                idx = Arrays.binarySearch(TYPES_COERCE_VALUE_EXPR_ARG2AND3, type);
                if (idx >= 0) 
                {
                    // pattern 
                    //   FUNC(*, XL, *)
                    //   FUNC(*, *, XL)

                    IXQEQueryNode[] children = parentNode.getChildren();
                    // Either the second or the third argument qualifies; a measure as first
                    // argument of these functions is left as is.
                    if ((children.length >= 2 && children[1] == lastNode) || (children.length >= 3 && children[2] == lastNode))
                    {
                        MixedDMRRelUtil.coerceToValue(newNode, nodeFactory);
	    	        }
                }
                else
                {
                    idx = Arrays.binarySearch(TYPES_COERCE_OPERATORS, type);
    	            if (idx >= 0) 
    	            {
                        // pattern 
                        //   NOT(XL)
                        //
                        //   BINARY(XL, *)
                        //   BINARY(*, XL)

                        IXQEQueryNode[] children = parentNode.getChildren();

                        // Any operand qualifies, so the children are scanned by identity and the
                        // loop stops at the first match.
                        for (IXQEQueryNode child : children) 
                        {
                            if (child == lastNode) 
                            {
                                MixedDMRRelUtil.coerceToValue(newNode, nodeFactory);
			                    break;
                            }
			            }

	    	        }
	    	        else
	    	        {
                        idx = Arrays.binarySearch(TYPES_COERCE_SET_ALLARGS, type);
	                    if (idx >= 0) 
	                    {
        		            IXQEQueryNode[] children = parentNode.getChildren();

        		            for (IXQEQueryNode child : children) 
        		            {
      			                if (child == lastNode) 
                                {
                                    // wrap non-dimensional value with Set expression.
                                    IXQEQueryNode setExpression = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
                                    newNode.insertParent(setExpression);
                                    break;
                                }
        		            }
	
                        }
	                    else
	                    {
	                        idx = Arrays.binarySearch(TYPES_COERCE_VALUE_EXPR_IN, type);
	                        if (idx >= 0) 
	                        {
	                            // pattern 
	                            //   IN(XL, *)

	                            IXQEQueryNode[] children = parentNode.getChildren();
	                            // Only the left-hand side of IN is coerced; a measure inside the
	                            // value list is left unchanged.
	                            if (children.length >= 1 && children[0] == lastNode)
	                            {
	                                MixedDMRRelUtil.coerceToValue(newNode, nodeFactory);
		    	            }
	                        }
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * Looks for a member named "TBmeasure_" plus the given name in the first level of the default
	 * hierarchy. Non-measure dimensions are skipped, and the search ends with null after the first
	 * measures dimension is scanned. The cast assumes any member matching that prefixed name is a
	 * V5DataItemToMeasureWrapper, as apply creates.
	 */
	protected V5DataItemToMeasureWrapper getMeasureByName(ICube cube, String refName) 
	{
        String measureName = "TBmeasure_"+refName;
        List<IDimension> dims = cube.getDimensions();
        for (IDimension dim : dims) 
        {
	        if (!dim.isMeasuresDimension()) 
	        {
	            continue;
	        } 
	        IHierarchy hier =  dim.getDefaultHierarchy();
            Level measuresLevel = (Level)hier.getLevels().get(0);
            List<IMember> mems = measuresLevel.getMembers();
            for (IMember m : mems ) 
            {
                String name = m.getName();
                if (name.equals(measureName)) 
                {
	                return (V5DataItemToMeasureWrapper)m;
                }
            }
            return null;
        }
        return null;        
    }
    
    /**
     * The dimension name is everything before the last underscore. For example, "Region_0" gives
     * the dimension "TBdimension_Region" and the level "TBlevel_Region_0". The name must contain
     * an underscore, or substring throws. The dimension is reused if an earlier level already
     * created it, so all levels of one prefix share a dimension.
     */
    protected V5DataItemToLevelWrapper createNewLevel(CubeWrapper cubeWrapper, String name, String caption, IDataType dt, IXQEQueryNode exp) 
    {
        int idx = name.lastIndexOf("_");
        String dimName = name.substring(0, idx);        

        //create a dimension and one level in that dimension
        //it is possible that the dimension already exist
        String fullDimName =  "TBdimension_" + dimName; 
        String uniqueName = UniqueNameGenerator.createUniqueName(fullDimName);
        Dimension dim = (Dimension)cubeWrapper.getDimension(uniqueName);
        if (dim == null) 
        {
            dim = TabStreamUtil.createDimensionWrapper(cubeWrapper, dimName);
        }
        String levelName = "TBlevel_" + name;
        
        // The level's text form comes from the expression's formatted text, so the expression must
        // be a V5SimpleNode or the cast throws.
        StringBuilder expTxt=new StringBuilder();
        ((V5SimpleNode)exp).writeFormattedText(expTxt);
        
        V5DataItemToLevelWrapper levelwrapper = new V5DataItemToLevelWrapper(dim, 
                                                                             dim.getCube().getConnection(),
                                                                             levelName,
                                                                             caption,
                                                                             dt,
                                                                             expTxt.toString());
        levelwrapper.setBinaryExpression(exp);
        Hierarchy hierarchy = (Hierarchy)dim.getDefaultHierarchy();
        // Levels are added in the order decorations are processed; passesNodeCondition, through
        // parentLevelCreated, holds back level n until level n-1 exists in this hierarchy.
        hierarchy.addLevel(levelwrapper);
        
        levelwrapper.setProperty("ReturnRaw", Boolean.TRUE);
        return levelwrapper;
    }

    /**
     * For measures, returns false only when a reference name names a measure that is missing. For
     * levels, returns false when a referenced level is missing, or when level n is new and level
     * n-1 has not been built yet. For instance, "Region_2" requires "TBlevel_Region_1" to exist,
     * while "Region_0" always passes. Other wrap types always pass.
     */
    protected boolean parentLevelCreated(CubeWrapper cube, RelationalOlapDecorationNode node) 
    {
        //traverse to the parent level, if the parent level does not exist, then return false
        //to skip the transformation for the current node. 
        Integer tp = node.getWrapType();
        String name = node.getWrapName();
        
        if(tp.intValue() == 0) 
        {
            String refName = node.getWrapRefObjectName();
            if (refName != null) 
            {
                // find the measure object by name directly from cube
                V5DataItemToMeasureWrapper measure = getMeasureByName(cube, refName);
                return (measure != null);
            } 
            else 
            {
               return true;
            }
        } 
        else if (tp.intValue() == 1) 
        {
            String refName = node.getWrapRefObjectName();
            if (refName != null) 
            {
                V5DataItemToLevelWrapper level = getLevelByName(cube, refName);
                return (level != null);
            }
            // The suffix after the last underscore must parse as an integer, or Integer.parseInt
            // throws NumberFormatException.
            int idx = name.lastIndexOf("_");
            String levelName = name.substring(idx+1);            
            int levelIdx = Integer.parseInt(levelName);
            if (levelIdx == 0 ) 
            {
                return true;
            }
            
            String dimName = name.substring(0, idx);        

            //Search the dimension
            String fullDimName =  "TBdimension_" + dimName; 
            String uniqueName = UniqueNameGenerator.createUniqueName(fullDimName);
            Dimension dim = (Dimension)cube.getDimension(uniqueName);
            // A missing dimension means not even level 0 has been built for this prefix, so a
            // later level cannot be placed yet.
            if (dim == null) 
            {
               return false;
            }
            
            int preLevel = levelIdx-1;
            String preLevelName =  dimName + "_" + Integer.toString(preLevel); 
            IHierarchy hier = dim.getDefaultHierarchy();
            
            //Search the pre level by name
            String uniqueLevelName = UniqueNameGenerator.createUniqueName(dim.getName(), 
                    hier.getName(), 
                    "TBlevel_" + preLevelName);
            // The previous level is looked up by the same three-part unique name that
            // getLevelByName uses.
            return (hier.getLevel(uniqueLevelName) != null);
        } 
        return true;
    }

    
    /**
     * The dimension is found by the unique name of "TBdimension_" plus the prefix, and the level
     * by the unique name of the dimension, its default hierarchy and "TBlevel_" plus the full
     * reference name. The method returns null if either is absent, and the reference name must
     * contain an underscore.
     */
    protected V5DataItemToLevelWrapper getLevelByName(ICube cube, String refName)
    {
        // refName is <dimName>_<levelnum>, split off the dimension name first
        int idx = refName.lastIndexOf("_");        
        String dimName = refName.substring(0, idx);        

        //Search the dimension
        String fullDimName =  "TBdimension_" + dimName; 
        String uniqueName = UniqueNameGenerator.createUniqueName(fullDimName);
        Dimension dim = (Dimension)cube.getDimension(uniqueName);
        if (dim == null) 
        {
            return null;
        }
        IHierarchy hier = dim.getDefaultHierarchy();

        //Search the level by name
        String uniqueLevelName = UniqueNameGenerator.createUniqueName(dim.getName(), 
                hier.getName(), 
                "TBlevel_" + refName);
        return (V5DataItemToLevelWrapper)hier.getLevel(uniqueLevelName);
    }
    /**
     * Creates a property named "TBproperty_" plus the given name and registers it as a child of
     * the level, which is where getLevelPropByName searches.
     */
    protected V5DataItemToLevelAttributeWrapper createNewProp(CubeWrapper cubeWrapper,
            V5DataItemToLevelWrapper level,
            String name,
            String caption,
            IDataType dt,
            IXQEQueryNode exp) 
    {
        String propName = "TBproperty_".concat(name);
        V5DataItemToLevelAttributeWrapper propObj = new V5DataItemToLevelAttributeWrapper(cubeWrapper.getConnection(),
                                                               (Dimension)level.getDimension(),
                                                               level,
                                                               propName,
                                                               dt);
        level.addChildMetadataObject(propObj);
        propObj.setBinaryExpression(exp);
        return propObj;
    }    
    /**
     * Scans only the level's direct child metadata for an attribute wrapper whose name equals the
     * same "TBproperty_" prefix; a null child list or no match returns null.
     */
    protected V5DataItemToLevelAttributeWrapper getLevelPropByName(V5DataItemToLevelWrapper level, String name)
    {        
        String propName = "TBproperty_".concat(name);
        List<IMetadata> childrenMeta = level.getChildMetadataObjects();
        if (childrenMeta != null) 
        {
            for (IMetadata meta : childrenMeta) 
            {
                if (meta instanceof V5DataItemToLevelAttributeWrapper) 
                {
                    V5DataItemToLevelAttributeWrapper prop = (V5DataItemToLevelAttributeWrapper)meta;
                    if(prop.getName().equals(propName)) 
                    {
                        return prop;
                    }
                }                    
            }
        }
        return null;
    }    


    /*
     * If sub-queries or SQL queries exist then save a copy of the original
     * V5 source and the sub-queries in a new query set on the cube wrapper.
     */
    protected void preserveV5SourceForSubQuery(PlanningEnvironment environment,
                                      IXQENodeFactory nodeFactory,
                                      CubeWrapper cubeWrapper,
                                      MDXQuery mdxQuery,
                                      MDXFromCube fromCube)
    {

        // The copied query set is stored on the cube wrapper, so its presence marks that this work
        // has already been done for this cube.
        V5QuerySet v5QuerySet = cubeWrapper.getV5QuerySetForV5Source();
        if (v5QuerySet != null) 
        {
            // has been saved already.
            return;
        }
        
        V5Query thisV5Query = mdxQuery.getRefV5Query();
        V5QuerySet thisV5QuerySet = (V5QuerySet)thisV5Query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

        // Collect all subqueries and their dependents
        // The names are queryreference names
        HashSet<String> allSubqueries = new HashSet<String>();
        // Fills the set with the query-reference names of every subquery the current query uses,
        // including indirect dependents.
        MixedDMRRelUtil.getAllSubQueryNamesFromV5Query(thisV5Query, environment, thisV5QuerySet, allSubqueries);
        
        // Nothing needs preserving when there are no subqueries and the source has no SQL query
        // children; the early return leaves the cube wrapper without a query set.
        if (allSubqueries.isEmpty()) 
        {
            // if no subquery node exists, no needs to do this
            V5Source v5Src = thisV5Query.getV5Source();
            IXQEQueryNode[] sqlQueries = v5Src.getChildrenOfType(V5NodeTypeEnum.SQLQUERY);
            if (sqlQueries.length == 0) 
            {
                return;
            }
        }

        // create a new V5QuerySet
        v5QuerySet = (V5QuerySet)nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
        // The set is registered on the wrapper before it is filled; later additions still show,
        // because the same object is stored.
        cubeWrapper.setV5QuerySetForV5Source(v5QuerySet);
        
        // create a new V5Query with the given query reference name
        V5Query query = (V5Query)nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        v5QuerySet.addChild(query);
        query.setV5QueryName("mixedDMRRelational");
        // The query named "mixedDMRRelational" holds a deep copy of the current source, so later
        // rewrites of the live tree do not alter it.
        query.addChild(nodeFactory.deepCopyNode(thisV5Query.getV5Source()));
        
        // add all found sub queries
        for (String subName : allSubqueries) 
        {
            // Skips names already present in the new set, so a subquery reached through more than
            // one path is copied only once.
            if (v5QuerySet.getV5Query(subName) != null) 
            {
                // some subquery could be added due to other using this query
                continue;
            }
            
            // Deep copy the subquery node so the original tree stays unchanged.
            V5Query orgV5Query = thisV5QuerySet.getV5Query(subName);
            V5Query copyV5Query = (V5Query)nodeFactory.deepCopyNode(orgV5Query);
            v5QuerySet.addChild(copyV5Query);        
            
            // mark the value sets as report detail unless already set.
            IXQEQueryNode[] valueSets = copyV5Query.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
            for (IXQEQueryNode vs : valueSets) 
            {
                // Only value sets with no "isReportDetail" value yet are flagged, so an explicit
                // setting, true or false, is kept.
                if (vs.getPropertyValue("isReportDetail") == null) 
                {
                    ((V5ValueSet)vs).setIsReportDetail(true);
                }
            }   
        }

        // Only switch the data source if the cube wrapper
        // doesn't already have a relational data source.
        IModelDataSource modelDS = cubeWrapper.getModelDataSource();
        
        // The relational data source is installed only when the wrapper has no data source or a
        // non-relational one. The DMR aggregate summary optimization level is adjusted only in the
        // same case.
        if(modelDS == null || !modelDS.isRelational())
        {
            // Set the relational data source on the cube wrapper.
            TabStreamUtil.createCubeWrapperAndSetRelDatasource(environment,cubeWrapper,fromCube,
                                                               thisV5Query.getV5Source(), 
                                                               thisV5QuerySet,
                                          thisV5Query.getGovernors());

            DisableDMRAggregateSummaryOptimization.setDMRAggregateSummaryOptimizationLevel(mdxQuery);            
        }
    }

	
	/**
	 * A non-CubeWrapper cube fails immediately, and the instanceof test also covers a null cube.
	 * When a reference or owner name is given, the named measure, level or property must already
	 * exist. Finally, parentLevelCreated must agree. A true result is traced as accepted and any
	 * false result is traced as rejected.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		
        RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode)node;
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery)relOLAPDeco.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        ICube cube = mdxQuery.getMDXFrom().getCube();
                
        boolean status = cube!=null && cube instanceof CubeWrapper;
        if(status) 
        { 
            Integer tp = relOLAPDeco.getWrapType();
            String refName = relOLAPDeco.getWrapRefObjectName();
            String ownerName = relOLAPDeco.getWrapOwnerName();

            // Checks run only when the node refers to existing objects; nodes that will create new
            // metadata skip straight to the parent-level check.
            if ((ownerName != null) || (refName != null)) 
            {

                if(tp.intValue() == 0) 
                {
                    V5DataItemToMeasureWrapper realMeasure = getMeasureByName(cube, refName);
                    status = (realMeasure != null);
                } 
                else if (tp.intValue() == 1) 
                {
                    V5DataItemToLevelWrapper realLevel = getLevelByName(cube, refName);
                    status = (realLevel != null);
                } 
                else if (tp.intValue() == 2) 
                {
                    if (ownerName != null) 
                    {
                        V5DataItemToLevelWrapper realLevel = getLevelByName(cube, ownerName);
                        status = (realLevel != null);
                        
                        // For properties, the owning level must exist, and when a reference name
                        // is also given, the named property must exist on that level.
                        if (status && refName != null) 
                        {
                          V5DataItemToLevelAttributeWrapper realLevelProp = getLevelPropByName(realLevel, refName);
                          status = (realLevelProp != null);
                        }
                    }
                }
            }
        }
        
        if (status) 
        {  
            status = parentLevelCreated((CubeWrapper) cube, relOLAPDeco);
        }

        if (status) 
        {
            traceNodeCondition(true, "The TNODE is for a relational expression to be wrapped within a level or measure.", trace);
        }
        else
        {
            traceNodeCondition(false, "The MDX query is not for a temporary cube (CubeWrapper).", trace);
            return false;
        }
            
        return true;
    }
}
