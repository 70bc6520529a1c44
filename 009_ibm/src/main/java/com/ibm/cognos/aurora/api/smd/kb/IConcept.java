package com.ibm.cognos.aurora.api.smd.kb;

import java.util.List;
import java.util.Set;

/**
 * Concept is common definition of an entity - may the entity be represented in model as metric, category, etc.
 * That is, models may define categories QUERYSUBJECT@amount and METRIC@amount for the same common concept,
 * and if both models are in MC scope, then these objects inherit same information from concept (e.g.
 * default caption, format, etc.).
 */
public interface IConcept
{
	// default property values - properties providing hints on attributes of objects defined by given concept
	public static final String PROP_DEF_AGGREGATE    = "defAggregate";
	/**
	 * Property names are looked up through getProperty(); a concept that lacks one of them appears
	 * without it in getPropertyNames().
	 */
	public static final String PROP_DEF_SORTORDER    = "defSortOrder";
	
	// concept classes
	public enum EConceptClass 
	{ 
		// attribute - domain of values is easily enumerable and it's not a metric 
		attribute,
		// category - domain of values is difficult to enumerate; note that category is measure<nominal>
		category,
		// geographic - indicates some place or physical region on earth
		geographic,
		// goods and services - man-produced things
		goodsService,
		// institution generates goods and services and other things
		institution,
		// nominal (indicates that measure(s) tied with this concept are not offsetable & not scaleable beyond
		// changing units used for measurement) 
		nominal,
		// temporal - indicates some time or period on time (format may vary)
		temporal,
		// metric - top class for all measures
		metric,
		// physical SI concepts
		count,
		/**
		 * The entries from count to weight are physical kinds of measure listed under metric.
		 */
		distance,
		duration,
		monetary,
		ratio,
		volume,
		weight
	}
	/**
	 * Get concept name
	 */
	public String					getName();
	/**
	 * Get concept description
	 */
	public String					getDescription(); // empty iff non-described
	/**
	 * Check if concept is an attribute (that is, an object has same or larger domain not expressible according
	 * to OLAP regulations - in more details, if it's enumerable rather than measurable / aggregatable
	 */
	public boolean					isAttribute();
	/**
	 * Check if concept is common attribute object (that is, basic dimension of any kind such as geographic
	 * dimension
	 */
	public boolean					isCommonAttribute();
	/**
	 * Check if concept is metric
	 */
	public boolean					isMetric();
	/**
	 * Check if concept is category (that is, an object whose domain cannot be expressed through linguistic
	 * properties / easily (e.g. hierarchical relationships are required to derive their nature)
	 */
	public boolean					isCategory();
	/**
	 * Check if given concept represents temporal object
	 */
	public boolean					isTemporal();
	/**
	 * Check if given concept represents geographical object
	 */
	public boolean					isGeographic();
	/**
	 * Recursively check if the concept is derived from certain type (isA(X) is true if was defined as a type X or if it was defined
	 * as type Y that is A X (or, Y is parent of X))
	 */
	public boolean					isA( String name);
	/**
	 * Return true if the concept represents object of type cls or object of type derived from cls.
	 */
	public boolean					instanceOf( EConceptClass cls);
	/**
	 * Return true if this concept represents same object as c (even if this concept is of unclassified type
	 */
	public boolean					is( IConcept c);
	/**
	 * Return true if this concept represents object named by the name (even if this concept is of unclassified type
	 */
	public boolean					is( String name);
	/**
	 * Check if given class (given concept class) is supported (that is, does given concept possess relations
	 * that make it possible for the concept to be turned into metric/category/etc.?
	 */
	public boolean					supportsClassification( EConceptClass cls);
	/**
	 * Back from inheritance relation queries - get all parent concept *names*, transitively (for instance
	 * if "Employees" is direct child of concept "Human"... recursive components are not duplicated.
	 * 
	 * First element in this list is the topmost concept.
	 */
	public List<String>				getIsAs();
		
	/**
	 * Return names of all properties defined for this concept.
	 */
	public Set<String>				getPropertyNames();
	/**
	 * Get value of the property with the given name
	 */
	public String					getProperty( String name);
	/**
	 * Get all concepts being parts of this concept.
	 */
	public List<IConcept>			getParts();
	
	/**
	 * Returns true if this object is related with another object in any way.
	 */
	public boolean					isRelatedTo( IConcept c);
	/**
	 * Find the (first) relation from this concept to the target concept.
	 */
	public IRelation				findRelationTo( IConcept target);
	/**
	 * Find the (first) relation to this concept from the source concept.
	 */
	public IRelation				findRelationFrom( IConcept source);
	
	/**
	 * For integrity checking purposes and other analysis (e.g. decomposition detection, etc.) - returns
	 * all in-relations. Note that the set (collection) returned is REUSED - copy relations if needed...
	 */
	public List<IRelation>			getInRelations();
	/**
	 * For integrity checking purposes and other analysis (e.g. decomposition detection, etc.) - returns
	 * all out-relations. Note that the set (collection) returned is REUSED - copy relations if needed...
	 */
	public List<IRelation>			getOutRelations();
	
	/**
	 * Get all metric concepts for which caption contains, in information scope of any kind, this concept.
	 */
	public List<IConcept>			getMetricConceptsInScope();
	
	/**
	 * Determine if this concept's object is in the scope of given metric
	 * 
	 * @param metric Metric according to which the concept is examined.
	 * @return True if this concept and given metric are in same information scope, and false otherwise.
	 */
	public boolean					isInScopeWith( IConcept metric);
}
