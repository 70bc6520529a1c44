/*
 * Supplies a fixed concept for a computed count: a metric named "count" with no attributes,
 * properties, parts or relations. Only the name checks isA and is(String) and the class check for
 * EConceptClass.count answer true. The collection and relation lookups return null rather than
 * empty collections, so callers must check for null.
 */
package com.ibm.norbevia.aurora.qls.query.data.model;

import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.api.smd.kb.IRelation;

import java.util.List;
import java.util.Set;

public class CalculatedCountConcept implements IConcept
{
   private static final String NAME = "count";

   public String getName()
   {
      return "count";
   }

   public String getDescription()
   {
      return "cCount";
   }

   public boolean isAttribute()
   {
      return false;
   }

   public boolean isCommonAttribute()
   {
      return false;
   }

   public boolean isMetric()
   {
      return true;
   }

   public boolean isCategory()
   {
      return false;
   }

   public boolean isTemporal()
   {
      return false;
   }

   /**
    * Matches the exact string "count" only; a null argument yields false.
    */
   public boolean isA(String thing)
   {
      if (NAME.equals(thing))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public boolean instanceOf(EConceptClass cc)
   {
      return EConceptClass.count == cc;
   }

   /**
    * Always false, even when given another CalculatedCountConcept.
    */
   public boolean is(IConcept c)
   {
      return false;
   }

   public boolean is(String cName)
   {
      return NAME.equals(cName);
   }

   public List<String> getIsAs()
   {
      return null;
   }

   public Set<String> getPropertyNames()
   {
      return null;
   }

   public String getProperty(String name)
   {
      return null;
   }

   public List<IConcept> getParts()
   {
      return null;
   }

   public boolean isRelatedTo(IConcept other)
   {
      return false;
   }

   public IRelation findRelationTo(IConcept other)
   {
      return null;
   }

   public IRelation findRelationFrom(IConcept other)
   {
      return null;
   }

   public List<IRelation> getInRelations()
   {
      return null;
   }

   public List<IRelation> getOutRelations()
   {
      return null;
   }

   public List<IConcept> getMetricConceptsInScope()
   {
      return null;
   }

   public boolean isInScopeWith(IConcept other)
   {
      return false;
   }

   /**
    * Reports no classification, even for EConceptClass.count, which instanceOf accepts.
    */
   public boolean supportsClassification(EConceptClass eClass)
   {
      return false;
   }

   public boolean isGeographic()
   {
      return false;
   }

}
