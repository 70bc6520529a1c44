package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.IMemberSortSpec;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.Comparator;
import java.util.List;

/**
 * The Count class is used for both the number of members and count distinct syntax.
 * 
 */
public class Count extends Calculation {

	/**
	 * Fixed at construction; isCountDistinct compares against it.
	 */
	private final ICalculation.ECalculationType type;

	public Count(ICalculation.ECalculationType tType) {
		this.type = tType;
	}

	/**
	 * Returns COUNT or COUNT_DISTINCT, depending on the type of count. 
	 * 
	 */
	// TODO get rid of this in favour of isCountDistinct()
	public ICalculation.ECalculationType getCalculationType() {
		return type;
	}

	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * @return the count node type
	 */
	@Override
	public int getType() {
		return QueryNodeTypeEnum.COUNT;
	}

	public boolean isCountDistinct() {
		return type == ICalculation.ECalculationType.COUNT_DISTINCT;
	}

	/*
	 * Count has a single child of type SelectionSpecification, which adds a special case for Count during traversal.
	 */
	public ISelectionSpecification getSelection() {
		IXQEQueryNode[] children = this.getChildren();
		if (children.length != 1) {
				throw new QLSRuntimeException(QLSMessageKeys.EXE_UnsupportedCountContext);			
		}
		IXQEQueryNode child = children[0];
		if (!(child instanceof ISelectionSpecification)) {
			throw new QLSRuntimeException(QLSMessageKeys.EXE_UnsupportedCountContext);
		}
		return (ISelectionSpecification) child;
	}
	
	@Override
	public String getUniqueName() {
		return getName();
	}
	
	public List<IMember> getChildMembers() {
		return null;
	}

	public IAttribute getAttribute() {
		return null;
	}

	public IAssociativeModel getReferencedModel() {
		return null;
	}

	public int getMemberDepth() {
		return 0;
	}

	public long getChildrenCardinality() {
		return 0;
	}

	/**
	 * Always throws, so counts cannot be sorted as members.
	 */
	public Comparator<IMember> createComparator(IMemberSortSpec memberSortSpec) {
		throw new UnsupportedOperationException();
	}

}
