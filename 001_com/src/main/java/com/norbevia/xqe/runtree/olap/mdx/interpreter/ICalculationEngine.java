package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;

import java.util.ArrayList;
import java.util.Map;

/**
 *
 * This interface defines the services that the calculation engine will expose to
 * the main MDX Interpreter
 */
public interface ICalculationEngine extends Cloneable
{
	/**
	 * Implementations share this contract with the interpreter: populateBaseAndCalculationSets and
	 * initialize must have been called before execute, otherwise isInitialized reports false.
	 */
	public void setCalcToCalcSet(CalculatedMember member, CrossJoinedSet tupleSetDesc);

	public void addCalcedMembers(CalculatedMember member);
	
	public void addCalculatedMember(CalculatedMember member);

	public void addNamedSet(NamedSet namedSet);
	
	/**
	 * Getter for the map of named sets.
	 * 
	 * @return The map of named sets.
	 */
	public Map<String,NamedSet> getNamedSets();
	
	/**
	 * Getter method to return a calculated member one-at-a-time
	 * @param memberName
	 */
	public CalculatedMember getCalculatedMember(String memberName);

	/**
	 * Getter method to return a calculated statement-level member
	 * @param memberName
	 */
	public CalculatedMember getStatementCalculatedMember(String memberName);

	public ArrayList<IMember> getCalculatedMembers(IMetadata metadata);

	/**
	 * Finds a calculated member by name.
	 */
	public CalculatedMember findCalculatedMember(String memberName);

	public NamedSet getNamedSet(String name);
	
	/**
	 * Returns the next ID to be assigned to a calculated member
	 */
	public int getNextCalculatedMemberID();

	//Core exposed method to trigger calc engine
	public IResultSet execute(IResultSet rstContainingData, SelectQuery selectQuery)
	  throws InterpreterException;
	
	public void populateBaseAndCalculationSets(CrossJoinedSet cubeDesc,
					ICube cube) throws InterpreterException;
	/**
	 * Create a clone of this calculation engine. The clone will have the same information as the original.
	 * 
	 * @param ie
	 * @throws InterpreterException
	 */
	public ICalculationEngine clone(InterpreterContext ie) throws InterpreterException;
	
	public void initialize(InterpreterContext ie) throws InterpreterException;
	/**
	 * Determines if the calc engine has been initialized. 
	 * An un-initialized ICalcEngine is of no use to the Interpreter.
	 * 
	 * @return The initialization state of the calculation engine. True if it has been initialized.
	 */
	public boolean isInitialized();
	/**
	 * Its name spelling is part of the interface, so implementers must match it exactly.
	 */
	public void slicerInitalized(boolean state);
	public boolean isthereSlicer();
	
	/**
	 * Return the Map for all calculated members known by the engine.
	 */
	public Map<String, CalculatedMember> getAllCalcedMembers();
	public QueryStrategy getQueryStrategy();
	
	// Supports hierarchies defined locally
	public MDXHierInfo getMDXLocalHierarchyInfo();
 	
}
