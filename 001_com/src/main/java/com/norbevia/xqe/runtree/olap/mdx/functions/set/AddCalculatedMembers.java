package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.V5ExpressionUtils;
import com.norbevia.xqe.util.monitor.ResourceMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

  /**
   * MDX AddCalculatedMembers: returns the argument set with the calculated members of its
   * dimension inserted after the last member of each parent group.
   */
  public class AddCalculatedMembers implements Function
  {
	  private static final String ADDCALCULATEDMEMBERS_FUNCTION_NAME =
			"AddCalculatedMembers";
	  
	  
	  public Class<?> getSubjectType()
	  {
		  return null;
	  }
	  
	  public Class<?>[][] getArguments()
	  {
		  return new Class<?>[][]{{Set.class}};
	  }
	  
	  public int getMaxNumberOfArguments()
	  {
		  return 1;
	  }
	  
	  public Class<?> getReturnType()
	  {
		  return Set.class;
	  }
	  
	  public String getName()
	  {
		  return ADDCALCULATEDMEMBERS_FUNCTION_NAME;
	  }
	  
	  public Object execute(Object subject, ParameterFetcher parameterFetcher)
	  throws InterpreterException
	  {
		  InterpreterContext interpreterContext =
			  parameterFetcher.getInterpreterContext();
		  
		  Block setParamB =
			  (Block) parameterFetcher.getParameter(0);
		  // The parameter may arrive as another type, so it is cast to a set before iterating; one
		  // result set is added per iteration step.
		  setParamB = Caster.cast(setParamB, Set.class, interpreterContext);
		  
		  Block[] wrkBlocks = new Block[]{setParamB};
		  Block block = new Block(interpreterContext,wrkBlocks);
		  
		  // For each potential datum-indexed tuple snapshot in the parameters
		  BlockIterator blockIter = new BlockIterator(wrkBlocks);
		  while(blockIter.hasNext())
		  {
			  Object[] blockObj = (Object[]) blockIter.next();
			  Set aSet = (Set)blockObj[0];
			  // Null members are stripped first so that the tuple at index 0 and the parent
			  // grouping below only ever see real members.
			  aSet = aSet.removeNullMembers();
			  Set addCalcMemsSet = addCalculatedMember(aSet,interpreterContext);
			  block.add(blockIter, addCalcMemsSet);
		  }
		  
		  block.removeInvalidTuples();
		  return block;
	  }
	  
	  private Set addCalculatedMember( Set set,
			  InterpreterContext interpreterContext)
	  throws InterpreterException
	  {
		  //
		  // It may be a set containing a single relative time member in a singleton dimension.
		  // In that case the set is generated relative to this member.
		  if( set.getRelativeTimeAncestorObject() != null )
		  {
			  return addCalculatedMemberToDescendantsSetOfRelativeTimeMember(
					  set, interpreterContext);
		  }
		  
		  // An empty set has no member to take the dimension from, so it is either replaced by its
		  // last child, answered from the parent of the empty children set, or returned unchanged.
		  if( set.isEmpty() )
		  {
			  if( set.getPtdLastChild() == null )
			  {
				  if( set.getEmptyChildrenSetParentMember() != null )
				  {
					  
					  return addCalculatedMemberToEmptyChildrenSet( set, interpreterContext );
				  }
				  return set;
			  }
			  else
			  {
				  set = new Set( new Tuple(set.getPtdLastChild()));
			  }
		  }
		  // Only one hierarchy is supported because grouping and dimension lookup use member 0 of
		  // each tuple.
		  if( set.getHierarchyCount()>1 )
		  {
			  throw new InterpreterException("X01482", new String[]{getName()}, 1L);
		  }
		  
		  ITuple testTuple = set.getTuple(0);
		  IMember testMember = testTuple.getMember(0);
		  Dimension testDimension = (Dimension) testMember.getDimension();
		  
		  
		  // Get the calculated members
		  ArrayList<IMember> allCalcMembers =
			  interpreterContext.getCalculationEngine().getCalculatedMembers(testDimension);
		  
		  // This only eliminates V5 members in V5 mode.
		  ArrayList<IMember> calcMembers = new ArrayList<IMember>();
		  // Extended calculated members are always kept, and all members are kept outside a ROLAP
		  // cube; otherwise a member is kept only if its calculation string passes the
		  // simple-expression check.
		  for(int i=0; i< allCalcMembers.size(); ++i)
		  {
			  CalculatedMember calc = (CalculatedMember)allCalcMembers.get(i);
			  if ( calc.isExtendedCalculatedMember() ||
					  !(interpreterContext.getCube() instanceof ROLAPCube) ||
					  V5ExpressionUtils.validateSimpleExpression((ROLAPCube)interpreterContext.getCube(),calc.getCalculationString(),null,null,true))
			  {
				  calcMembers.add(calc);
			  }
		  }
		  
		  HashMap<IMember, ArrayList<IMember>> parentToCalcMembers = new HashMap<IMember, ArrayList<IMember>>();
		  
		  // Get all calcuated members in this set.
		  HashSet<IMember> calcMembersInSet = new HashSet<IMember>();
		  
		  int sz = (int) set.size();
		  // The set size is checked against the crossjoin limit before it is scanned twice.
		  ResourceMonitor.checkMaxSetSize(sz, interpreterContext.getQueryContext(), XQEMessageKeys.MDX_MaxCrossjoinSize);
		  for(int i=0; i < sz; ++i)
		  {
			  ITuple t = set.getTuple(i);
			  IMember m = t.getMember(0);
			  if (m instanceof CalculatedMember)
			  {
				  calcMembersInSet.add(m);
			  }
		  }
		  
		  for(int i=0; i< calcMembers.size(); ++i)
		  {
			  CalculatedMember cal = (CalculatedMember)calcMembers.get(i);
			  
			  // Calculated members already in the set are skipped so they are not appended a
			  // second time.
			  if (calcMembersInSet.contains(cal))
			  {
				  continue;
			  }
			  if (cal.getDimension() != testDimension)
			  {
				  continue;
			  }
			  IMember parent = cal.getParent();
			  ArrayList<IMember> calcs = parentToCalcMembers.get(parent);
			  if (calcs == null)
			  {
				  calcs = new ArrayList<IMember>();
			  }
			  calcs.add(cal);
			  // Calculated members are grouped by parent, keeping the engine's order within each
			  // group.
			  parentToCalcMembers.put(parent, calcs);
		  }
		  // No calculated member applies, so the input set is returned as is.
		  if (parentToCalcMembers.size()==0)
		  {
			  return set;
		  }
		  
		  ArrayList<ITuple> tuples = new ArrayList<ITuple>();
		  //Add all the result set members.
		  for(int iNext = 0; iNext < sz; )
		  {
			  ITuple t = set.getTuple(iNext);
			  IMember m = t.getMember(0);
			  // appendOne consumes m and every member nested under it, returning the index of the
			  // next unconsumed member, so this loop advances only through that return value.
			  iNext = appendOne(m, set, iNext + 1, tuples, parentToCalcMembers, true);
		  }
		  
		  Tuple[] tupsOut = tuples.toArray(new Tuple[tuples.size()]);
		  Set result = new Set(tupsOut,false);
		  return result;
	  }
		  
		  /**
		   * A relative time member must be mapped to a set containing current and descendent members
		   * However only the ancestor object is passed into this method, so we need to regenerate that set
		   * and then add calculated members.
		   */
		  private Set addCalculatedMemberToDescendantsSetOfRelativeTimeMember(
				  Set set, InterpreterContext interpreterContext)
		  {
		    // The ancestor object is either a member or a whole hierarchy; anything that is not a
		    // member is cast to a hierarchy.
		    IMetadata parentObject = set.getRelativeTimeAncestorObject();
		    if (parentObject instanceof IMember) {
		      IMember parentMember = (IMember)parentObject;

		      ArrayList<IMember> calcMembers = interpreterContext.getCalculationEngine().getCalculatedMembers(parentMember.getHierarchy());

		      ArrayList<IMember> descendants = new ArrayList<IMember>();

		      addChildrenRecursive(parentMember, calcMembers, descendants);

		      if (descendants.isEmpty())
		      {
		        return set;
		      }
		      IMember[] descendantMems = descendants.toArray(new IMember[descendants.size()]);

		      return new Set(Tuple.createTupleList(descendantMems));
		    }
		    // For a hierarchy, the set is rebuilt from every root member plus the calculated
		    // members that have no parent, each followed by its descendants in depth-first order.
		    IHierarchy hier = (IHierarchy)parentObject;

		    List<IMember> members = hier.getLevel(0).getMembers();
		    ArrayList<IMember> calcMembers = interpreterContext.getCalculationEngine().getCalculatedMembers(hier);

		    ArrayList<IMember> descendants = new ArrayList<IMember>();

		    for(IMember m : members) {
		      descendants.add(m);

		      if (!m.getLevel().isLeafLevel()) {
		        addChildrenRecursive(m, calcMembers, descendants);
		      }
		    }

		    for(IMember calcMember : calcMembers) {
		      if (calcMember.getParent() == null) {
		        descendants.add(calcMember);
		        if (!calcMember.getLevel().isLeafLevel()) {
		          addChildrenRecursive(calcMember, calcMembers, descendants);
		        }
		      }

		    }

		    if (descendants.isEmpty())
		    {
		      return set;
		    }

		    IMember[] descendantMems = descendants.toArray(new IMember[descendants.size()]);
		    return new Set(Tuple.createTupleList(descendantMems));
		  }

		  /**
		   * Adds the descendants of parentMember depth first: regular children with their subtrees
		   * first, then the calculated members whose parent is parentMember with their subtrees.
		   * Calculated members have no regular children, so only the calculated-member pass
		   * applies to them.
		   */
		  private void addChildrenRecursive(IMember parentMember, ArrayList<IMember> calcMembers, ArrayList<IMember> descendants)
		  {
		    if (!parentMember.isCalculatedMember()) {
		      List<IMember> children = parentMember.getChildren();

		      for(IMember child : children) {
		        descendants.add(child);

		        if (!child.getLevel().isLeafLevel()) {
		          addChildrenRecursive(child, calcMembers, descendants);
		        }
		      }
		    }

		    for(IMember calcMember : calcMembers) {
		      if (calcMember.getParent() == parentMember) {
		        descendants.add(calcMember);

		        if (!calcMember.getLevel().isLeafLevel()) {
		          addChildrenRecursive(calcMember, calcMembers, descendants);
		        }
		      }
		    }
		  }

		  // The structure analysis is expecting a set with computed member. In xqe, there is no way to free form query the children of a member using set
		  // functions that will return an empty set. So if addcalculatedmembers is sending a set containing an empty node member, we need to get its calculated members.
		  private Set addCalculatedMemberToEmptyChildrenSet(
				  Set set, InterpreterContext interpreterContext)
		  {
		    // Only direct calculated children of the parent are added; if there are none, the
		    // empty set is returned unchanged.
		    IMember parentMember = set.getEmptyChildrenSetParentMember();
		    ArrayList<IMember> calcMembers = interpreterContext.getCalculationEngine().getCalculatedMembers(parentMember.getHierarchy());

		    ArrayList<IMember> children = new ArrayList<IMember>();

		    for(IMember calcMember : calcMembers) {
		      if (calcMember.getParent() == parentMember) {
		        children.add(calcMember);
		      }
		    }

		    if (children.isEmpty())
		    {
		      return set;
		    }
		    IMember[] childMems = children.toArray(new IMember[children.size()]);
		    return new Set(Tuple.createTupleList(childMems));
		  }

		  /**
		   * Appends m and the following members that are its children (with their own children),
		   * then the calculated members of m's parent once no further sibling of m follows.
		   * Returns the index of the next member to process.
		   */
		  private int appendOne(IMember m, Set s, int iNext,
				  ArrayList<ITuple> tuples, HashMap<IMember, ArrayList<IMember>> parentToCalcMembers,
				  boolean appendCalcs)
		  {

			  IMember parent = m.getParent();

			  tuples.add(new Tuple(m));

			  // Append the children of m that follow it.
			  for(;iNext < s.size();)
			  {
				  ITuple t = s.getTuple(iNext);
				  IMember mNext = t.getMember(0);

				  // Parents are compared by reference, so a child is recognised only when
				  // getParent returns the same instance as m.
				  if( mNext.getParent() == m )
				  {
					  iNext = appendOne(mNext, s, iNext + 1, tuples, parentToCalcMembers, true);
				  }
				  else
				  {
					  break;
				  }
			  }

			  // If the next member is a sibling of m...
			  if(iNext < s.size())
			  {
				  ITuple t = s.getTuple(iNext);
				  IMember mNext = t.getMember(0);

				  // While another sibling follows, the parent's calculated members are held back.
				  // This puts them after the last sibling of the run. For example, the order A1,
				  // A2 under A with calculated member C gives A1, A2, C.
				  if (mNext.getParent() == parent)
				  {
					  return iNext;
				  }
			  }

			  // No more siblings for m's parent.
			  // Append the calcs for m's parent.
			  if (appendCalcs)
			  {
				  // When the parent is null, for a root member, the calculated members with no
				  // parent are appended here.
				  if (parentToCalcMembers.containsKey(m.getParent()))
				  {
					  ArrayList<IMember> calcs = parentToCalcMembers.get(parent);

					  for(int k=0;k<calcs.size(); ++k)
					  {
						  CalculatedMember mem = (CalculatedMember)calcs.get(k);
						  tuples.add(new Tuple( mem ));
					  }
				  }
			  }
			  return iNext;
		  }
	  
  }
