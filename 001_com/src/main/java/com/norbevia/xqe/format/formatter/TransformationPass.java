package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatResourceParsingException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class provides a collection of {@link Transformation transformations}.
 */
public class TransformationPass {

    /**
     * The default pass number.
     */
    public final static Integer DEFAULT_PASS_NUMBER = 0;

    /**
     * The pass number assigned to this pass.
     */
    Integer passNumber;
    /**
     * A list of default {@code Transformations}.
     */
    List<Transformation> defaultTransformations = new LinkedList<Transformation>();
    /**
     * A map of a property name to all {@code Transformations}
     * that are applied to that property
     */
    Map<String, List<Transformation>> propertyTransformations = new HashMap<String, List<Transformation>>();
    /**
     * The default type transformation.
     */
    Transformation defaultTypeTransformation = null;

    /**
     * A map of expressions to a map of properties which in turn maps the properties
     * to {@code Transformations}.  An individual (expression,property) tuple
     * can have multiple associated {@code Transformations}.
     */
    Map<String, Map<String, List<Transformation>>> expressionTransformations = new HashMap<String, Map<String, List<Transformation>>>();

    /**
     * A map of expressions to a map of properties which in turn maps the properties
     * to {@code Transformations}.  An individual (expression,property) tuple
     * can have multiple associated {@code Transformations}.
     * Transformations marked "alwaysApply" will be added here.
     */
    Map<String, Map<String, List<Transformation>>> checkedExpressionTransformations = new HashMap<String, Map<String, List<Transformation>>>();
    /**
     * A map containing each expression type (string) mapped to a {@link Transformation} that 
     * represents its associated type transformation.
     */
    Map<String, Transformation> expressionTypeTransformations = new HashMap<String, Transformation>();

    /**
     * The pass number is stored as given; null is not rejected here, and DEFAULT_PASS_NUMBER is 0.
     */
    TransformationPass(Integer passNumber) {
        this.passNumber = passNumber;
    }

    /**
     * Default transformations keep insertion order and duplicates, since the list is never checked
     * before adding.
     */
    void addDefaultTransformation(Transformation t) {
        defaultTransformations.add(t);
    }

    /**
     * alwaysApply chooses the target map: true goes to checkedExpressionTransformations, false to
     * expressionTransformations. An expression keyed in one map is independent of the other.
     */
    void addExpressionTransformation(String e, String p, Transformation t, boolean alwaysApply) {

        Map<String, Map<String, List<Transformation>>> theMap = null;
        if (alwaysApply) {
            theMap = checkedExpressionTransformations;
        } else {
            theMap = expressionTransformations;
        }
        // Inner map and list are created lazily, so an (expression, property) pair exists only
        // once a transformation has been added for it.
        if (!theMap.containsKey(e)) {
            theMap.put(e, new HashMap<String, List<Transformation>>());
        }
        Map<String, List<Transformation>> propMap = theMap.get(e);
        if (!propMap.containsKey(p)) {
            propMap.put(p, new LinkedList<Transformation>());
        }
        List<Transformation> tList = propMap.get(p);
        // Repeated adds for the same pair append in call order; the same instance added twice
        // appears twice.
        tList.add(t);

    }

    /**
     * Same lazy-list pattern as the expression maps, keyed only by property name.
     */
    void addPropertyTransformation(String p, Transformation t) {
        if (!propertyTransformations.containsKey(p)) {
            propertyTransformations.put(p, new LinkedList<Transformation>());
        }
        propertyTransformations.get(p).add(t);
    }

    /**
     * Only TypeTransformation instances are accepted; anything else, including null, fails the
     * instanceof test and throws. A second call for the same expression replaces the first.
     */
    void setExpressionTypeTransformation(String expression, Transformation transform)
            throws FormatResourceParsingException {
        if (!(transform instanceof TypeTransformation)) {
            throw new FormatResourceParsingException("Only TypeTransformation instances can "
                    + "be assigned as type transformations.");
        }
        expressionTypeTransformations.put(expression, transform);
    }
    
    
    /**
     * Unlike setExpressionTypeTransformation, no type check is made here, and null clears the
     * default.
     */
    void setDefaultTypeTransformation(Transformation t) {
        defaultTypeTransformation = t;

    }

}
