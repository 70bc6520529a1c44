package com.norbevia.xqemoser.time;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEAbortGetParametersQueryException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTree;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqemoser.IMoserModule;
import com.norbevia.xqemoser.MoserBaseMetadata;
import com.norbevia.xqemoser.MoserCalculation;
import com.norbevia.xqemoser.MoserEnv;
import com.norbevia.xqemoser.MoserFacet;
import com.norbevia.xqemoser.MoserFilter;
import com.norbevia.xqemoser.MoserItemNormalization;
import com.norbevia.xqemoser.MoserMember;
import com.norbevia.xqemoser.MoserModule;
import com.norbevia.xqemoser.MoserModuleManager;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqemoser.MoserRelationship;
import com.norbevia.xqemoser.QsClassifierType;
import com.ibm.bi.platform.moser.common.utils.FormatConverter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public final class MoserTimeUtil {	
	
	public static final String STR_EQ = " = ";
	public static final String STR_BETWEEN = " between ";
	public static final String STR_AND = " and ";
	public static final String STR_CAST = "cast(";
	public static final String STR_AS_DATE = " as date)";
	
	//TODO For the time being, we are not consider the effect of variables to the filter
	//revisit the time filters 
	
	/**
	 * Creates a calculation from its JSON definition, e.g.
	 * {
	 *   "identifier" : "...",
	 *   "label" : "...",
	 *   "expression" : "...",
	 *   "regularAggregate" : "..."
	 * }
	 * 
	 * @param module
	 * @param qs
	 * @param jQI
	 * @param pParentObj
	 * @param locationIdx
	 */
	public static MoserCalculation initializeItemCalculation(IMoserModule module, MoserQuerySubject qs, JSONObject jQI,
			IMetadata pParentObj, int locationIdx)
	{
		String id = (String)jQI.get("identifier");
		String label = (String)jQI.get("label");
		MoserCalculation calc = new MoserCalculation(module.getMetadataConnection().getNextId(), id, label, locationIdx);
		calc.setScopesForExpr(MoserQuerySubject.QUERYSUBJECT_AND_MODULE);
		calc.setParentModule((MoserModule)module);
		((MoserModule)module).addCalculation(calc);
		calc.setDefaultLocale(((MoserModule)module).getExpressionLocale());
		
		String parentV5UName = null;
		String parentUniqueID = null;
		
		if (pParentObj != null)
		{
			
			calc.setParent(pParentObj);
			parentV5UName = MoserModuleUtil.getV5UniqueName(pParentObj);
			parentUniqueID = MoserModuleUtil.getUniqueId(pParentObj);
		}
		else
		{
			if (qs != null)
			{
				calc.setParent(qs);
				parentV5UName = qs.getV5UniqueName();
				parentUniqueID = qs.getUniqueID();
			}
			else
			{
				// no parent
				parentV5UName = ((MoserModule)module).getUniqueName();
				parentUniqueID = ((MoserModule)module).getUniqueName();
			}

		}
		
		// Unique IDs are dotted paths under the nearest parent: the explicit parent first, then
		// the query subject, then the module.
		calc.setUniqueID(parentUniqueID + "." + calc.getName());
		calc.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(parentV5UName, calc.getName()));		
		
		String expr = (String)jQI.get("expression");
		calc.setExpression(expr);
		
		String regAgg = (String)jQI.get("regularAggregate");
		if (regAgg != null)
		{
			calc.setRegularAggregate(regAgg);
		}

		//registered last, once the unique names are set up
		((MoserModule)module).registerExpressionObject(calc.getUniqueID(), calc);
		
		return calc;
	}
	
	
	/**
	 * A filter is defined 
	 * {
	 *   "classifier" : "filter",
	 *   "identifier" : "[TextualDay Select] is not null",
	 *   "expression" : "[w_RS_UTIL_MDA].[TextualDay Select] is not null"
	 * }
	 * 
	 * @param module
	 * @param qs
	 * @param jFilter
	 * @param pObj
	 * @param location
	 */
	public static void initializeItemFilter(IMoserModule module, MoserQuerySubject qs, JSONObject jFilter, IMetadata pObj, int location)
	{
		String id = (String)jFilter.get("identifier");
		MoserFilter filter = new MoserFilter(module.getMetadataConnection().getNextId(), id, location);
		filter.setParent(qs);
		filter.setParentModule((MoserModule)module);
		((MoserModule)module).addFilter(filter);
		filter.setDefaultLocale(((MoserModule)module).getExpressionLocale());
		
		String parentV5UName = null;
		String parentUniqueID = null;

		if (pObj != null)
		{
			filter.setParent(pObj);
		}
		else
		{
			filter.setParent(qs);
		}
		
		// The naming parent is the enclosing query item or calculation if there is one, otherwise
		// the query subject, even when pObj is some other kind of object.
		IMetadata pQIorCalc = MoserModuleUtil.getParentQueryItemOrCalculation(pObj);
		if (pQIorCalc != null)
		{
			parentV5UName = MoserModuleUtil.getV5UniqueName(pQIorCalc);
			parentUniqueID = MoserModuleUtil.getUniqueId(pQIorCalc);
		}
		else
		{
			parentV5UName = qs.getV5UniqueName();
			parentUniqueID = qs.getUniqueID();
		}
		
		filter.setUniqueID(parentUniqueID + "." + filter.getName());
		filter.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(parentV5UName, filter.getName()));		
		
		String expr = (String)jFilter.get("expression");
		filter.setExpression(expr);

		//registered last, once the unique names are set up
		((MoserModule)module).registerExpressionObject(filter.getUniqueID(), filter);

	}
	
	/**
	 * If a query item has "split" defined, a many to one view needs to be added to the parent query subject
	 * to form a dimensional structure. A new query subject for the child is created.
	 * example: create a relationship between "Transactional" and "Time" so that a 
	 * convert date operation can be done at date time level.
		"querySubjects": [
			     {
			         "identifier": "Time",
			         "queryItems": [
			             {
			                 "identifier": "TimeKey",
			                 "scale": 0,
			                 "split": [
			                     {
			                         "ref": "/Time.Gregorian"
			                     }
			                 ]
			             }
			         ]
			     },
			     {
			         "identifier": "Transactional",
			         "queryItems": [
			             {
			                 "identifier": "TimeKey",
			                 "scale": 0
			             }
			         ]
			     }
			 ]	   
	 * 
	 * @param module
	 * @param spQS query subject owning the split item
	 * @param spQI query item with the split reference to the calendar QS
	 */
	public static void createQSforSplitDefinition(MoserModule module, MoserQuerySubject spQS, MoserQueryItem spQI)
	{
		String ref = spQI.getSplitRef();

		// A split reference that is null, empty or "none" in any letter case means no split, and
		// nothing is created.
		if (ref == null || ref.isEmpty() || 
			"none".equalsIgnoreCase(ref))
		{
			return;
		}
		
		// find out corresponding primary key of the QS
		MoserQuerySubject calendarQS = null;
		try
		{
			calendarQS = (MoserQuerySubject)module.getQuerySubjectByUName(ref);
		}
		catch (Exception ex)
		{
			if (MoserModuleManager.loggingEnabled())
			{
				MoserModuleManager.log(LogLevel.TRACE, ex.getLocalizedMessage());
			}
			return;
		}
		
		// something goes wrong if it cannot be found
		if (calendarQS == null)
		{
			return;
		}
			
		MoserItemNormalization itemNorm = calendarQS.getItemNormalization();
		if (itemNorm == null)
		{
			return;
		}
		
		MoserQueryItem pkQI = null;
		//Logically we should be able to find a qs in compatible to the calendarQS. If types do not match, there may be problems
		List<List<MoserQueryItem>> keys = itemNorm.getUniqueKeys();
		IDataType leftDT = spQI.getDataType();

		for (List<MoserQueryItem> k : keys)
		{
			// Only single-column unique keys can serve as the join target; composite keys are
			// skipped.
			if (k.size() != 1)
			{
				continue;
			}
			
			IDataType dt = k.get(0).getDataType();
			// The first key whose type is compatible with the split item wins, so the order of the
			// unique keys decides the join column.
			if (DataTypeComparator.areCompatibleDataTypes(leftDT, dt))
			{
				pkQI = k.get(0);
				break;
			}
		}

		// no proper match found
		if (pkQI == null)
		{
			return;
		}
		
		// right name is hard to ensure unique 
		String newQSId = spQS.getName() + "." + spQI.getName();
		MoserQuerySubject newQS = new MoserQuerySubject(module.getMetadataConnection().getNextId(), 
				                                      newQSId, -1);
		// The copy is transient with location -1, which keeps it out of the position-indexed model
		// content.
		newQS.setIsTransient(true);
		newQS.setParentModule(module);
		module.addQuerySubject(newQS);		
		newQS.setClassifier(QsClassifierType.QUERY_SUBJECT);
		newQS.setDefinitionType("modelQuery");
		newQS.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.MODELQUERYSUBJECT);
	    newQS.setUniqueID(module.getUniqueName() + "." + newQS.getName());
	    newQS.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(module.getUniqueName(),  newQS.getName()));

	    MoserQueryItem newPKQI = null;
	    
	    List<IMetadata> qis = calendarQS.getQueryItemsAndMeasures();
	    int qiPos = 0;
	    for (IMetadata md : qis)
		{
			MoserQueryItem cQI = (MoserQueryItem)md;

			MoserQueryItem newQI = new MoserQueryItem(module.getMetadataConnection().getNextId(), 
					cQI.getName(), qiPos);
			qiPos++;
			
			newQI.setQuerySubject(newQS);
			newQS.addQueryItem(newQI);
			newQI.setDefaultLocale(module.getExpressionLocale());

		    newQI.setUniqueID(newQS.getUniqueID() + "." + newQI.getName());
		    newQI.setV5UniqueName(UniqueNameGenerator.appendUniqueName(newQS.getV5UniqueName(), newQI.getName()));
		    
		    newQI.setUsage(cQI.getUsage());
		    newQI.setDataType(cQI.getDataType());
		    newQI.setIsNullable(cQI.isNullable());
		    newQI.setRegularAggregate(cQI.getRegularAggregate());
		    newQI.setFormat(cQI.getFormat());
		    
		    // Each copied item is an expression that points back to the calendar item, so the copy
		    // carries the calendar's values.
		    newQI.setExpression(cQI.getV5UniqueName());
		    newQI.setFacet((MoserFacet)cQI.getFacet());
		    
			module.registerExpressionObject(newQI.getUniqueID(), newQI);	
			
			if (pkQI.equals(cQI))
			{
				newPKQI = newQI;
			}
	

		}
	    
	    //join the split query subject to the copied calendar QS
		String newJoinName = spQS.getName() + "_" + newQS.getName();
	    MoserRelationship r = new MoserRelationship(module.getMetadataConnection().getNextId(), newJoinName);
	    r.setLeftRefObject(spQS);
	    r.setLeftRefObjectId(spQS.getID());
	    r.setLeftCardinality(IRelationship.Cardinality.ONE_MANY);

	    r.setRightRefObject(newQS);
	    r.setRightRefObjectId(newQS.getID());
	    r.setRightCardinality(IRelationship.Cardinality.ONE_ONE);

	    // newPKQI is never null here, because pkQI comes from the calendar's own unique keys and
	    // every calendar item is copied.
	    IDataType rightDT = newPKQI.getDataType();
	    
	    boolean toDateType = false;
	    // A cast is used only when exactly one side is a date type; the side that is not a date is
	    // wrapped, e.g. timestamp = date becomes cast(ts as date) = date.
	    if (!leftDT.equals(rightDT))
	    {
	    	toDateType = leftDT.equals(DateType.DATETYPE) || rightDT.equals(DateType.DATETYPE);	    	
	    }
	    
	    StringBuilder sb = new StringBuilder();
	    if (toDateType && leftDT.equals(DateType.DATETYPE) == false)
	    {
	    	sb.append(STR_CAST);
	    	sb.append(UniqueNameGenerator.appendUniqueName(spQS.getV5UniqueName(), spQI.getName()));
	    	sb.append(STR_AS_DATE);
	    }
	    else
	    {
			sb.append(UniqueNameGenerator.appendUniqueName(spQS.getV5UniqueName(), spQI.getName()));	    	
	    }
	    
	    sb.append(STR_EQ);

	    if (toDateType && rightDT.equals(DateType.DATETYPE) == false)
	    {
	    	sb.append(STR_CAST);
	    	sb.append(UniqueNameGenerator.appendUniqueName(newQS.getV5UniqueName(), newPKQI.getName()));
	    	sb.append(STR_AS_DATE);
	    }
	    else
	    {
			sb.append(UniqueNameGenerator.appendUniqueName(newQS.getV5UniqueName(), newPKQI.getName()));	    	
	    }

	    r.setExpression(sb.toString());
	    r.setUniqueID(module.getUniqueName() + "." + newJoinName);
	    r.setDefaultLocale(module.getExpressionLocale());
	    spQS.setInvolvedInJoins(true);
	    newQS.setInvolvedInJoins(true);	   
	    
	    r.setParentModule(module);
	    module.addRelationship(r);
	}
	
	/**
	 * Creates a time query subject; the calendar type is taken from the part of
	 * "querySubjectUsage" following "time/".
	 * @param jQS
	 * @param module
	 * @param userPassport
	 * @param c
	 * @param cookiesToMoser
	 * @param bTop
	 * @param env
	 * @param fc
	 */
	public static void createTimeQuerySubject(JSONObject jQS, IMoserModule module, String userPassport,
			List<MoserModuleUtil.ExpressionResolveContext> c,
			Map<String, String> cookiesToMoser,
			boolean bTop,
			MoserEnv env,
			FormatConverter fc)
	{
			String name = (String)jQS.get("identifier");
			MoserTimeQuerySubject qs = new MoserTimeQuerySubject(module.getMetadataConnection().getNextId(), name);
			qs.setParentModule((MoserModule)module);
			((MoserModule)module).addQuerySubject(qs);		
			qs.setDefaultLocale(((MoserModule)module).getExpressionLocale());
			qs.setClassifier(QsClassifierType.QUERY_SUBJECT);
			String qsUsage = (String)jQS.get("querySubjectUsage");
			
			// The usage must start with "time"; a null usage throws. If no "/" follows, the
			// calendar type is left unset.
			String calendarType = qsUsage.substring("time".length());
			if (calendarType.startsWith("/"))
			{
				calendarType = calendarType.substring(1);
				CalendarType tp = CalendarType.fromValue(calendarType);
				qs.setCalendarType(tp);
			}
			
			MoserModuleUtil.initializeQuerySubject(module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);
			
		    //TODO Eventually, autocreate a set of predefined calculation/filter
	}
	
	/**
	 * 
	 * @param module
	 * @param qs
	 * @param qi
	 * @param calcMembers member is a list of named calculation which has one calc

	 * "calculatedMember": [                                                                            
                                                                                                          
                {                                                                                         
                    "classifier": "calculatedMember",                                                     
                    "identifier": "ParallelPeriodToDate",                                                 
                    "expression": "_members_set(\"PVS.[DemoTimeDimension]\",\"_distance(@,\"\"~\"\")+0\",",
                    "regularAggregate": "repeatedValue"                                                   
                },                                                                                        
                {                                                                                         
                    "classifier": "calculatedMember",                                                     
                    "identifier": "PeriodToDate",                                                         
                    "expression": "_members_set(\"PVS.[DemoTimeDimension]\",\"_distance(@,\"\"~\"\")<=0\",",
                    "regularAggregate": "repeatedValue"                                                   
                }                                                                                         
            ]                                                                                             

	 */
	public static void initializeTimePeriod(IMoserModule module, MoserTimeQuerySubject qs, MoserQueryItem qi, JSONArray calcMembers)
	{

		if (calcMembers == null || calcMembers.size() == 0)
		{
			return;
		}
		
		for (int i = 0; i < calcMembers.size(); i++)
		{
			JSONObject calc = (JSONObject)calcMembers.get(i);
			String id = (String)calc.get("identifier");
			TimePeriodType tp = TimePeriodType.fromValue(id);
			String expr = (String)calc.get("expression");
			createMoserTimePeriod(module, qs, qi, tp, id, expr);
		}
		
	}

	protected static MoserTimePeriod createMoserTimePeriod(IMoserModule module, MoserTimeQuerySubject qs, MoserQueryItem qi, TimePeriodType tp, String id, String expr)
	{
		
			
		 MoserTimePeriod tmP = new MoserTimePeriod(module.getMetadataConnection().getNextId(), id, tp);
		 tmP.setOwnerQueryItem(qi);
		 qi.addTimePeriod(tmP);
		 
		 if (expr != null)
		 {
			 tmP.setExpression(expr);
		 }


		 // Only AS_OF_DATE periods are indexed on the query subject, which is how
		 // getAnchorTimePeriod finds them.
		 if (tp == TimePeriodType.AS_OF_DATE)
		 {
			 qs.addTimePeriod(tp, tmP);
		 }

		 String uniqueId = qs.getName() + "." + qi.getName() + "." + id;
		 
		 tmP.setUniqueID(uniqueId); 
		 ((MoserModule)module).registerExpressionObject(uniqueId, tmP);
		
		return tmP;
	}
	
	/**
	 * 
	 * @param module
	 * @param qs
	 * @param qi
	 * @param split list of references to calendar query subjects
		 "split": [                                                                         
            {                                                                              
                "ref": "/_SAS_Model_Auto.DemoProductLook"                                  
            }                                                                              
        ]                                                                                  
	 */
	public static void initializeSplitDefinition(MoserModule module, MoserQuerySubject qs, MoserQueryItem qi, JSONArray split)
	{

		if (split == null || split.size() == 0)
		{
			return;
		}
		
		//TODO ugly nesting. improve this code
		for (int i = 0; i < split.size(); i++)
		{
			JSONObject sp = (JSONObject)split.get(i);
			String ref = (String)sp.get("ref");
			MoserQuerySubject calendarQS = (MoserQuerySubject)module.getQuerySubjectByUName(ref);
			if (calendarQS != null)
			{
			    List<IMetadata> qis = calendarQS.getQueryItemsAndMeasures();

			    for (IMetadata md : qis)
				{
					MoserQueryItem cQI = (MoserQueryItem)md;
					
					List<MoserTimePeriod> cPeriods = cQI.getTimePeriods();
					
					for (MoserTimePeriod cp : cPeriods)
					{
						// The copy's id is prefixed with the owning subject and item, so splits
						// from several items onto one calendar stay distinct.
						String uniqueId = qs.getName() + "." + qi.getName() + "." + cp.getUniqueID();
						MoserTimePeriod tmP = new MoserTimePeriod(module.getMetadataConnection().getNextId(), 
																uniqueId, 
																cp.getType());
						
						tmP.setOwnerQueryItem(qi);
						tmP.setTargetPeriod(cp);
						qi.addTimePeriod(tmP);
						
						 tmP.setUniqueID(uniqueId); 
						 module.registerExpressionObject(uniqueId, tmP);
					}

				}
				
			}

		}

	}
	
	/**
	 * Create A filter for MoserTimePeriod.
	 * 
	 * 
	 * @param environment
	 * @param tp
	 * @return
	 */
	public static IXQEQueryNode createFilter(PlanningEnvironment environment, MoserTimePeriod tp)
	{
		MoserQueryItem dateCol = tp.getOwnerQueryItem();
		MoserBaseMetadata target = tp.getTargetPeriod();
		
		// Only periods copied from a calendar through a split have a time-period target; for any
		// other kind the result is null.
		if (!(target instanceof MoserTimePeriod))
		{
			return null;
		}
			
		MoserTimePeriod timePeriod = (MoserTimePeriod)target;
		
		TimePeriodType tpType = timePeriod.getType();

		if (tpType == TimePeriodType.PERIOD_TO_DATE)
		{
			return createPeriodToDateFilter(environment, dateCol, timePeriod, TimePeriodType.AS_OF_DATE);
		}

		if (tpType == TimePeriodType.PY_PERIOD_TO_DATE)
		{
			return createPeriodToDateFilter(environment, dateCol, timePeriod, TimePeriodType.PY_AS_OF_DATE);
		}
		
		return null;
		
	}

	/**
	 * Create A calculation for MoserTimePeriod.
	 * 
	 * 
	 * @param environment
	 * @param moserMember
	 * @param tp
	 * @return
	 */
	public static IXQEQueryNode createCalculation(PlanningEnvironment environment, MoserMember moserMember, MoserTimePeriod tp)
	{
		MoserQueryItem measure = moserMember.getOwnerQueryItem();
		MoserQueryItem dateCol = tp.getOwnerQueryItem();
		MoserBaseMetadata target = tp.getTargetPeriod();
		
		if (!(target instanceof MoserTimePeriod))
		{
			return null;
		}
			
		MoserTimePeriod timePeriod = (MoserTimePeriod)target;
		
		TimePeriodType tpType = timePeriod.getType();

		if (tpType == TimePeriodType.PERIOD_TO_DATE)
		{
			return createPeriodToDate(environment, measure, dateCol, timePeriod, TimePeriodType.AS_OF_DATE);
		}

		if (tpType == TimePeriodType.PY_PERIOD_TO_DATE)
		{
			return createPeriodToDate(environment, measure, dateCol, timePeriod, TimePeriodType.PY_AS_OF_DATE);
		}
		
		if (tpType == TimePeriodType.PERIOD_TO_DATE_CHANGE_PY)
		{
			// (PTD - PYPTD)

			IXQEQueryNode a = createPeriodToDate(environment, measure, dateCol, timePeriod, TimePeriodType.AS_OF_DATE);
			// Both operands go through the shared cache, so the PTD half reuses any calculation
			// already made for a plain PERIOD_TO_DATE request with the same inputs.
			IXQEQueryNode b = createPeriodToDate(environment, measure, dateCol, timePeriod, TimePeriodType.PY_AS_OF_DATE);

			XQENodeFactory nodeFactory = environment.getNodeFactory();
			// value expression node
			V5ValueExpression minusOp = ((V5ValueExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP));
			// subtraction
			minusOp.setSubType(V5ValueExpression.SUBTYPE_MINUS);
			minusOp.addChild(a);
			minusOp.addChild(b);
			return minusOp;
		}

		
		return null;
		
	}

	/**
	 * Only PERIOD_TO_DATE_CHANGE_PY is renamed, to the PTD or PY PTD value depending on the
	 * anchor; any other type, or that type with another anchor, keeps the time period's own name.
	 */
	protected static String adjustTimePeriodName(MoserTimePeriod timePeriod, TimePeriodType anchor)
	{
		String rt = null;
		TimePeriodType tpType = timePeriod.getType();
		
		if (tpType == TimePeriodType.PERIOD_TO_DATE_CHANGE_PY)
		{
			if (anchor == TimePeriodType.AS_OF_DATE)
			{
				rt = TimePeriodType.PERIOD_TO_DATE.value(); 
			}
			else
			if (anchor == TimePeriodType.PY_AS_OF_DATE)
			{
				rt = TimePeriodType.PY_PERIOD_TO_DATE.value();
			}
		}
		
		if (rt != null)
		{
			return rt;			
		}
		
		return timePeriod.getName();
	}
	
	/**
	 * 
	 * @param environment
	 * @param dateCol
	 * @param timePeriod
	 * @param anchor
	 * @return
	 */
	protected static IXQEQueryNode createPeriodToDateFilter(PlanningEnvironment environment, 
			                                                  MoserQueryItem dateCol, 
			                                                  MoserTimePeriod timePeriod, 
			                                                  TimePeriodType anchor)
	{

		// [leftCol].name = ASOFDATE.rightCol
		// PTD(dateCol, ASOFDATE.dateCol) 		
		StringBuilder sb = new StringBuilder();

		sb.append(dateCol.getQuerySubject().getName());		
		sb.append("_");
		
		sb.append(dateCol.getName());	
		sb.append("_");
		
		sb.append(timePeriod.getOwnerQueryItem().getQuerySubject().getName());
		sb.append("_");
		
		sb.append(timePeriod.getOwnerQueryItem().getName());
		sb.append("_");
		

		sb.append(adjustTimePeriodName(timePeriod, anchor));
		
		String newName = sb.toString();
		
		// search the module to see if a filter for (dateCol, time period) already exists
		MoserQuerySubject qs = (MoserQuerySubject)dateCol.getQuerySubject();
		MoserModule module = qs.getParentModule();

		MoserFilter filterForTP = null;
		
		Lock rLock = module.getReadLock();
		Lock wLock = module.getWriteLock();

		try	{
			rLock.lock();
			
			List<MoserFilter> filters = module.getFilters();
			for (MoserFilter f : filters)
			{
				if (newName.equals(f.getName()))
				{
					filterForTP = f;
					break;
				}
			}
		}
		finally
		{
			rLock.unlock();
		}

		
		if (filterForTP == null)
		{			
				// The read lock cannot be upgraded, so it is released first and the search is
				// repeated under the write lock; another thread may have created the same named
				// filter in between, and without the recheck two filters with one name would be
				// added to the module.
				try	{
					wLock.lock();

					//double check before creating ->recheck after acquiring a lock
					List<MoserFilter> filters = module.getFilters();
					for (MoserFilter f : filters)
					{
						if (newName.equals(f.getName()))
						{
							filterForTP = f;
							break;
						}
					}

					if (filterForTP == null)
					{
						//create a filter
						filterForTP = createFilterForTimePeriod(environment, newName, dateCol, timePeriod, anchor);
					}
				}
				finally
				{
					wLock.unlock();
				}					
		}
		
		// a filter, referenced through a bound model identifier node
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		V5BoundModelIdentifier boundNode = ((V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER));	
		boundNode.setMetadata(filterForTP);
		boundNode.setIdentifier(filterForTP.getUniqueID());
		return boundNode;
		
	}
	
	/**
	 * 
	 * @param environment
	 * @param measure
	 * @param dateCol
	 * @param timePeriod
	 * @param anchor
	 * @return
	 */
	protected static IXQEQueryNode createPeriodToDate(PlanningEnvironment environment, MoserQueryItem measure, MoserQueryItem dateCol, MoserTimePeriod timePeriod, TimePeriodType anchor)
	{

		// [leftCol].name = ASOFDATE.rightCol
		// PTD(dateCol, ASOFDATE.dateCol) 
		
		StringBuilder sb = new StringBuilder();
		sb.append(measure.getQuerySubject().getName());
		sb.append("_");
		
		sb.append(measure.getName());	
		sb.append("_");
		
		sb.append(dateCol.getQuerySubject().getName());		
		sb.append("_");
		
		sb.append(dateCol.getName());	
		sb.append("_");
		
		sb.append(timePeriod.getOwnerQueryItem().getQuerySubject().getName());
		sb.append("_");
		
		sb.append(timePeriod.getOwnerQueryItem().getName());
		sb.append("_");
		

		// For PERIOD_TO_DATE_CHANGE_PY the two halves are built with different anchors, so the
		// anchor-specific period name keeps the current-year and prior-year calculations from
		// colliding under one name.
		sb.append(adjustTimePeriodName(timePeriod, anchor));
		
		String newName = sb.toString();
		
		// search the module to see if the (measure, dateCol) has a calculation already
		MoserQuerySubject qs = (MoserQuerySubject)measure.getQuerySubject();
		MoserModule module = qs.getParentModule();

		MoserCalculation calcForTP = null;
		
		Lock rLock = module.getReadLock();
		Lock wLock = module.getWriteLock();

		try	{
			rLock.lock();

			List<MoserCalculation> cals = module.getCalculations();
			for (MoserCalculation c : cals)
			{
				if (newName.equals(c.getName()))
				{
					calcForTP = c;
					break;
				}
			}
		}
		finally
		{
			rLock.unlock();
		}
		
		if (calcForTP == null)
		{			
			// Same read-then-write pattern as for filters: the recheck under the write lock keeps
			// one calculation per generated name when planners run concurrently.
			try	{
				wLock.lock();

				//double check before creating ->recheck after acquiring a lock
				List<MoserCalculation> cals = module.getCalculations();
				for (MoserCalculation c : cals)
				{
					if (newName.equals(c.getName()))
					{
						calcForTP = c;
						break;
					}
				}
				
				if (calcForTP == null)
				{
					//create a calculation
					calcForTP = createCalculationForMeasureForTimePeriod(environment, newName, measure, dateCol, timePeriod, anchor);
				}
			}
			finally
			{
				wLock.unlock();
			}							
		}
		
		// a measure, referenced through a bound model identifier node
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		V5BoundModelIdentifier boundNode = ((V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER));	
		boundNode.setMetadata(calcForTP);
		boundNode.setIdentifier(calcForTP.getUniqueID());
		return boundNode;
		
	}
	
	/**
	 * 
	 * @param environment
	 * @param mName
	 * @param dateCol
	 * @param timePeriod
	 * @param anchor
	 * @return
	 */
	protected static MoserFilter createFilterForTimePeriod(PlanningEnvironment environment, String mName, MoserQueryItem dateCol, MoserTimePeriod timePeriod, TimePeriodType anchor)
	{
		//TODO What if there are multiple relationships defined for dateCol and cQI? Might be returned wrong value

		MoserQuerySubject srcQS = (MoserQuerySubject)dateCol.getQuerySubject();
		MoserModule module = srcQS.getParentModule();
		
		MoserFilter filter = new MoserFilter(module.getMetadataConnection().getNextId(), 
				mName, -1);
		filter.setParentModule(module);
		module.addFilter(filter);
		filter.setDefaultLocale(module.getExpressionLocale());
	    filter.setUniqueID(module.getUniqueName() + "." + filter.getName());
	    filter.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(module.getUniqueName(),  filter.getName()));

		MoserQueryItem cQI = timePeriod.getOwnerQueryItem();
		
		MoserTimeQuerySubject cQS = (MoserTimeQuerySubject)cQI.getQuerySubject();
		
		/**
		 * PTD(begin: [cQS].[cQI] at the anchor date, End: anchor expression)
		 */
		StringBuilder sb = new StringBuilder();
		

		MoserTimePeriod anchorTP = getAnchorTimePeriod(module, cQS, anchor);
		
		if (anchorTP == null)
		{
			sb.append("null");
		}
		else
		{
			// The start date is read by a sub-query during planning: the calendar item's value on
			// the row whose anchor item equals the anchor expression; that value is pasted into
			// the expression as text.
			String filterStr = cQS.getName() + "." + anchorTP.getOwnerQueryItem().getName() + STR_EQ + anchorTP.expression;
			
			String expr = cQS.getName() + "." + cQI.getName();
			String startDate = queryValue(environment, expr, filterStr);
			
			if (startDate == null)
			{
				sb.append("null");
			}
			else
			{
				sb.append(dateCol.getV5UniqueName());
				sb.append(STR_BETWEEN);
				sb.append(startDate);
				sb.append(STR_AND);
				sb.append(anchorTP.expression);
			}
		}
		
		filter.setExpression(sb.toString());
		
		return filter;
	}

	
	/**
	 * 
	 * @param environment
	 * @param mName
	 * @param measure
	 * @param dateCol
	 * @param timePeriod
	 * @param anchor
	 * @return
	 */
	protected static MoserCalculation createCalculationForMeasureForTimePeriod(PlanningEnvironment environment, String mName,
			                                                          MoserQueryItem measure, 
			                                                          MoserQueryItem dateCol, 
			                                                          MoserTimePeriod timePeriod,
			                                                          TimePeriodType anchor)
	{
		//TODO What if there are multiple relationships defined for dateCol and cQI? Might be returned wrong value

		MoserQuerySubject srcQS = (MoserQuerySubject)measure.getQuerySubject();
		MoserModule module = srcQS.getParentModule();
		
		MoserCalculation calc = new MoserCalculation(module.getMetadataConnection().getNextId(), 
				mName, -1);
		calc.setParentModule(module);
		module.addCalculation(calc);
		calc.setDefaultLocale(module.getExpressionLocale());
	    calc.setUniqueID(module.getUniqueName() + "." + calc.getName());
	    calc.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(module.getUniqueName(),  calc.getName()));

	    
	    //TODO hyper table change regular aggregate according to parent
	    //Take regular aggregate from parent measure
	    calc.setRegularAggregate(measure.getRegularAggregate());
	    
		MoserQueryItem cQI = timePeriod.getOwnerQueryItem();
		
		MoserTimeQuerySubject cQS = (MoserTimeQuerySubject)cQI.getQuerySubject();
		
		/**
		 * PTD(measure, begin: [cQS].[cQI] at the anchor date, End: anchor expression)
		 * case when [parentQS].[dateField] between [startDate] and [anchor].expr then [ParentQS].[parentMeasure] end
		 */
		StringBuilder sb = new StringBuilder();
		
		MoserTimePeriod anchorTP = getAnchorTimePeriod(module, cQS, anchor);
		
		if (anchorTP == null)
		{
			sb.append("null");
		}
		else
		{
			String filterStr = cQS.getName() + "." + anchorTP.getOwnerQueryItem().getName() + STR_EQ + anchorTP.expression;
			
			String expr = cQS.getName() + "." + cQI.getName();
			String startDate = queryValue(environment, expr, filterStr);
			
			if (startDate == null)
			{
				sb.append("null");
			}
			else
			{
				sb.append("case when ");
				sb.append(dateCol.getV5UniqueName());
				sb.append(STR_BETWEEN);
				sb.append(startDate);
				sb.append(STR_AND);
				sb.append(anchorTP.expression);
				sb.append(" then ");
				sb.append(measure.getV5UniqueName());
				sb.append(" end");
			}
		}
		
		calc.setExpression(sb.toString());
		
		return calc;
	}

	
	/**
	 * Retrieve anchor time period from the time query subject, represented by anchor parameter. 
	 * If the anchor is py.asOfDate and the anchor does not exist, create it .
	 * 
	 * @param module
	 * @param cQS
	 * @param anchor
	 * @return
	 */
	protected static MoserTimePeriod getAnchorTimePeriod(MoserModule module, MoserTimeQuerySubject cQS, TimePeriodType anchor)
	{
		MoserTimePeriod tp = cQS.getTimePeriod(anchor);
		if (tp != null)
		{
			// An AS_OF_DATE period defined without an expression is given current_date here and
			// keeps it, since the assignment changes the shared period object for all later
			// callers.
			if (anchor == TimePeriodType.AS_OF_DATE && tp.expression == null)
			{
				tp.expression = "current_date";
			}
			return tp;
		}

		//May do further work if anchor is py.asOfDate but does not exist
		if (anchor == TimePeriodType.PY_AS_OF_DATE)
		{
			//Only gregorian supports predefined periods
			if (cQS.calendarType == CalendarType.GREGORIAN)
			{
				MoserTimePeriod asOfDate =  getAnchorTimePeriod(module, cQS, TimePeriodType.AS_OF_DATE);
				if (asOfDate == null)
				{
					return null;
				}
				
				String expr = "_add_years(" + asOfDate.expression + "; -1)";
				
				// createMoserTimePeriod registers the new period on the query subject only for
				// AS_OF_DATE, so a derived PY_AS_OF_DATE is not found by getTimePeriod and a new
				// one is built and registered on each call.
				return createMoserTimePeriod(module, cQS, asOfDate.getOwnerQueryItem(), anchor, anchor.value(), expr);
			}
		}
		
		return null;
	}
	
	protected static String queryValue(PlanningEnvironment environment, String expr, String filter)
	{
		String v5Str = null;

		// Create an environment for the sub-query with no level of tracing.
		
		PlanningEnvironment subQueryEnvironment =
			V5SubQueryBuilder.createPlanningEnvironmentWithoutTracing(environment.getExecutionEnvironment(),
					                                                  environment);

		// Create a simple query consisting of the expression we are interested
		// in running.
		V5QuerySet v5QuerySet =
			V5SubQueryBuilder.createSingleExpressionQuery(expr,
					subQueryEnvironment);

		if (filter != null) {
			// add a detail filter with the given filter expression to the query
			XQENodeFactory nf = subQueryEnvironment.getNodeFactory();
			V5DetailFilter detailFilter = (V5DetailFilter)nf
					.createNode(V5NodeTypeEnum.DETAILFILTER);
			// The filter must act on detail rows before auto aggregation, so that the single value
			// read back comes from the rows matching the anchor date rather than from an
			// aggregated total.
			detailFilter.setPostAutoAggregation(false);

			IXQEQueryNode filterExpressionNode = nf
					.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
			filterExpressionNode.setPropertyValue("expression", filter);
			detailFilter.addChild(filterExpressionNode);

			IXQEQueryNode[] queries = v5QuerySet
					.getChildrenOfType(V5NodeTypeEnum.QUERY);
			// The filter is attached to the first query under the query set only;
			// createSingleExpressionQuery builds a single-expression query, so index 0 is the
			// query holding that expression.
			queries[0].addChild(detailFilter);
		}

		// Execute the query and return the resulting value as a string

		RequestEnvironment subRequestEnvironment = subQueryEnvironment
				.getRequestEnvironment();
		ExecutionEnvironment execEnv = null;
		ExecutionEnvironmentContext env = null;
		XDataContext dataContext = null;
		try {
			PlannedV5QuerySet plannedQuery = QueryPlanner.getInstance()
					.planQuery(v5QuerySet, subQueryEnvironment);

			subQueryEnvironment.setPlanningActive(subRequestEnvironment);

			execEnv = subQueryEnvironment.getExecutionEnvironment();
			env = ExecutionEnvironmentContext.enter(execEnv);
			dataContext = execEnv.pushDataContext();
			XTree xTree = (XTree) plannedQuery
					.getFirstDescendantOfTypeOrdered(
							XNodeTypeEnum.XTREE, false);

			IHybridResultSet hybridResultSet = V5SubQueryBuilder
					.executeSubQuery(dataContext, xTree);
			try {
				IValue v = V5SubQueryBuilder
						.getValueFromSubQuery(hybridResultSet);
				// A missing result and a SQL null both yield null, which callers turn into the
				// literal expression "null" rather than building a between range with no start.
				if (v != null && !v.isNull()) {
					v5Str = v.toString();
				}
			} finally {
				hybridResultSet.release();
			}
		} catch (XQEAbortGetParametersQueryException ex) {
			// Something prevented us from running the query

			return null;
		} finally {
			// Both must be set before popping: either assignment can be skipped if planning or
			// entering the context throws first, and popping a context that was never pushed would
			// unbalance the execution environment's data context stack.
			if (execEnv != null && dataContext != null) {
				execEnv.popDataContext(dataContext);
			}
			if (env != null) {
				env.exit();
			}
		}
		
		// Only reached on the normal path; when the abort exception returns null early, or any
		// other exception propagates, planning is left marked active on the sub-query environment.
		subQueryEnvironment.setPlanningInactive();
		
		return v5Str;
		
	}
}
