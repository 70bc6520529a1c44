/*
 * Builds a calculated member from a ROLAPCalculatedMember plus a ROLAPVirtualCalculatedMemberDef,
 * which supplies the localized texts and solve order. The constructor passes null as the last
 * superclass argument, keeps the def and takes its member id from the owning dimension. The ROLAP
 * accessors get the generic cube, dimension, hierarchy and level and cast them, so those objects
 * must implement the ROLAP interfaces. getCaption tries the def's caption in the run locale, then
 * in the cube's default locale, then falls back to the inherited caption. getSolveOrder gives the
 * def's order only for cubes that report cubing-services compatibility.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPCalcMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Locale;

public class ROLAPVirtualCalculatedMember extends ROLAPCalculatedMember implements IROLAPCalcMember {


         /**
          * Reports zero children whatever level the member is placed on.
          */
         @Override
         public int getROLAPChildrenCount() {
                 return 0;
         }

          /**
           * Returns -1 here; the def's aggregate rule is not consulted.
           */
          @Override
          public int getROLAPAggrType() {
                 return -1;
         }

	 /**
	  * May be null for getCaption, which checks it, but the localized getters and getSolveOrder
	  * read it without a check and so need it set.
	  */
	 ROLAPVirtualCalculatedMemberDef calculatedMemberDef;

	 public ROLAPVirtualCalculatedMember(String name, ILevel level, Object calculationNode,String[] identifiers ,ROLAPVirtualCalculatedMemberDef def) throws MetadataException
	 {
		super(name,level,calculationNode,identifiers,null);
                this.calculatedMemberDef = def;
                // The id is whatever getmaxMemberId returns at construction time, and the
                // dimension must be a Dimension for the cast to succeed.
                setMemberId( ((Dimension) getDimension()).getmaxMemberId() );
          }

          public ROLAPVirtualCalculatedMemberDef getROLAPVirtualCalculatedMemberDef() {
                return calculatedMemberDef;
          }

         @Override
         public String getROLAPExpression()
         {
             // The expression is the calculation string held by the superclass.
             return getCalculationString();
         }

	 public IROLAPCube getROLAPCube()
	 {
		// The cube returned by the dimension must implement IROLAPCube.
		return (IROLAPCube) this.getDimension().getCube();
	 }

	 @Override
	 public IROLAPDimension getROLAPDimension()
	 {
		return (IROLAPDimension)this.getDimension();
	 }

         @Override
         public IROLAPHierarchy getROLAPHierarchy()
         {
                 return (IROLAPHierarchy) getHierarchy();
         }

         @Override
         public IROLAPLevel getROLAPLevel()
         {
                 return (IROLAPLevel) getLevel();
         }

	 @Override
	 public int getROLAPOrdinal()
	 {
	 	// The ordinal is the member's index.
	 	return getIndex();
	 }

	 @Override
	 public Object getBusinessKey()
	 {
		return null;
	 }

	 @Override
	 public void getRelationsOf(int treeOp, boolean includeCalcMembers, ArrayList<IMember> relationList) throws Exception
	 {
		ROLAPMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers, relationList);
	 }

	@Override
	public com.norbevia.xqe.util.Pair[] getSourceMembers() {
		// A one-element array pairing this member with the pooled integer 0.
		com.norbevia.xqe.util.Pair[] result = new com.norbevia.xqe.util.Pair[1];
		result[0] = new com.norbevia.xqe.util.Pair(this,XQEIntegerPool.getInteger(0));
		return result;
	}

	@Override
    /**
	*
	* 1. Try to get the caption in the current locale (if any).
	* 2. Else, try to get the caption in the cube's default locale (if any).
	* 3. Else, try to get the un-localized caption.
	*
	*/
	public String getCaption() {
		// Reads the run locale from the current execution environment's request, then converts it
		// to the string form that the localized caption lookup takes.
		Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
		String locale = LocaleConverter.localeToStr(runLocale);

        ILocalizedString lcCaption = null;
		String caption = null;
		if (calculatedMemberDef != null) {
			lcCaption = calculatedMemberDef.getLocalizedCaption();
			if (lcCaption != null) {
				// LocaleUtility picks the locale to use from the requested one, the caption's
				// content and the cube's default locale.
				locale = LocaleUtility.getSupportedLocale(locale, lcCaption, getROLAPCube().getDefaultLocale());
				caption = lcCaption.toString(locale);
				if (caption == null) {
					// A second lookup in the cube's default locale; any exception here, including
					// a failing cube cast, is rethrown as a ProviderException naming the member.
					try {
						caption = lcCaption.toString(getROLAPCube().getDefaultLocale());
					} catch (Exception e) {
						throw new ProviderException("Internal error - Invalid cube for calculated member:"+getName());
					}
				}
			}
		}

		// Reached when there is no def, no localized caption, or both lookups gave null.
		if (caption == null) {
			caption = super.getCaption();
		}

		return caption;
	}

	@Override
	public com.norbevia.xqe.util.ILocalizedString getLocalizedCaption() {
		return calculatedMemberDef.getLocalizedCaption();
	}

	@Override
	public ILocalizedString getLocalizedName() {
		return calculatedMemberDef.getLocalizedName();
	}

	@Override
	public com.norbevia.xqe.util.ILocalizedString getLocalizedDescription() {
		return calculatedMemberDef.getLocalizedDescription();
	}

	/**
	 * This needs to only return a solve order if the cube is compatible
	 * with cubing services cube-deck.  Otherwise it should return -1.
	 * 
	 */
	@Override
	public int getSolveOrder() {
		// The cube must be a ROLAPCube for this cast.
		if (((ROLAPCube) getROLAPDimension().getCube()).isCubingServicesCompatible()) {
		 return calculatedMemberDef.getSolveOrder();
		} else {
			return -1;
		}
	}
}
