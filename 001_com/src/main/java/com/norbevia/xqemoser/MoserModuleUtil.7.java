package com.norbevia.xqemoser;

import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.ibm.bi.platform.moser.common.utils.FormatConverter;
import com.ibm.bi.platform.moser.common.utils.ItemScanner;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class MoserModuleUtil
{
    public static final class ExpressionResolveContext
    {
        private IMetadata objResolve;
        private ArrayList<IMetadata> parentChain;
        private MoserModule moserModule;
        private String userPassport;
        private Map<String, String> cookiesToMoser;
        private JSONObject jsonDef;
        private String jsonType;
    }

    private final static class DeterminantDef
    {
        private boolean bStop;
        private IQuerySubject srcQS;
        private Set<String> srcKeys;
        private Set<String> srcAttrs;
        private TreeSet<IQueryItem> primaryKeyQIs;
        private TreeSet<IQueryItem> attributeQIs;
        private String detName;
        private String userPassport;
        private Map<String, String> cookiesToMoser;
        private Set<String> calcUniqueIds = null;
    }

    private static void processColumn(MoserModule module, MoserQuerySubject qs,
        MoserPhysicalTable tb, Set<String> pkColumnNames, TreeSet<IQueryItem> primaryKeyQIs, 
        TreeSet<IQueryItem> attributeQIs, JSONObject jCol)
    {
        String name = (String)jCol.get("name");
        MoserQueryItem qi = null;
        // With a null query subject only the physical column is created. No query item is created,
        // registered or classified as key or attribute.
        if ( qs != null)
        {
            
            qi = new MoserQueryItem(module.getMetadataConnection().getNextId(), name, -1);        
            qi.setQuerySubject(qs);
            qi.setParent(qs);
            
            qi.setUniqueID(qs.getUniqueID() + "." + qi.getName());
            qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName(qs.getV5UniqueName(), qi.getName()));

            qs.addQueryItem(qi);
            module.registerExpressionObject(qi.getUniqueID(), qi);

            // Key and attribute classification happens only when key column names are supplied.
            // Otherwise the item goes in neither set.
            if ( pkColumnNames != null )
            {
                if ( pkColumnNames.contains(name) )
                    primaryKeyQIs.add(qi);        
                else
                    attributeQIs.add(qi);
            }
        }
        MoserPhysicalColumn cl = new MoserPhysicalColumn(module.getMetadataConnection().getNextId(), name);
        tb.addColumn(cl);

        initializeColumn(qi, cl, jCol);
    }

    protected static void initializeColumn(MoserQueryItem qi, MoserPhysicalColumn cl, JSONObject jCol)
    {
        for ( Object k : jCol.keySet())
        {
            String kName = (String)k;
            Object v = jCol.get(k);

            // JSON null values are skipped, so the defaults of the item and column are kept.
            if ( v == null)
                continue;
            if ( kName.equals("datatype"))
            {
                // "datatype" : "time"
                String dtTxt = ((String)v).toLowerCase(Locale.ENGLISH); 
                IDataType dt = null; 
                // Loops until a data type parses: if the mapped type text fails to parse, it is
                // replaced with "varchar(2000)" and retried, so an unknown JSON data type never
                // aborts loading. This relies on the fallback text always parsing, otherwise the
                // loop would not end.
                while (dt == null)
                {
                    try
                    {
                        dt = SQLProcessor.parseDataType(MoserModuleUtil.getSQLDataTypeFromJMDDataType(dtTxt));
                    }
                    catch (ParseException e)
                    {
                        // set default data type VARCHAR(2000)
                        dtTxt = "varchar(2000)";
                    }
                }
                
                // qi is null when no query subject was given, so only the column is typed.
                if ( qi != null)
                    qi.setDataType(dt);
                cl.setDataType(dt);
            }
            else if ( kName.equals("nullable"))
            {
                Boolean f = (Boolean)v; 
                if ( qi != null)
                    qi.setIsNullable(f);
                cl.setIsNullable(f);
            }
        }
    }
    
    public static void initializeQuerySubject(IMoserModule module, MoserQuerySubject qs, JSONObject jQS, 
        String userPassport, List<ExpressionResolveContext> c, Map<String, String> cookiesToMoser, 
        boolean bTop, MoserEnv env, FormatConverter fc)
    {
        qs.setDefinitionType("modelQuery");
        qs.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.MODELQUERYSUBJECT);
    
        qs.setUniqueID(((MoserModule)module).getUniqueName() + "." + qs.getName());
        qs.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(((MoserModule)module).getUniqueName(), qs.getName()));
    
        initializeQuerySubjectDef( module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);        
    }

    protected static void initializeQuerySubjectDef(IMoserModule module, MoserQuerySubject qs, JSONObject jQS,
        String userPassport, List<ExpressionResolveContext> c, Map<String, String> cookiesToMoser, 
        boolean bTop, MoserEnv env, FormatConverter fc)
    {
        JSONArray items = null;
        JSONArray queryItems = null;
        JSONArray filters = null;
        JSONArray securityFilters = null;
        JSONObject itemNormalization = null;

        String label = null;

        for ( Object k : jQS.keySet())
        {
            String kName = (String)k;
            Object v = jQS.get(k);
    
            if ( kName.equals("queryItem"))
                queryItems = (JSONArray)v;
            else if ( kName.equals("querySubjectUsage"))
                qs.setQuerySubjectUsage(convertQuerySubjectUsageToEnum((String)v));
            else if ( kName.equals("selectListControl") ){
                qs.selectListControl = convertSelectListControlToEnum((String)v);
            }
            else if ( kName.equals("generateSQL"))
                qs.setGeneratedSQLOption((String)v);
            else if ( kName.equals("ref"))
                qs.setRefs((JSONArray)v);
            else if (kName.equals("originalRef")){
            	qs.setOriginalRefs((JSONArray)v);
            }
            else if (kName.equals("filter"))
                filters = (JSONArray)v;
            else if ( kName.equals("securityFilter"))
                securityFilters = (JSONArray)v;
            else if ( kName.equals("label"))
                label = (String)v;
            else if ( kName.equals("item"))
                items = (JSONArray)v;
            else if (kName.equals("itemNormalization"))
            	itemNormalization = (JSONObject) v;
            else if ( kName.equals("dataCacheExpiry"))
            	qs.setQuerySubjectDataCacheExpiry((String) v);
            
        }
    
        if ( label != null)
            qs.setLabel(label);
    
        // bStop starts true and is cleared only when items or query items are processed. Embedded
        // filters set it back to true after that processing.
        DeterminantDef det = new DeterminantDef();    
        det.bStop = true;
        det.userPassport = userPassport;
        det.cookiesToMoser = cookiesToMoser;
    
        // "item" takes precedence: when both "item" and "queryItem" are present, queryItem is
        // ignored.
        if ( items != null )
        {
            // Calculate items
            det.bStop = false;
            // Calculation detection runs only for top-level query subjects. Otherwise
            // calcUniqueIds stays null.
            if (bTop)
              det.calcUniqueIds = getQueryItemsTreatedAsCalculation(((MoserModule)module).getUniqueName(), qs.getUniqueID(), items);

            processItem(module, qs, items, c, det, bTop, null, env, fc);
        }
        else if ( queryItems != null )
        {
            det.bStop = false;
            processQueryItem(module, qs, queryItems, c, det, bTop, env, fc);
        }
    
        if ( filters != null)
        {
            det.bStop = true;
            processEmbeddedFilters(module, qs, filters, c);
        }
        if ( securityFilters != null)
            processSecurityFilters(module, qs, securityFilters, c);

        // item normalization
        if ( itemNormalization != null )
        {
        	resolveItemNormalization(qs, itemNormalization);
        }
    
     // Save the query subject as a ExpressionResolveContext
        QsClassifierType classifier = qs.getClassifier();
        // Only operation and join query subjects are saved for later expression resolution. They
        // are saved with an empty parent chain and the full JSON definition.
        if ( c != null && (classifier == QsClassifierType.OPERATION_QUERY_SUBJECT || classifier == QsClassifierType.JOIN_QUERY_SUBJECT))
        {
            ExpressionResolveContext o = new ExpressionResolveContext();
            o.objResolve = qs;
            o.parentChain = new ArrayList<IMetadata>();
            o.moserModule = (MoserModule)module;
            o.userPassport = det.userPassport;
            o.cookiesToMoser = det.cookiesToMoser;
            o.jsonDef = jQS;
    
            c.add(o); 
        }
    }

    protected static Set<String> getQueryItemsTreatedAsCalculation(
      String moduleUID, String qsUID, JSONArray items)
    {
      HashSet<String> calcsId4Expr = new HashSet<String>();
      HashSet<String> calcsId = new HashSet<String>();
      HashMap<String, JSONObject> others = new HashMap<String, JSONObject>();
      // The extra 1 covers the dot after the module unique name, so substring(prefixLen) strips
      // "module." from a full unique ID.
      int prefixLen = moduleUID.length() + 1;
      getInitialCalculationIds(prefixLen, qsUID, false, items, calcsId4Expr, calcsId, others);
      // Returns null when no post-aggregate seed exists or no other item could depend on one.
      // Callers therefore get null, never an empty set, when nothing is treated as a calculation.
      if (calcsId4Expr.isEmpty() || others.isEmpty())
      {
        return null;
      }
      HashMap<String, Pair> othersToIds = new HashMap<String, Pair>();
      for (Iterator<Map.Entry<String, JSONObject>> it = others.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry<String, JSONObject> entry = it.next();
        JSONObject jQI = entry.getValue();
        String expr = (String)jQI.get("expression");
        if (null == expr)
        {
          continue;
        }
        List<String[]> ids = ItemScanner.collectIdentifiers(expr);
        if (ids.isEmpty())
        {
          continue;
        }
        Pair p = new Pair(jQI.get("identifier"), ids);
        othersToIds.put(entry.getKey(), p);
      }
      if (othersToIds.isEmpty())
      {
        return null;
      }
      Set<String> rt = new HashSet<String>();
      Set<Pair> tmp = null;
      // Fixed-point loop: each pass finds the remaining items whose expressions reference an item
      // already known to be a calculation. Those become calculations themselves and seed the next
      // pass, so dependencies of any depth are found. It ends because every match is removed from
      // othersToIds, and the loop stops once a pass finds nothing.
      while (!(tmp = getCalculations(othersToIds, calcsId4Expr, calcsId)).isEmpty())
      {
        // Only the newly found calculations seed the next pass. Earlier ones were already checked
        // against every remaining item, so keeping them would only repeat matches.
        calcsId4Expr.clear();
        calcsId.clear();
        for (Iterator<Pair> it=tmp.iterator(); it.hasNext();)
        {
          Pair p = it.next();
          String fullId = (String)p.getSecond();
          String id = (String)p.getFirst();
          // The expression form of an id drops the module unique name and its dot, e.g. module "M"
          // and full id "M.QS.Sales" gives "QS.Sales". This matches how multi-part references are
          // compared in idsUsed.
          String id4Expr = fullId.substring(prefixLen);
          rt.add(fullId);
          calcsId4Expr.add(id4Expr);
          calcsId.add(id);
          othersToIds.remove(fullId);
        }
      }
      if (rt.isEmpty())
      {
        return null;
      }
      return rt;
    }

    protected static Set<Pair> getCalculations(Map<String, Pair> othersToIds, Set<String> calcsId4Expr, Set<String> calcsId)
    {
      HashSet<Pair> r = new HashSet<Pair>();
      for (Iterator<Map.Entry<String, Pair>> it = othersToIds.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry<String, Pair> entry = it.next();
        String fullId = (String)entry.getKey();
        Pair p = (Pair)entry.getValue();
        String id = (String)p.getFirst();
        List<String[]> usedIds = (List)p.getSecond();
        if (idsUsed(usedIds, calcsId4Expr, calcsId))
        {
          r.add(new Pair(id, fullId));
        }
      }
      return r;
    }

    protected static boolean idsUsed(List<String[]> usedIds, Set<String> calcsId4Expr, Set<String> calcsId)
    {
      for (String[] usedId : usedIds)
      {
        // A single-part reference is matched by bare identifier against calcsId. A multi-part
        // reference is rebuilt as a dotted name and matched against the expression-form ids.
        if (usedId.length == 1)
        {
          if (calcsId.contains(usedId[0]))
          {
            return true;
          }
        }
        else
        {
          String id4expr = buildNameFromParts(usedId);
          if (calcsId4Expr.contains(id4expr))
          {
            return true;
          }
        }
      }
      return false;
    }

    protected static void getInitialCalculationIds(int prefix, String parentUID, boolean bSplit, JSONArray items, Set<String> calcsId4Expr, Set<String> calcsId, Map<String, JSONObject> others)
    {
      for (int i=0; i<items.size(); ++i)
      {
        JSONObject jITM = (JSONObject)items.get(i);
        JSONObject jQI = (JSONObject)jITM.get("queryItem");
        JSONObject jFolder = null;
        // An entry is treated as either a query item or a folder. The folder key is read only when
        // no query item is present, and folders add no level to the unique ID path.
        if (jQI == null)
          jFolder = (JSONObject)jITM.get("folder");
        if (jFolder != null)
        {
          JSONArray jItems = (JSONArray)jFolder.get("item");
          if (jItems != null)
          {
            getInitialCalculationIds(prefix, parentUID, bSplit, jItems, calcsId4Expr, calcsId, others);
          }
        }
        else if (jQI != null)
        {
          String qiId = (String)jQI.get("identifier");
          String uID = parentUID + "." + qiId;
          // Items under a split definition whose ref has exactly two parts count as calculations
          // in expression form only. Their bare identifiers are not added to calcsId, so
          // single-part references to them do not match.
          if (bSplit || isPostAggregateCalculation(jQI))
          {
            calcsId4Expr.add(uID.substring(prefix));
            if (!bSplit)
            {
              calcsId.add(qiId);
            }
          }
          else
          {
            others.put(uID, jQI);
          }
          boolean bS = false;
          JSONArray sp = (JSONArray)jQI.get("splitDefinition");
          if (notEmptyArray(sp))
          {
            // Only the first split definition is inspected. A ref with exactly two dot-separated
            // parts marks the child items as split.
            JSONObject aSP = (JSONObject)sp.get(0);
            String spRef = (String)aSP.get("ref");
            String[] nameParts = spRef.split("\\.");
            bS = (nameParts.length == 2);
          }
          JSONArray jItems = (JSONArray)jQI.get("item");
          if (jItems != null)
          {
            getInitialCalculationIds(prefix, uID, bS, jItems, calcsId4Expr, calcsId, others);
          }
        }
      }
    }

    protected static String getId(IMetadata o)
    {
      ArrayList lst = new ArrayList();
      // Collects names from the item up to its query subject, inserting each at the front so the
      // result reads outermost first. Intermediate parents of other types are skipped, and the
      // walk stops at the first query subject.
      for (IMetadata p=o; p != null; p=p.getParentObject()){
        if ((p instanceof MoserQueryItem) || (p instanceof MoserCalculation) || (p instanceof MoserQuerySubject))
        {
          lst.add(0,  p.getName());
        }
        if (p instanceof MoserQuerySubject)
        {
          break;
        }
      }
      return partsToString((String[])lst.toArray(new String[0]));
    }

    protected static String partsToString(String[] parts)
    {
      StringBuilder sb = new StringBuilder();
      for (int i=0; i<parts.length; ++i)
      {
        if (i>0)
        {
          sb.append(".");
        }
        // A part wrapped in square brackets is unwrapped, so "[QS].[Sales]" and "QS.Sales" produce
        // the same id.
        if ( (parts[i].startsWith("[")) && (parts[i].endsWith("]")) )
        {
          sb.append(parts[i].substring(1, parts[i].length() - 1));
        }
        else
        {
          sb.append(parts[i]);
        }
      }
      return sb.toString();
    }

    protected static boolean validateCalculatedQueryItemExpr(String qsId, String expr, String u, Set<String> idsCopy)
    {
      // Only usage "fact" (case-insensitive) can pass. Any other usage, including null, fails the
      // check.
      if (!"fact".equalsIgnoreCase(u))
      {
        return false;
      }
      List<String[]> objs= ItemScanner.collectIdentifiers(expr);
      for (Iterator<String[]> it=objs.iterator(); it.hasNext();)
      {
        String[] p = (String[])it.next();
        String id = partsToString(p);
        String first = p[0];
        if ( (first.startsWith("[")) && (first.endsWith("]")) )
        {
          first = first.substring(1, first.length() - 1);
        }
        // References not already qualified by this query subject's name are prefixed with it, so
        // they compare against the qualified ids from getId.
        if (!qsId.equals(first))
        {
          id = qsId + "." + id;
        }
        // Every identifier in the expression must name an existing item or calculation of the same
        // query subject. An expression with no identifiers passes.
        if (!idsCopy.contains(id))
        {
          return false;
        }
      }
      return true;
    }

    public static XQERuntimeException preCheckCalculatedQueryItem(MoserCalculation calc, String calculationExpression)
    {
      MoserQuerySubject qs = getParentQuerySubject(calc);
      if (qs == null)
      {
        return null;
      }
      // A calculation with no usage is not checked, and no error is returned.
      if (calc.usage == null)
      {
        return null;
      }
      Set<String> ids = new HashSet<String>();
      for (Iterator<MoserQueryItem> it = qs.queryItems.iterator(); it.hasNext();)
      {
        ids.add(getId((MoserQueryItem)it.next()));
      }
      for (Iterator<MoserCalculation> it = qs.calculations.iterator(); it.hasNext();)
      {
        MoserCalculation c = (MoserCalculation)it.next();
        // The calculation itself is left out of the allowed ids, so a self-reference fails
        // validation.
        if (c.equals(calc))
        {
          continue;
        }
        ids.add(getId(c));
      }
      String u = calc.getUsage();
      if (!validateCalculatedQueryItemExpr(qs.getName(), calculationExpression, u, ids))
      {
        XQERuntimeException e = new XQERuntimeException( XQEMessageKeys.MSR_InvalideCalculatedQueryItem, calc.getName(), qs.getName());
        return e;
      }
      return null;
    }

    public static XQERuntimeException preCheckCalculatedExpression(MoserQuerySubject qs, String calculationExpression, String usage)
    {
      Set<String> ids = new HashSet<String>();
      for (Iterator<MoserQueryItem> it = qs.queryItems.iterator(); it.hasNext();)
      {
        ids.add(getId((MoserQueryItem)it.next()));
      }
      for (Iterator<MoserCalculation> it = qs.calculations.iterator(); it.hasNext();)
      {
        ids.add(getId((MoserCalculation)it.next()));
      }
      if (!validateCalculatedQueryItemExpr(qs.getName(), calculationExpression, usage, ids))
      {
        XQERuntimeException e = new XQERuntimeException(XQEMessageKeys.MSR_InvalideCalculatedExpression, qs.getName());
        return e;
      }
      return null;
    }
    
    public static MoserQuerySubject getParentQuerySubject(IMetadata o)
    {
      for (IMetadata p = o; p != null; p = p.getParentObject())
      {
        if ((p instanceof MoserQuerySubject))
        {
          return (MoserQuerySubject)p;
        }
      }
      return null;
    }
    
    protected static void initializeQuerySubjectTypedInSQL(IMoserModule module, MoserQuerySubject qs, JSONObject jQS,
        String userPassport, List<ExpressionResolveContext> c, Map<String, String> cookiesToMoser, 
        boolean bTop, MoserEnv env, FormatConverter fc)
    {
        qs.setClassifier(QsClassifierType.QUERY_SUBJECT);
        qs.setDefinitionType("modelQuery");
        qs.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.MODELQUERYSUBJECT);
    
        qs.setUniqueID(((MoserModule)module).getUniqueName() + "." + qs.getName());
        qs.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(((MoserModule)module).getUniqueName(), qs.getName()));
        
        // Create a DBQuerySubject for the SQL
        JSONObject sqlQuery = (JSONObject)jQS.get("sqlQuery");
        // The SQL query subject must be created and bound before initializeQuerySubjectDef runs,
        // so items and filters processed there can refer to it.
        qs.addSourceQuerySubjectsForBinding(createDBQuerySubjectForSQLQuery(module, sqlQuery, qs, env, fc));
   
        // Process filter, securityFilter, etc.
        initializeQuerySubjectDef( module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);
    }
    
    protected static MoserQuerySubject createDBQuerySubjectForSQLQuery(IMoserModule module, JSONObject sqlQuery,
        MoserQuerySubject parentQS, MoserEnv env, FormatConverter fc)
    {
        String id = (String)sqlQuery.get("identifier");
        MoserQuerySubject qs = new MoserQuerySubject(module.getMetadataConnection().getNextId(), id, -1);
        qs.setParentModule((MoserModule)module);
        qs.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.DBQSASVIEW);
        qs.setDefinitionType("dbQuery");
    
        qs.setUniqueID(parentQS.getUniqueID() + "." + qs.getName());
        qs.setV5UniqueName(UniqueNameGenerator.appendUniqueName(parentQS.getV5UniqueName(), qs.getName()));
    
        String[] cmDS = new String[1];
        cmDS[0] = null;
        qs.setSql(generateTypedInSQL(module, sqlQuery, cmDS));
        // generateTypedInSQL fills cmDS[0] from the first datasourceRef entry. It stays null when
        // there is none, and the query subject's data source name is then left unchanged.
        if ( cmDS[0] != null)
            qs.cmDataSourceName = cmDS[0];
        
        qs.setClassifier(QsClassifierType.SQL_QUERY_SUBJECT);
    
        // Project items
        JSONArray projItems = (JSONArray)sqlQuery.get("projectedItem");
        if ( notEmptyArray(projItems))
        {
            for ( int i = 0; i < projItems.size(); i ++)
            {    
                JSONObject aProjItem = (JSONObject)projItems.get(i);
    
                String name = (String)aProjItem.get("identifier");
                // Projected items receive their list position as ordinal. Items made in
                // processColumn use -1.
                MoserQueryItem qi = new MoserQueryItem(module.getMetadataConnection().getNextId(), name, i);
                qi.setQuerySubject(qs);
                qs.addQueryItem(qi);
                
                qi.setDefaultLocale(((MoserModule)module).getExpressionLocale());
                qi.setUniqueID(qs.getUniqueID() + "." + qi.getName());
                qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName(qs.getV5UniqueName(), qi.getName()));

                initializeQueryItem(module, qi, aProjItem, qs, null, null, false, env, fc);
    
                ((MoserModule)module).registerExpressionObject(qi.getUniqueID(), qi);
            }
        }
        return qs;
    }
    

    
    protected static String generateTypedInSQL(IMoserModule module, JSONObject sqlQuery, String[] cmDS)
    {
        // <sql type="...">...</sql>
        String sqlText=null;
        String sqlType=null;
        for ( Object k : sqlQuery.keySet())
        {
            String kName = (String)k;
            Object v = sqlQuery.get(k);
            if ( kName.equals("sqlText"))    
                sqlText = (String)v;
            else if ( kName.equals("sqlType"))
                sqlType = (String)v;
            else if ( kName.equals("datasourceRef"))
            {
                JSONArray dsRef = (JSONArray)v;
                if ( notEmptyArray(dsRef))
                    cmDS[0] = (String)dsRef.get(0);
            }
        }
    
        // Produces a fragment such as <sql type="native">escaped text</sql>. The type attribute is
        // omitted when sqlType is absent, and the body is empty when sqlText is absent.
        StringBuilder sb = new StringBuilder();
        sb.append("<sql");
    
        if ( sqlType != null)
        {
            sb.append(" type=");
    
            // sqlType is inserted without escaping.
            sb.append("\"");
            sb.append(sqlType);
            sb.append("\"");
        }
        sb.append(">");
    
        if ( sqlText != null)
            sb.append(StringSubstitutionEngine.escapeString(sqlText));
    
        sb.append("</sql>");
    
        return sb.toString();
    }
    private static void processEmbeddedFilters(IMoserModule module, MoserQuerySubject qs, JSONArray filters,
        List<ExpressionResolveContext> c)
    {
        if (MoserModuleManager.loggingEnabled())
        {
            MoserModuleManager.log(LogLevel.TRACE, "processEmbeddedFilters of moduleId=" + module.getIdentifier());
        }
        
        for ( int i = 0; i < filters.size(); i ++)
        {    
            JSONObject filter = (JSONObject)filters.get(i);
    
            String name = (String)filter.get("identifier");
            MoserEmbeddedFilter eFilter = new MoserEmbeddedFilter(module.getMetadataConnection().getNextId(), name);
            eFilter.setQuerySubject(qs);
    
            String fExpression = (String)filter.get("expression");
            if ( fExpression != null)
            {
                eFilter.setExpression(fExpression);    
                eFilter.setDefaultLocale(((MoserModule)module).getExpressionLocale());
            }
    
            // save the embedded filter as a ExpressionResolveContext
            if ( c != null)
            {
                ExpressionResolveContext o = new ExpressionResolveContext();
                o.objResolve = eFilter;
                o.parentChain = new ArrayList<IMetadata>();
                o.parentChain.add(qs);
                o.moserModule = (MoserModule)module;
                c.add(o); 
            }
            
            Boolean b = (Boolean) filter.get("postAutoAggregation");
            // Only an explicit true sets post-auto-aggregation. A missing value or false leaves
            // the default.
            if (Boolean.TRUE.equals(b))
            {
            	eFilter.setPostAutoAggregation(true);
            }
    
            qs.addEmbeddedFilter(eFilter);
    
            ((MoserModule)module).registerExpressionObject(qs.getUniqueID()+ "." + name, eFilter);
        }
    }
    private static void processSecurityFilters(IMoserModule module, MoserQuerySubject qs, JSONArray filters,
        List<ExpressionResolveContext> c)
    {
        if (MoserModuleManager.loggingEnabled())
        {
            MoserModuleManager.log(LogLevel.TRACE, "processSecurityFilters of moduleId: " + module.getIdentifier());
        }
        
        for (Iterator<Object> iterator = filters.iterator(); iterator.hasNext();) {
            Object current = iterator.next();
            // Each entry must be a JSON object. Any other type fails the cast.
            processSecurityObjects((JSONObject)current, qs, module, c);
        }
    }
}
