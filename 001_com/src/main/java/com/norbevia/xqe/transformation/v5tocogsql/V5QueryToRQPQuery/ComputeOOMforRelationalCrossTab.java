package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FFNode;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FactFinder;
import com.norbevia.xqe.util.Governors;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Computes the order of magnitude (OOM) estimate of the temporary levels of a relational
 * crosstab cube when a max OOM governor is set.
 * 1. If there is no QS on a level, the previous level's OOM is used for it.
 * 2. The QSes of each level are taken from the bound model identifiers of its projected
 *    expression; QSes in the detail/summary filters double the OOM factor of related QSes.
 * 3. The biggest QS of a level gives the level's OOM, which is reduced by the OOM of a higher
 *    level whose QS is a child of it, or set to 0 if the QS is the same as or a child of a
 *    higher level's QS; the previous level's OOM is then added.
 */
public class ComputeOOMforRelationalCrossTab extends RQPTransformation
{
    private static final String REL_XTAB_OOM_COMPUTED = "oomComputed";
    
    public ComputeOOMforRelationalCrossTab()
    {
        mName = "ComputeOOMforRelationalCrossTab";
        mPassNumbers = new int[] { 34 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // only need to apply one time for each query
        node.setPropertyValue(REL_XTAB_OOM_COMPUTED, Boolean.TRUE); 
        
        // Not null-checked, because passesNodeCondition already required a cube through
        // needComputeOOMforRelXtab.
        CubeWrapper cube = getCubeWrapperForRelationalCrossTab(node);
        List<IDimension> dims = cube.getDimensions();
        for(IDimension d: dims)
        {
            if(d.isMeasuresDimension())
                continue;
            
            String dimName = d.getName();
            // These dimensions are skipped here and in needComputeOOMforRelXtab; both lists must
            // stay the same.
            if(dimName.equals("dummy") || dimName.equals("secondDummy") || dimName.equals("tagDimension"))
                continue;
            
            List<IHierarchy> hiers = d.getHierarchies();
            for(IHierarchy h: hiers)
            {
                setOOMforLevelsInHierarchy(node, h);
            }
                   
        }  // dims

    }
    
    /**
     * figure out all OOM estimate for temporary levels in this hierarchy
     */
    protected void  setOOMforLevelsInHierarchy(IXQEQueryNode node, IHierarchy hier)
    {
        List<ILevel> lvls = hier.getLevels();
        // The first level is excluded. If the hierarchy has no levels, subList(1, 0) throws before
        // the size check.
        lvls = lvls.subList(1, lvls.size());  // skip the first level
        if(lvls.size()<1) 
            return;
        
        ArrayList<Map<IMetadata, Double>> querySubjects = new ArrayList<Map<IMetadata, Double>>();
        RQPProjectionList mainProjectionList = ((RQPQuery)node).getProjectionList(); 
        for(ILevel l: lvls)
        {
            String column = (String)l.getProperty("expression");
            // The level's "expression" property holds the projection column index as a decimal
            // string; a non-numeric value throws NumberFormatException.
            int colPos = Integer.parseInt(column);
            querySubjects.add( getQuerySubjects(mainProjectionList.getChild(colPos) )) ;
        }    
        
        // get querySubjects in the query filters, and adjust OOM factor on the query subjects
        RQPFactManager factManager = ((RQPQuery)node).getFactManager();
        FactFinder factFinder = factManager.getFactFinder();
        IXQEQueryNode summaryFilterList = node.getFirstChildByType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST);
        IXQEQueryNode detailFilterList = node.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
        
        if(summaryFilterList!=null)
        {
            List<IXQEQueryNode> sfList = Arrays.asList(summaryFilterList.getChildren());
            for(IXQEQueryNode sf: sfList)
            {
                Map<IMetadata, Double> involvedQS = getQuerySubjects(sf);
                if(!involvedQS.isEmpty())
                {
                    for(IMetadata qs: involvedQS.keySet())
                    {
                        // Each filter hit doubles the factor again, so a QS matched by two filters
                        // ends with factor 4.
                        adjustOOMfactor(factFinder, querySubjects, qs);
                    }
                }
            }   
        }
        
        
        
        if(detailFilterList!=null)
        {
            List<IXQEQueryNode> dfList = Arrays.asList(detailFilterList.getChildren());
            for(IXQEQueryNode df: dfList)
            {
                Map<IMetadata, Double> involvedQS = getQuerySubjects(df);
                if(!involvedQS.isEmpty())
                {
                    for(IMetadata qs: involvedQS.keySet())
                    {
                        adjustOOMfactor(factFinder, querySubjects, qs);
                    }
                }
            }
        }
        
        
        // all levels and all query subjects, now its time to set OOM on the level
        setOOMonLevel(factFinder, lvls, querySubjects);
        
            
    }
    
    /**
     * lvls and querySubjects has the one-to-one map, set OOM on the level
     */
    protected void setOOMonLevel(FactFinder factFinder, List<ILevel> lvls, ArrayList<Map<IMetadata, Double>> querySubjects )
    {
        for(int i=0; i<lvls.size(); i++)
        {
            V5DataItemToLevelWrapper level = (V5DataItemToLevelWrapper) lvls.get(i);
            Map<IMetadata, Double> mp = querySubjects.get(i);
            if(mp.isEmpty())
            {
                // if there is no QS, and there is a high level oom, use that parent level's oom
                if(i>0)
                    level.setOrderOfMagnitude(level.getPreviousLevel().getOrderOfMagnitude());
            }
            else
            {
                double[] oom = {0};  // OOM of the biggest query subject
                IMetadata biggestQS = getOOMfromBiggestQuerySubject(factFinder, querySubjects.get(i), oom);
                if(i>0)
                {
                    // level has parent, then we'll check the parent and adjust this level's oom
                    oom[0] =  adjustOOMByRelationship(oom[0], factFinder, biggestQS, querySubjects, i);
                    // Added after the relationship adjustment. Example: own OOM 3, reduced by a
                    // related OOM of 2 gives 1, plus a previous level's 4 gives 5.
                    oom[0] += level.getPreviousLevel().getOrderOfMagnitude();
                    
                }
                // now set oom on level, and keep only the biggest qs
                level.setOrderOfMagnitude(Double.valueOf(oom[0]));
                // Only the chosen QS and its final OOM remain, and later levels read this single
                // entry in getHigherLevelOOMforManyToOneRelationship.
                querySubjects.get(i).clear();
                querySubjects.get(i).put(biggestQS, Double.valueOf(oom[0]));
            }  
        } // for lvls
        
    }
    
    /**
     * reduces the OOM by the OOM of a higher level whose qs is a child of qs, or sets it to 0
     * if qs is the same as or a child of a higher level's qs
     */
    protected double adjustOOMByRelationship(double oom, FactFinder factFinder, IMetadata qs, ArrayList<Map<IMetadata, Double>> pre, int currentPos )
    {
        Double relatedOOM = getHigherLevelOOMforManyToOneRelationship(factFinder, qs, pre, currentPos);
        if(relatedOOM!=null)
        {            
            // Clamped at zero. Example: 2 - 3 gives -1, which becomes 0.
            oom -= relatedOOM.doubleValue();
            
            if(Double.compare(oom, 0)<0)
                oom = 0;
            
            return oom;
        }
        
        // Reached only when no many-to-one match exists; the same or a child QS adds no new
        // magnitude.
        if(isOneToOneOrOneToMany(factFinder, qs, pre, currentPos))
            return 0;
            
        return oom;
    }
    
    /**
     * check whether the qs of any higher level is a child of current qs (many-to-one relationship)
     * return null if there is none, otherwise return the OOM on the higher level
     */
    protected Double getHigherLevelOOMforManyToOneRelationship(FactFinder factFinder, IMetadata qs, ArrayList<Map<IMetadata, Double>> pre, int currentPos )
    {
        FFNode thisNode = factFinder.getFFNodeByMetadata(qs);
        for(int i=currentPos-1; i>=0; i--)
        {
            Map<IMetadata, Double> mp = pre.get(i);
            if(mp.isEmpty())
                continue;
            // Reads the single entry that setOOMonLevel left for each level already processed.
            IMetadata c = mp.keySet().iterator().next();
            FFNode cNode = factFinder.getFFNodeByMetadata(c);
            if(isChild(cNode, thisNode))
                return mp.values().iterator().next();
        }
     
        return null;
    }
    
    
    /**
     * check whether qs is the same as or a child of the qs of any higher level
     */
    protected boolean isOneToOneOrOneToMany(FactFinder factFinder, IMetadata qs, ArrayList<Map<IMetadata, Double>> pre, int currentPos )
    {
        FFNode thisNode = factFinder.getFFNodeByMetadata(qs);
        for(int i=currentPos-1; i>=0; i--)
        {
            Map<IMetadata, Double> mp = pre.get(i);
            if(mp.isEmpty())
                continue;
            
            IMetadata c = mp.keySet().iterator().next();
            FFNode cNode = factFinder.getFFNodeByMetadata(c);
            if(thisNode == cNode)
                return true;
            
            if(isChild(thisNode, cNode))
                return true;
         
        }
        return false;
    }
    
    /**
     * @param oom: number to store the numerical representation of the return value.  
     */
    protected IMetadata getOOMfromBiggestQuerySubject(FactFinder factFinder, Map<IMetadata, Double> mp, double[] oom )
    {
        IMetadata rt = null;

        // With a single QS the relationship checks are skipped. The cast assumes the key is an
        // IQuerySubject.
        if(mp.size()==1)
        {
            IQuerySubject qs = (IQuerySubject) mp.keySet().iterator().next();
            oom[0] = getOOM(qs, mp);
            return qs;
        }
        
        // the biggest one is the the only one that does not have relationship with any other querysubject
        ArrayList<IMetadata> querySubjects = new ArrayList<IMetadata>(mp.keySet());
        for( int i=0; i<querySubjects.size(); i++)
        {
            IMetadata qs = querySubjects.get(i);
            if(qs==null)
                continue;
            if(!isBiggestQuerySubject(factFinder, qs,  querySubjects, mp, i)) 
                querySubjects.set(i, null);
        }
        
        for (IMetadata aQS:  querySubjects)
        {
            if(aQS==null)
                continue;
            
            IQuerySubject qs = (IQuerySubject) aQS;
            double o = getOOM(qs, mp);
            
            if(rt!=null)
            {
                // On an equal OOM the first candidate stays, so ties go to the earlier one in
                // key-set order, which HashMap does not fix.
                if(Double.compare(oom[0], o)>=0)
                    continue;
            }
            
            rt = qs;
            oom[0] = o;
        }
        
              
        return rt;
    }
   
    
    /**
     * calculate the OOM of the qs, considering the OOM and the OOM factor from the query projectionlist
     */
    protected double getOOM(IMetadata aQS, Map<IMetadata, Double> mp)
    {
        IQuerySubject qs = (IQuerySubject) aQS;
        Double factor =  mp.get(qs);
        double o= qs.getOrderOfMagnitude();
       
        // The factor only lowers the estimate. Example: factor 2 halves the converted number; the
        // result is floored at 1 before converting back to an OOM.
        if(Double.compare(factor, 1)>0)
        {
            o = MDXOOMInfo.getNumberFromOOM(o);
            o /=  factor.doubleValue();  
            if(Double.compare(o, 1)<0)
                o = 1;
            o = MDXOOMInfo.getOOMFromNumber(o);
        }
        
        return o;
    }
    
    /**
     * go through all the querysubjects, and check that the query subject is not a child of any of its sibling query subjects
     * and has a bigger OOM than sibling query subjects on the same node
     */
    protected boolean isBiggestQuerySubject(FactFinder factFinder, IMetadata qs, ArrayList<IMetadata> querySubjects, Map<IMetadata, Double> mp,  int currentPos )
    {
        for(int i=0; i<querySubjects.size(); i++)
        {
            if(i==currentPos)
                continue;
            IMetadata qs1 = querySubjects.get(i);
            if (qs1 == null)
                continue;
            
            FFNode thisNode = factFinder.getFFNodeByMetadata(qs);
            FFNode otherNode = factFinder.getFFNodeByMetadata(qs1);
            if(isChild(thisNode, otherNode))
                return false;
            
            if(thisNode==otherNode)
            {
                double o1 = getOOM(qs, mp);
                double o2 = getOOM(qs1, mp);
                
                // For two QSes on the same node, a tie eliminates both, since each one fails this
                // check against the other.
                if(Double.compare(o1, o2)<=0)
                    return false;
            }
                       
        }
        return true;
    }
    
    /**
     * doubling of OOM factor on the querysubject if qs in querySubjects is the same or parent or child of qs
     */
    protected void adjustOOMfactor(FactFinder factFinder, ArrayList<Map<IMetadata, Double>> querySubjects, IMetadata qs)
    {
        FFNode thisNode = factFinder.getFFNodeByMetadata(qs);
        for(Map<IMetadata, Double> mp : querySubjects)
        {
            for(IMetadata qs1: mp.keySet())
            {
                FFNode otherNode = factFinder.getFFNodeByMetadata(qs1);
                if(thisNode==otherNode || isChild(otherNode, thisNode) || isChild(thisNode, otherNode) )
                {
                    // Entries are changed through put during iteration over keySet; this only
                    // updates existing keys, so the map does not change its structure.
                    double adjustedFactor = mp.get(qs1).doubleValue()*2;
                    mp.put(qs1, Double.valueOf(adjustedFactor));                            
                }
            } 
        } 
    
    }
    
    /**
      * true when nodeParent is among the parents of nodeChild
      */
     protected boolean isChild( FFNode nodeChild, FFNode nodeParent)
     {
         // Relies on FFNode ordering for the TreeSet; getParents fills in the ancestors of
         // nodeChild.
         TreeSet<FFNode> parents = new TreeSet<FFNode>();
         nodeChild.getParents(parents);
         return parents.contains(nodeParent);
     }
     
     
     /**
     * (recursively) find all the querysubjects associated in this node.
     */
    protected Map<IMetadata, Double> getQuerySubjects(IXQEQueryNode node)
    {
        HashMap<IMetadata, Double> rt = new HashMap<IMetadata, Double>();
        IXQEQueryNode[] v5Identifiers       = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        for (IXQEQueryNode a : v5Identifiers)
        {
            V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier)a;
            IQuerySubject qs = v5Identifier.getQuerySubject();
            // The instanceof test only excludes null, because qs is already typed as
            // IQuerySubject.
            if(qs==null || !(qs instanceof IQuerySubject))
                continue;
            
            // Each QS starts with factor 1, so getOOM leaves it unchanged until a filter doubles
            // it.
            rt.put(qs, Double.valueOf(1.0));
        } 
        return rt;
    }


    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (!super.passesNodeCondition(node, environment))
            return false;        
    
        XQETrace trace = environment.getTrace();
               
        // if already computed, just return false. This transformation only need to be applied once per query
        Object obj = node.getPropertyValue(REL_XTAB_OOM_COMPUTED);
        if(obj!=null)
        {
            traceNodeCondition(false, "OOM is computed for temporary levels for relational crosstab.", trace);
            return false;
        }
        
        if(needComputeOOMforRelXtab(node))
        {
            traceNodeCondition(true, "need to compute level OOM for relational crosstab.", trace);
            return true;
        }           
        
        traceNodeCondition(false, "no need to compute level OOM for relational crosstab.", trace);
        return false;
    }
    
    

    /**
     * check whether this relational query is for relational crosstab and max OOM restriction is set. If true, then need to compute OOM estimate for all levels
     */
    protected boolean needComputeOOMforRelXtab(IXQEQueryNode node )    
    {
        CubeWrapper cube = getCubeWrapperForRelationalCrossTab(node);
        if(cube==null)
            return false;
        
        Governors g = cube.getGovernors();
        if(g==null)
            return false;
        double oomRestriction  = g.getMaxOrderOfMagnitudeMDXResult();
        // A zero or negative max OOM governor means no restriction, so nothing is computed.
        if(Double.compare(oomRestriction, 0)<=0)
            return false;
        
        List<IDimension> dims = cube.getDimensions();
        for(IDimension d: dims)
        {
            if(d.isMeasuresDimension())
                continue;
            
            String dimName = d.getName();
            if(dimName.equals("dummy") || dimName.equals("secondDummy") || dimName.equals("tagDimension"))
                continue;
            
            List<IHierarchy> hiers = d.getHierarchies();
            for(IHierarchy h: hiers)
            {
                List<ILevel> lvls = h.getLevels();
                // Starts at 1 to match the level skipped in setOOMforLevelsInHierarchy.
                for(int i=1; i<lvls.size(); i++ )
                {
                     ILevel l = lvls.get(i);
                     if(l instanceof V5DataItemToLevelWrapper)
                         return true;
                } 
            }                    
        }            
        
        return false;
    }
    
    
    
    /**
     * Get the CubeWrapper object for relational crosstab, otherwise return null
     * @param node RQPQuery
     */
    protected CubeWrapper getCubeWrapperForRelationalCrossTab(IXQEQueryNode node )
    {
        IXQEQueryNode parent = node.getParent();
        if(parent==null || parent.getType() != RQPNodeTypeEnum.RQPSQL)
            return null;
        // The XTABREL source must be set on both the SQL node and the V5 query for the node to
        // qualify.
        if(!(V5Query.RelationalSubquerySource.XTABREL.getName()).equals(parent.getPropertyValue("relationalSubquerySource")))
            return null;
        
        parent = parent.getParent();
        if(parent==null || parent.getType() != RSAPINodeTypeEnum.DATASET)
            return null;
        
        parent = parent.getParent();  // v5query
        if(parent==null || parent.getType() != V5NodeTypeEnum.QUERY)
            return null;
        
        if(!(V5Query.RelationalSubquerySource.XTABREL.getName()).equals(parent.getPropertyValue("relationalSubquerySource")))
            return null;
        
        
        String subqueryName = ((V5Query)parent).getV5QueryName();
        if(subqueryName==null || subqueryName.isEmpty())
            return null;
        
        parent = parent.getParent();   // v5queryset
        if(parent==null || parent.getType() != V5NodeTypeEnum.QUERYSET)
            return null;
        
        // Matches on the cube whose tabular result set name equals the subquery name; the first
        // match wins.
        IXQEQueryNode[] cubes = parent.getDescendantsOfType(OLAPNodeTypeEnum.MDX_FROM_CUBE , false);
        for(IXQEQueryNode c: cubes )
        {
            ICube cube = ((MDXFromCube)c).getCube();
            if(cube==null || !(cube instanceof CubeWrapper) )
                continue;
            
            if(subqueryName.equals( ((CubeWrapper)cube).getTabularResultSetName()) )
                return (CubeWrapper)cube;
        }           
        
        return null;
    }
    

}
