/*
 * Back end that PushdownManager delegates to. The three capability checks decide whether a
 * pushdown may continue, logCancelExplanation records why one was dropped, and the executeImpl
 * overloads and generatePushdownV5Expression run or build the pushed-down query.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

import java.util.List;

public interface IPushdownAdapter
{
	/**
	 * A false result makes PushdownManager.handleMultipleDataQueries log a reason and reset the
	 * strategy's manager; the parent-child and cube checks are handled the same way.
	 */
	boolean isMultipleDataQueriesSupported(PushdownManager qsPushdownManager);
	boolean isParentChildHierarchiesSupported(PushdownManager qsPushdownManager);
	boolean isCubeEnabledForPushdown(String cubeName);
	void logCancelExplanation(String cancelExplanation);
	/**
	 * PushdownManager.executePushdown passes its own query strategy here and returns the boolean
	 * unchanged.
	 */
	boolean executeImpl(QueryStrategy queryStrategy, Object setToFetch, IMember[] measuresMembers, IResultSet resultSet, Object blockStorage) throws InterpreterException;
	/**
	 * PushdownManager passes itself as qsPushdownManager, so the adapter can read the parameters
	 * of the top pushdown function.
	 */
	Block executeImpl(String xQueryName, String xpath, List<Level> expectedReturnTypes, InterpreterContext interpreterContext, PushdownManager qsPushdownManager, boolean isForAddendumQuery) throws Exception;
	void generatePushdownV5Expression( List<IMember> measureSelections, PlanningEnvironment planEnv, IXQEQueryNode v5, IXQEQueryNode selection, IXQEQueryNode groupBody, PushdownManager qsPushdownManager );
}
