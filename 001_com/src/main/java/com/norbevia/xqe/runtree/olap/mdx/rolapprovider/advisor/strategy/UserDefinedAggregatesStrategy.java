/*
 * Adds the user's declared in-memory aggregates to the advisor's candidate list, instead of
 * deriving new ones. recommendAggregates takes the unit-test aggregates if there are any, and
 * otherwise those built from the cube model by getUserDefinedAggregatesFromModel. It then tags
 * each one as user-recommended and sets a cardinality from the maximum slice cardinality. Next it
 * lets the advisor refine those counts, and only then estimates each in-memory size. The aggregate
 * advisor is shared by every step and is also attached to each aggregate built from the model.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.strategy;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorTrace;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateAdvisor;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AggregateRecommendedByEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateDimensionRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateHierarchyRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateMeasureRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;

import java.util.ArrayList;
import java.util.List;

public class UserDefinedAggregatesStrategy extends AggregateRecommendationStrategy
{
	public UserDefinedAggregatesStrategy(ROLAPMetaCube theMetaCube, AggregateAdvisor theAggregateAdvisor)
	{
		super(theMetaCube, theAggregateAdvisor);
	}
	
	@Override
	public void recommendAggregates(List<Aggregate> candidateAggregates)
	{
		INFO_LOGGER.log(AdvisorTrace.majorHeading("Recommend aggregates based on user defined aggregates - begin"));

		List<Aggregate> userDefinedAggregates = new ArrayList<Aggregate>();
		// The model list is built on every call, but it is used only when the unit-test list is
		// empty. For example, with one test aggregate and two model aggregates, only the test
		// aggregate becomes a candidate.
		List<Aggregate> userDefinedAggregatesFromUnitTest = aggregateAdvisor.getUnitTestParameters().getUserDefinedAggregates();
		List<Aggregate> userDefinedAggregatesFromModel = getUserDefinedAggregatesFromModel();
		
		if (!userDefinedAggregatesFromUnitTest.isEmpty())
		{
			userDefinedAggregates.addAll(userDefinedAggregatesFromUnitTest);
		}
		else 
		{
			userDefinedAggregates.addAll(userDefinedAggregatesFromModel);
		}
		
		// Initialize AggregateRecommendedByEnum and estimated number of rows
		for (Aggregate userDefinedAggregate : userDefinedAggregates)
		{
			userDefinedAggregate.setRecommendedBy(AggregateRecommendedByEnum.USER);
			
			// This first row count is taken from the advisor's maximum slice cardinality, and the
			// log message after this loop reports it as such.
			long cardinality = aggregateAdvisor.getMaxSliceCardinality(userDefinedAggregate);
			userDefinedAggregate.setCardinality(cardinality);
		}
		INFO_LOGGER.log("\n\nUser defined in-memory aggregates - row count estimated using maximum cardinality:\n" + 
								AdvisorTrace.formatAggregates(userDefinedAggregates));
		
		// The refinement pass runs after every aggregate has its first cardinality, and the
		// strategy name is passed along as a label.
		aggregateAdvisor.improveCardinalityEstimates(userDefinedAggregates, "UserDefinedAggregatesStrategy");
		INFO_LOGGER.log("\n\nUser defined in-memory aggregates - row count estimated using sampling for larger aggregates:\n" + 
						AdvisorTrace.formatAggregates(userDefinedAggregates));
		
		// Estimate user defined aggregate sizes
		for (Aggregate userDefinedAggregate : userDefinedAggregates)
		{
			long aggregateSize = aggregateAdvisor.estimateInMemoryAggregateSize(userDefinedAggregate);
			userDefinedAggregate.setEstimatedSize(aggregateSize);
		}
		
		// The aggregates are appended to the caller's list, and entries already there are left as
		// they are; no duplicate check is made.
		candidateAggregates.addAll(userDefinedAggregates);
		
		INFO_LOGGER.log(AdvisorTrace.majorHeading("Recommend aggregates based on user defined aggregates - end"));
	}
	
	List<Aggregate> getUserDefinedAggregatesFromModel()
	{
		List<Aggregate> userDefinedAggregatesFromModel = new ArrayList<Aggregate>();
		ROLAPMetaAggregateCube[] metaAggregateCubes = metaCube.getUserDefinedInMemoryAggregates();

		for (ROLAPMetaAggregateCube metaAggregateCube : metaAggregateCubes)
		{
			// Each model aggregate cube becomes a new Aggregate over the same meta cube and holds
			// the shared advisor.
			Aggregate aggregate = new Aggregate(metaCube);
			aggregate.setAggregateAdvisor(aggregateAdvisor);

			// Add aggregate measures
		    ROLAPMetaAggregateMeasureRef[] measureRefs = metaAggregateCube.getAggregateMeasureRefs();
		    for (ROLAPMetaAggregateMeasureRef measureRef : measureRefs)
		    {
		    	String measureName = measureRef.getName();
		    	// Measures are resolved by name against the cube. A name with no match is logged
		    	// and skipped, and the aggregate is still built without it.
		    	ROLAPMetaMeasure measure = AdvisorUtils.getMetaMeasure(metaCube, measureName);
		        if (measure != null)
		        {
			        aggregate.addMeasure(measure);
		        }
		        else
		        {
		        	INFO_LOGGER.log(String.format("Aggregate '%s' measure '%s' does not exist", 
		        						metaAggregateCube.getName(), measureName));
		        }
		    }
		    
		    // Add the aggregate slices
		    ROLAPMetaAggregateDimensionRef[] dimensionRefs = metaAggregateCube.getAggregateDimensionRefs();
		    for (ROLAPMetaAggregateDimensionRef dimRef : dimensionRefs)
		    {
		        String dimName = dimRef.getName();
		        
		        ROLAPMetaAggregateHierarchyRef[] hierarchyRefs = dimRef.getAggregateHierarchyRefs();
		        for (ROLAPMetaAggregateHierarchyRef hierarchyRef : hierarchyRefs)
		        {
		            String hierName = hierarchyRef.getName();
		            
		            // Each hierarchy is aggregated at its lowest declared aggregate level, keyed
		            // by dimension and hierarchy name.
		            String levelName = hierarchyRef.getLowestAggregateLevelRef().getName();
		            
		            aggregate.setLevel(dimName, hierName, levelName);
		        }
		    }
		    
		    aggregate.setName(metaAggregateCube.getName());
		    userDefinedAggregatesFromModel.add(aggregate);
		}

		return userDefinedAggregatesFromModel;
	}
}
