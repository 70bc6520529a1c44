/*
 * Exposes a named set of a virtual cube as metadata, reading its name, captions, expression and
 * display path from a ROLAPVirtualNamedSetDef. Captions are resolved against the request locale
 * held by the thread's execution environment, falling back to the cube's default locale and
 * finally to the set's name. The unique name joins the cube caption with the set caption resolved
 * in the expression locale rather than the run locale. Dimension, hierarchy, levels and getSet all
 * return null, and the first member is only stored, never computed.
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
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualNamedSetDef;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;
import java.util.Locale;

public class ROLAPVirtualNamedSet extends Metadata
    implements IROLAPNamedSet {

  /**
   * Fixed at construction; the caption methods cast it to IROLAPCube to read the default locale,
   * so it must implement that interface.
   */
  private final ICube parentCube;
  private final ROLAPVirtualNamedSetDef virtualNamedSetDef;
  /**
   * Stays null until setFirstMember is called; nothing in this class fills it.
   */
  private IMember firstMember = null;

  /**
   * Creates a ROLAPVirtualNamedSet
   */
  public ROLAPVirtualNamedSet(final ICube aCube,
      final ROLAPVirtualNamedSetDef namedSetDef) {

    this.parentCube = aCube;
    this.virtualNamedSetDef = namedSetDef;
    // The name is read from the definition once, here, and not re-read later.
    setName(this.virtualNamedSetDef.getName());
  }

  @Override
  public ILocalizedString getLocalizedCaption() {
    ILocalizedString captions = this.virtualNamedSetDef.getLocalizedCaption();
    if (captions == null) {
      // Without captions in the definition, the set's name serves as the only caption, tagged with
      // the cube's default locale.
      captions = AbstractSingleLocaleString.getSingleLocaleString(((IROLAPCube) getCube())
          .getDefaultLocale(), getName());
    }
    return captions;
  }

  @Override
  public String getCaption() {
    final Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment()
        .getRequestEnvironment().getRunLocale();
    // The run locale is narrowed to one the captions support, with the cube's default locale as
    // the fallback.
    String locale = LocaleConverter.localeToStr(runLocale);
    locale = LocaleUtility.getSupportedLocale(locale, getLocalizedCaption(),
        ((IROLAPCube) getCube()).getDefaultLocale());
    final String theCaption = getLocalizedCaption().toString(locale);
    // Fallback order: localized caption, then the inherited caption field, then the name.
    if (theCaption != null) {
      return theCaption;
    } else if (this.caption != null) {
      return this.caption;
    } else {
      return getName();
    }
  }

  /**
   * Creates a unique name for this set using the 'expression locale'.
   *
   * @return a String containing unique name
   */
  @Override
  public String getV5UniqueName() {
    final Locale expressionLocale = ExecutionEnvironmentContext.getExecutionEnvironment()
        .getRequestEnvironment().getExpressionLocale();
    final String expLocale = LocaleConverter.localeToStr(expressionLocale);
    String caption = null;
    final ILocalizedString locCaption = getLocalizedCaption();
    final String locale = LocaleUtility.getSupportedLocale(expLocale, locCaption,
        ((IROLAPCube) getCube()).getDefaultLocale());
    // As in getLocalizedCaption, falls back to the name when the definition has no captions.
    caption = locCaption.toString(locale);
    if (caption == null) {
      caption = getName();
    }

    // Both captions pass through createUniqueName separately before join combines them, so the
    // cube and set parts are each encoded on their own.
    final String part1 = UniqueNameGenerator.createUniqueName(getCube().getCaption());
    final String part2 = UniqueNameGenerator.createUniqueName(caption);
    return UniqueNameGenerator.join(part1, part2);
  }

  @Override
  public String getExpression() {
    return this.virtualNamedSetDef.getExpression();
  }

  @Override
  public IMember getFirstMember() {
    return this.firstMember;
  }

  @Override
  public void setFirstMember(final IMember member) {
    this.firstMember = member;
  }

  @Override
  public String getDisplayPath() {
    final ILocalizedString displayPaths = getLocalizedDisplayPath();
    // Uses the display path's own default locale, not the run locale used by getCaption.
    return displayPaths.toString(displayPaths.getDefaultLocale());
  }

  @Override
  public ILocalizedString getLocalizedDisplayPath() {
    return this.virtualNamedSetDef.getLocalizedDisplayPath();
  }

  /**
   * Returns the cube that this namedSet belongs to.
   *
   * @return cube as an ICube
   */
  @Override
  public ICube getCube() {
    return this.parentCube;
  }
  
  @Override
  public IDimension getDimension() {
    // A virtual named set has no dimension, hierarchy or levels here; callers receive null for all
    // three.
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
  public IXQEQueryNode getSet(PlanningEnvironment environment, MetadataConnection mdConnection, MDXQuery mdxQuery)
      throws XQEOlapPlanningException {
    // No query node is built for this set; callers get null.
    return null;
  }
}
