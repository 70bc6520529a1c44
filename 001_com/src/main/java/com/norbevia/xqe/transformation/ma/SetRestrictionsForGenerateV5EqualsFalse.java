/*
 * Builds a provider metadata restriction for a member query that is not meant to generate V5, and
 * sends the query on unchanged. passesNodeCondition rejects three kinds of query: those flagged to
 * generate V5, SAP variable queries, and queries whose member collection already holds a generated
 * member response. The last check stops the transformation from firing again on a collection that
 * already has its response. apply fills a fresh MetadataRestriction through buildRestriction,
 * using the data source cube and catalog, the referenced metadata item and the constraint nodes.
 * It then hands the restriction and the node to MetadataHelper.addMemberResponse.
 */
package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.util.MetadataHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the restrictions for member query and sends the query as is to the provider
 *
 */
public class SetRestrictionsForGenerateV5EqualsFalse extends Transformation {

	public static final String METADATQUERY_NULL = "Metadata query cannot be null";

	/**
	 * Registers for pass 2 and for MA_METADATA_QUERY nodes only, which is what both
	 * passesNodeCondition and buildRestriction rely on when they cast the node to MAMetadataQuery
	 * without a check.
	 */
	public SetRestrictionsForGenerateV5EqualsFalse() {
		super();
		this.mName = "Set the restrictions for member queries where GenerateV5 is false.";
		this.mPassNumbers = new int[] { 2 };
		this.mTypes = new int[] { MANodeTypeEnum.MA_METADATA_QUERY };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		MAMetadataQuery maMetadataQuery = (MAMetadataQuery) node;

		if (maMetadataQuery.getGenerateV5()) {
			traceNodeCondition(false, "Metadata query should generate V5.", trace); //$NON-NLS-1$
			return false;
		}

		// SAP variable metadata queries are not handled by this transformation
		if (maMetadataQuery.isSAPVariableMAQuery() || maMetadataQuery.isSAPVariableMemberOperator()) {
			traceNodeCondition(false, "The metadata query is an SAP variable query.", trace); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}

		MACollection memberCollection = maMetadataQuery.getMemberCollection();

		// A non-empty result means a member response is already in place below the collection, so
		// the node is rejected.
		if (!memberCollection.getDescendantsOfCategory(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE, false).isEmpty()) {
			traceNodeCondition(false, "The run tree is already generated.", trace); //$NON-NLS-1$
			return false;
		}

		traceNodeCondition(true, "The member query should be sent to the provider as is.", trace); //$NON-NLS-1$

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 * com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// The restriction starts empty and is filled completely before
		// MetadataHelper.addMemberResponse receives it, so these two calls must stay in this
		// order.
		MetadataRestriction maRestriction = new MetadataRestriction();
		buildRestriction(node, environment, maRestriction); // Builds the metadata request based on provider and based
															// on restrictions
		MetadataHelper.addMemberResponse(node, environment, maRestriction);	
	}
	
	public void buildRestriction(IXQEQueryNode node, PlanningEnvironment environment,MetadataRestriction maRestriction) {
		MAMetadataQuery maMetadataQuery = (MAMetadataQuery) node;
		IModelDataSource dataSource = environment.getMADataSource();
			
			// set cube name
			if(dataSource.getCube() != null)
				maRestriction.add(RestrictionType.CUBE, dataSource.getCube().getUniqueName());
			
			// Get Catalog value
			if(dataSource.getCatalog() != null)
				maRestriction.add(RestrictionType.CATALOG, dataSource.getCatalog().getUniqueName());
			
			// set the metadata source to get data for.
			MAMetadataItem mdi  = maMetadataQuery.getReferencedMetaItem();
			
			// With no referenced item this block adds nothing. Otherwise only the first matching
			// type, checked in the order hierarchy, dimension, level, member, adds a unique-name
			// restriction. Metadata that implements several of these interfaces is therefore
			// treated as a hierarchy first.
			if (mdi != null) { 
				if(mdi.getMetadata() instanceof IHierarchy)
					maRestriction.add(RestrictionType.HIERARCHY_UNIQUE_NAME, mdi.getHierarchy().getUniqueName());
				else if(mdi.getMetadata() instanceof IDimension)
					maRestriction.add(RestrictionType.DIMENSION_UNIQUE_NAME, mdi.getDimension().getUniqueName());
				else if(mdi.getMetadata() instanceof ILevel)
					maRestriction.add(RestrictionType.LEVEL_UNIQUE_NAME, mdi.getLevel().getUniqueName());
				else if(mdi.getMetadata() instanceof IMember)
					maRestriction.add(RestrictionType.MEMBER_UNIQUE_NAME, mdi.getMemberUniqueName());
			}
			
			// Each recognised constraint adds one restriction whose value is the constraint's
			// right operand. Constraint names that match none of the branches below are ignored.
			IXQEQueryNode[] constraints = maMetadataQuery.getDescendantsOfType(MANodeTypeEnum.MA_CONSTRAINT, false);
			// PPDS_CODE constraints are gathered here rather than added one at a time, so any
			// number of codes ends up in a single PPDS_CODES restriction.
			List<String> ppdsCodes = new ArrayList<String>();
			// cycle through constraints and apply them to restriction
			for (IXQEQueryNode constraintNode: constraints){
				MAConstraint constraint = (MAConstraint) constraintNode;
				// drop the leading prefix character from the constraint
				String constraintType = constraint.getConstraint().substring(1);
	
				// The names compared are the constraint string minus its first character, so one
				// prefix character followed by levelNumber matches levelNumber. The comparison is
				// case-sensitive. An empty constraint string makes the substring call throw.
				if (constraintType.equals("PPDS_CODE"))
					ppdsCodes.add(constraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND));
				else if (constraintType.equals("memberUniqueName"))
					maRestriction.add(RestrictionType.MEMBER_UNIQUE_NAME, constraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND));
				else if (constraintType.equals("dimensionUniqueName"))
					maRestriction.add(RestrictionType.DIMENSION_UNIQUE_NAME, constraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND));
				else if (constraintType.equals("hierarchyUniqueName"))
					maRestriction.add(RestrictionType.HIERARCHY_UNIQUE_NAME, constraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND));
				else if (constraintType.equals("levelUniqueName"))
					maRestriction.add(RestrictionType.LEVEL_UNIQUE_NAME, constraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND));
				else if (constraintType.equals("levelNumber"))
					maRestriction.add(RestrictionType.LEVEL_NUMBER, constraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND));
				
			}
			// ppdsCodes is created above and is never null at this point. A PPDS_CODES restriction
			// is therefore added even when no PPDS_CODE constraint was found, and it then carries
			// an empty list.
			if (ppdsCodes != null)
				maRestriction.add(RestrictionType.PPDS_CODES, ppdsCodes);
		}
	}
