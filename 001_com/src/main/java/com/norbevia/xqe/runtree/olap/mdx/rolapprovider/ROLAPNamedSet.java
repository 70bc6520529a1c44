/*
 * Wraps a named-set definition from the ROLAP cube model as cube metadata for MDX. The name and
 * bracketed unique name are fixed at construction, while captions are resolved per call from the
 * locales of the current request environment, falling back through the model's default locale, the
 * inherited caption field and finally the name. The first member is plain mutable state that
 * callers set and read. Dimension, hierarchy, levels and the planned set node are all reported as
 * null.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaNamedSet;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;
import java.util.Locale;

/**
 * Implementation of IROLAPNamedSet to represent a set of members/tuples for the
 * ROLAP cube model.
 */
public class ROLAPNamedSet extends Metadata implements IROLAPNamedSet {
  private static final String LEFT_BRACKET = "[";
  private static final String RIGHT_BRACKET = "]";

  private final ICube parentCube;
  private final ROLAPMetaNamedSet metaNamedSet;
  private final String expression;
  private IMember firstMember = null;

  public ROLAPNamedSet(ICube cube, ROLAPMetaNamedSet metaNS) {
    this.parentCube = cube;
    this.metaNamedSet = metaNS;
    this.expression = metaNamedSet.getExpression();

    setName(metaNamedSet.getName());
    // The unique name is the plain name wrapped in square brackets, so a set named Top10 becomes
    // [Top10]; brackets inside the name are not escaped.
    setUniqueName(LEFT_BRACKET + getName() + RIGHT_BRACKET);
  }

  @Override
  public ILocalizedString getLocalizedCaption() {
    // Fallback order is model captions, then model names, then a single-locale string built from
    // getCaption().
    ILocalizedString captions = metaNamedSet.getCaptions();
    if (captions == null) {
      captions = metaNamedSet.getNames();
    }
    // no caption or names, then try getCaption()
    if (captions == null) {
      // convert the string caption into an ILocalizedString
      // assigned to the cube's default locale
      captions = AbstractSingleLocaleString.getSingleLocaleString(
        ((ROLAPCube) getCube()).getDefaultLocale(), getCaption());
    }
    return captions;
  }

  @Override
  public String getCaption() {
    // Captions follow the run locale of the current request.
    Locale runLocale = ExecutionEnvironmentContext
        .getExecutionEnvironment()
        .getRequestEnvironment()
        .getRunLocale();

    String locale = LocaleConverter.localeToStr(runLocale);
    String theCaption = metaNamedSet.getCaption(locale);
    if (theCaption == null) {
      // Tries the model's default locale before leaving the model captions.
      theCaption = metaNamedSet.getCaption(metaNamedSet.getDefaultLocale());
    }
    if (theCaption != null) {
      return theCaption;
    } else {
      // This is the caption field inherited from Metadata, consulted only when the model has no
      // caption in either locale.
      if (caption != null) {
        return caption;
      } else {
        return getName();
      }
    }
  }
  
  @Override
  public String getV5UniqueName() {
    // Unlike getCaption(), this looks first under the expression locale and only falls back to the
    // run-locale chain when that lookup finds nothing.
    Locale expressionLocale = ExecutionEnvironmentContext.getExecutionEnvironment().
      getRequestEnvironment().getExpressionLocale();
    String locale = LocaleConverter.localeToStr(expressionLocale);
    String caption = null;
    caption = metaNamedSet.getCaption(locale);
    if (caption == null) {
      caption = getCaption();
    }
    // Cube name and caption are each normalized by UniqueNameGenerator before being joined into
    // the V5 name.
    String part1 = UniqueNameGenerator.createUniqueName(getCube().getName());
    String part2 = UniqueNameGenerator.createUniqueName(caption);
    return UniqueNameGenerator.join(part1, part2);
  }

  @Override
  public String getExpression() {
    return expression;
  }

  @Override
  public IMember getFirstMember() {
    // Stays null until setFirstMember is called; it is not derived from the expression.
    return firstMember;    
  }

  @Override
  public void setFirstMember(IMember member) {
    firstMember = member;    
  }

  @Override
  public String getDisplayPath() {
    return metaNamedSet.getDisplayPath();
  }

  @Override
  public ILocalizedString getLocalizedDisplayPath() {
    return metaNamedSet.getLocalizedDisplayPath();
  }

  @Override
  public ICube getCube() {
    return parentCube;
  }

  @Override
  public IDimension getDimension() {
    // A named set here is not bound to a single dimension, hierarchy or level list, so callers
    // must handle null.
    return null;
  }

  @Override
  public IHierarchy getHierarchy() {
    return null;
  }

  @Override
  public List<ILevel> getLevels() {
    return null;
  }

  @Override
  public IXQEQueryNode getSet(PlanningEnvironment planEnv,
      MetadataConnection mdConnection, MDXQuery mdxQuery)
  throws XQEOlapPlanningException {
    // No set node is built here; callers always receive null.
    return null;
  }
}
