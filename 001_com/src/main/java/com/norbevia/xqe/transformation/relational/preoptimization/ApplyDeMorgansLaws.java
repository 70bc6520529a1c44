/*
 * Pushes a NOT below AND and OR operators, flipping each operator and negating its operands, until
 * every remaining NOT sits over a non-logical node; NOTs directly over comparisons are then
 * removed by inverting the comparison. cleanupConsecutiveLogicalNOTs collapses runs of stacked
 * NOTs, keeping one NOT for an odd-length run and none for an even one. apply uses it upward from
 * the starting node and downward whenever it meets a nested NOT. passesNodeCondition admits only a
 * NOT whose operand is an AND or OR.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.LinkedList;

/*
 * not(a and b) = (not a) or (not b)
 * not(a or b) = (not a) and (not b)
 * not(a) = !(a) where a is comparison operator and the reverse operator are: = <->(equal <> notequal)
 */
public final class ApplyDeMorgansLaws extends RQETransformation
{
	/**
	 * UP follows parents from the start node; DOWN follows first children.
	 */
	private enum Direction {
		UP, DOWN
	};

	public ApplyDeMorgansLaws()
	{
		mName = "Apply DeMorgan's Laws.";
		mPassNumbers = new int[] { 8 };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mTypes = new int[] { SQLNodeTypeEnum.SQLLOGICAL };
	}

	/**
	 * Returns the node now standing in place of the run: the single surviving NOT for an odd
	 * count, or the operand below the run for an even one. For example, going DOWN from the top of
	 * NOT NOT NOT x counts 3, keeps the bottom NOT and extracts its two parents, leaving NOT x.
	 */
	private IXQEQueryNode cleanupConsecutiveLogicalNOTs(IXQEQueryNode startingNode, Direction direction)
	{
		int consecutiveNOTCount = 1;

		IXQEQueryNode endingNode = startingNode;

		if (Direction.UP == direction)
		{
			while (SQLNodeTypeEnum.SQLLOGICAL == endingNode.getParent().getType() && SQLLogical.SubType.NOT == ((SQLLogical) endingNode.getParent()).getSubType())
			{
				consecutiveNOTCount++;

				endingNode = endingNode.getParent();
			}
		}
		else
		{
			while (SQLNodeTypeEnum.SQLLOGICAL == endingNode.getChild(0).getType() && SQLLogical.SubType.NOT == ((SQLLogical) endingNode.getChild(0)).getSubType())
			{
				consecutiveNOTCount++;

				endingNode = endingNode.getChild(0);
			}
		}

		if (consecutiveNOTCount == 1)
		{
			return endingNode;
		}
		else if (consecutiveNOTCount % 2 == 0)
		{
			if (Direction.UP == direction)
			{
				startingNode = startingNode.getChild(0);
			}
			else
			{
				startingNode = endingNode.getChild(0);
			}
		}
		else if (Direction.DOWN == direction)
		{
			startingNode = endingNode;
		}

		// An even count starts at 0 and removes every NOT above the operand; an odd count starts
		// at 1 and so leaves exactly one.
		for (int i = consecutiveNOTCount % 2; i < consecutiveNOTCount; i++)
		{
			startingNode.getParent().extract();
		}

		return startingNode;
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		// If the NOTs above cancel out, the node left is not a NOT and there is nothing to push
		// down.
		node = cleanupConsecutiveLogicalNOTs(node, Direction.UP);
		if (SQLNodeTypeEnum.SQLLOGICAL != node.getType() || SQLLogical.SubType.NOT != ((SQLLogical) node).getSubType())
		{
			return;
		}

		LinkedList<SQLLogical> logicalNOTsRemaining = new LinkedList<>();
		logicalNOTsRemaining.add((SQLLogical) node);

		LinkedList<SQLLogical> nonLogicalNOTsRemaining = new LinkedList<>();

		// Worked as a queue: each NOT either spawns two new NOTs for the operands of an AND or OR,
		// collapses a nested NOT run, or is parked for the comparison step below.
		while (!logicalNOTsRemaining.isEmpty())
		{
			SQLLogical currentNOT = logicalNOTsRemaining.removeFirst();

			IXQEQueryNode currentChild = currentNOT.getChild(0);

			if (currentChild.getType() == SQLNodeTypeEnum.SQLLOGICAL)
			{
				SQLLogical.SubType operatorType = ((SQLLogical) currentChild).getSubType();

				if (operatorType == SQLLogical.SubType.AND || operatorType == SQLLogical.SubType.OR)
				{
					SQLLogical logicalOperator = (SQLLogical) currentChild;

					if (logicalOperator.getSubType() == SQLLogical.SubType.AND)
					{
						logicalOperator.setSubType(SQLLogical.SubType.OR);
					}
					else
					{
						logicalOperator.setSubType(SQLLogical.SubType.AND);
					}

					IXQENodeFactory nodeFactory = environment.getNodeFactory();

					SQLLogical leftOperand = (SQLLogical) nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
					leftOperand.setSubType(SQLLogical.SubType.NOT);
					logicalOperator.getChild(0).insertParent(leftOperand);

					SQLLogical rightOperand = (SQLLogical) nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
					rightOperand.setSubType(SQLLogical.SubType.NOT);
					logicalOperator.getChild(1).insertParent(rightOperand);

					// Removing the original NOT leaves the flipped operator in its place, so NOT
					// (a AND b) becomes (NOT a) OR (NOT b), and both new NOTs are queued.
					currentNOT.extract();

					// The operator changed, so any cached answer on whether the data source
					// supports this node may be stale.
					logicalOperator.invalidateSupportCache();

					logicalNOTsRemaining.add(leftOperand);
					logicalNOTsRemaining.add(rightOperand);
				}
				else if (operatorType == SQLLogical.SubType.NOT)
				{
					node = cleanupConsecutiveLogicalNOTs(currentNOT, Direction.DOWN);

					if ((SQLNodeTypeEnum.SQLLOGICAL == node.getType()) && (SQLLogical.SubType.NOT == ((SQLLogical) node).getSubType()))
					{
						// Added at the front so the surviving NOT is handled next, before the
						// other queued NOTs; an even run leaves no NOT and nothing is queued.
						logicalNOTsRemaining.addFirst((SQLLogical) node);
					}
				}
			}
			else
			{
				nonLogicalNOTsRemaining.add(currentNOT);
			}
		}

		for (SQLLogical logicalNOT : nonLogicalNOTsRemaining)
		{
			IXQEQueryNode currentChild = logicalNOT.getChild(0);

			// Only NOTs directly over a comparison are folded into it; NOTs over any other node
			// stay in the tree.
			if (SQLNodeTypeEnum.SQLCOMPARISON == currentChild.getType())
			{
				((SQLComparison) currentChild).invertSubType();

				logicalNOT.extract();
			}
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		SQLQueryBlock queryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource dataSource = queryBlock.getDataSource();

		/* If the data source has the capabilities required by the rules it does not need to be rewritten. */
		boolean status = dataSource == null || !dataSource.isRelational() || dataSource.getCapabilities().isSupported("performance.transitiveClosure")
						|| dataSource.getCapabilities().isSupported("performance.predicatePushdown") || !node.isSupported(dataSource);

		if (status)
		{
			status = false;

			if (((SQLLogical) node).getSubType() == SQLLogical.SubType.NOT)
			{
				node = node.getChild(0);
				if (node.getType() == SQLNodeTypeEnum.SQLLOGICAL)
				{
					SQLLogical.SubType operatorType = ((SQLLogical) node).getSubType();

					if (operatorType == SQLLogical.SubType.AND || operatorType == SQLLogical.SubType.OR)
					{
						status = true;
					}
				}
			}
		}

		if (status)
		{
			this.traceNodeCondition(false, "DeMorgan's Laws can be applied.", trace);
		}
		else
		{
			this.traceNodeCondition(false, "DeMorgan's Laws cannot be applied.", trace);
		}

		return status;
	}

}
