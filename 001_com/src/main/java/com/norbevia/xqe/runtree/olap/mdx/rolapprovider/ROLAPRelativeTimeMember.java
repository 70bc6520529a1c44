/*
 * Models calculated members of a time hierarchy whose value is defined relative to a reference
 * member: current, prior or next period, period-to-date and its prior and next forms, their change
 * and percentage growth, plus custom period-to-date and rolling-total members. Types without a
 * formula are evaluated directly on the reference member. Formula types get MDX text from one of
 * the generate...RuntreeNode methods, which compile a plain and an optimized runtree and keep both
 * on the instance, so a generate method must run before evaluation. At evaluation
 * getCalcMemberResult picks the optimized runtree only for non-virtual cubes whose context
 * measures all aggregate by SUM, MIN or MAX with no aggregate rules. Names and captions are
 * derived from the type code and the level type, and captions come from localized message keys
 * that embed the reference member's caption.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Interpreter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaConstants;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Extended calculated member whose behaviour is switched entirely on an integer type code; it
 * holds no ordinary children, and the only child getAllChildren can add is a period-to-date
 * last-child member.
 */
public class ROLAPRelativeTimeMember extends ROLAPCalculatedMember {

  /**
   * String pieces that getMemberName joins into internal member names and the generate methods
   * join into MDX text; changing any of them changes every generated name or expression that uses
   * it.
   */
  public static final String UNDERSCORE = "_";
  public static final String CURRENT = "Current";
  public static final String PRIOR = "Prior";
  public static final String NEXT = "Next";
  public static final String SPACE = " ";
  public static final String UNDERSCORE_TO_UNDERSCORE_DATE = "_to_Date";
  public static final String TO_SPACE_DATE = "to Date";
  public static final String CHANGE = "Change";
  public static final String GROWTH = "Growth";
  public static final String LEFT_PARENTHESIS = "(";
  public static final String RIGHT_PARENTHESIS = ")";
  public static final String DIVISION_SYMBOL = "/";
  public static final String DOT = ".";
  /**
   * Separator between set elements and between function arguments in the generated MDX.
   */
  private static final String COMMA = ",";
  /**
   * Function names written into the MDX as plain text; the string is compiled by
   * generateXMdxCalculatedMember, so these must be names its parser accepts.
   */
  public static final String AGGREGATE_FUNCTION_NAME = "AGGREGATE";
  public static final String CURRENTMEMBER_FUNCTION_NAME = "CURRENTMEMBER";
  public static final String PERIODSTODATE_FUNCTION_NAME = "PERIODSTODATE";
  /**
   * Placeholder measure used when the cube has no measures hierarchy, so AGGREGATE still gets its
   * second argument.
   */
  public static final String DUMMY_MEASURES = "[Dummy Measures]";
  public static final String LEFT_BRACE = "{";
  public static final String RIGHT_BRACE = "}";

  // common ROLAP Relative Time Measures
  public static final int TYPE_NOT_RELATIVE_TIME = 0;
  /**
   * Type codes passed to the constructor and kept in relaTimeMemberType; the branches in this
   * class test these values, so a new code needs entries in getMemberName, getMemberCaption and
   * each type test to get a name, a caption or a formula.
   */
  public static final int TYPE_CURRENT_PERIOD = 1;

  public static final int TYPE_PRIOR_PERIOD = 2;
  public static final int TYPE_PERIOD_TO_DATE = 3;
  public static final int TYPE_PRIOR_PERIOD_TO_DATE = 4;
  public static final int TYPE_PERIOD_TO_DATE_CHANGE = 5;
  public static final int TYPE_PERIOD_TO_DATE_GROWTH = 6;
  public static final int TYPE_PERIOD_CHILD_REF = 7;
  public static final int TYPE_PERIOD_TO_DATE_LAST_CHILD = 8;

  /**
   * Next-period variants mirror the prior-period ones, with their own name prefix and caption
   * keys.
   */
  public static final int TYPE_NEXT_PERIOD = 9;
  public static final int TYPE_NEXT_PERIOD_TO_DATE = 10;
  public static final int TYPE_NEXT_PERIOD_TO_DATE_CHANGE = 11;
  public static final int TYPE_NEXT_PERIOD_TO_DATE_GROWTH = 12;

  /**
   * Custom codes get no name and no caption key from the static helpers, which return an empty
   * name and the bare reference caption for them; custom simple is not a formula type and is
   * evaluated on its reference member.
   */
  public static final int TYPE_CUSTOM_SIMPLE = 13;
  public static final int TYPE_CUSTOM_PERIOD_TO_DATE = 14;
  public static final int TYPE_CUSTOM_ROLLING_TOTAL = 15;

  /**
   * Percent format with two decimals and a '.' delimiter, written with escaped angle brackets;
   * generateChangeOrGrowthMdxExpression turns it into the FormatId of growth members.
   */
  public static final String PERIOD_TO_DATE_GROWTH_FORMAT_STR =
      "&lt;formatGroup&gt;&lt;percentFormat decimalSize='2' decimalDelimiter='.' percentSymbol='%'/&gt;"
          + "&lt;/formatGroup&gt;";

  /**
   * Type code fixed at construction; it decides name, caption, formula, extra children and solve
   * order.
   */
  private final int relaTimeMemberType;
  /**
   * Period this member is relative to; non-formula types evaluate directly on it, and captions,
   * business key and description are taken from it.
   */
  private final IMember referenceMember;
  /**
   * Set through setPtdLastChild and returned by getPtdLastChild; no other method here reads it.
   */
  private IMember ptdLastChild;

  /**
   * Text and compiled node of the general form, which getCalcMemberResult uses whenever the
   * optimized form does not apply; both stay null until a generate method runs.
   */
  private String mdxExpression;
  private XMdxCalculatedMember runtree = null;
  /**
   * Text and compiled node of the optimized form; for period-to-date types it aggregates an
   * explicit member set in place of PERIODSTODATE, while change, growth and rolling-total members
   * store the same text here as in the general slot.
   */
  private String optimizedMdxExpression;
  private XMdxCalculatedMember optimizedRuntree = null;

  /**
   * Model object that supplies localized captions; when null, captions are built from message keys
   * and the level type instead.
   */
  private ROLAPMetaObject metaRelativeTimeMember;

  /**
   * Passes null as the superclass's last argument and starts with an empty ordered child map
   * flagged as complete; addChildMember stores children only while that flag is set.
   */
  public ROLAPRelativeTimeMember(String name, ILevel level, Object calculationStr,
      String[] identifiers, int rtMemberType, IMember refMember,
      ROLAPMetaObject pMetaRelativeTimeMember) throws MetadataException {

    super(name, level, calculationStr, identifiers, null);

    // Empty children
    children = createOrderedMap();
    gotAllChildren = true;

    referenceMember = refMember;
    relaTimeMemberType = rtMemberType;
    metaRelativeTimeMember = pMetaRelativeTimeMember;
  }

  @Override
  public Object getCalcMemberResult(InterpreterContext interpreterContext, Interpreter interpreter)
      throws InterpreterException {
    // Non-formula types that have a reference member (current, prior, next period, child
    // reference, custom simple) return a block placed on that member, so their value is the
    // reference member's value.
    Block retBlock = null;
    // Use the referenceMember to get a sitting duck ROLAPMember
    if (referenceMember != null && !isExtendedCalculatedMemberWithFormula()) {
      retBlock = new Block(interpreterContext, referenceMember);
    } else {
      // Formula types first look for a calculation registered with the engine whose original
      // member is this instance; if one is found its result is returned and the runtree fields
      // here are not used.
      Map<String, CalculatedMember> calculationsMap =
          interpreterContext.getCalculationEngine().getAllCalcedMembers();

      Iterator<CalculatedMember> calculations = calculationsMap.values().iterator();
      while (calculations.hasNext()) {
        CalculatedMember calc = calculations.next();
        // Identity comparison: only a calculation derived from this very instance counts, not one
        // that merely shares the name.
        if (calc.getOriginalCalculatedMember() == this) {
          return calc.getCalcMemberResult(interpreterContext, interpreter);
        }
      }

      // it's a PTD /PTD growth / PTD change type member
      boolean useOptimizedPTDExpression = true;
      // The optimized form is kept only when every measure in the context is SUM, MIN or MAX with
      // no aggregate rules; a virtual cube always takes the general form. With no measures in the
      // context set the loop never runs and the optimized form stays selected.
      ROLAPCube cube = (ROLAPCube) interpreterContext.getCube();
      if (!cube.isVirtual()) {
        // Measures are read from the context set's members on the cube's measures hierarchy, the
        // ones the current cell is evaluated for.
        CrossJoinedSet contextSet = interpreterContext.getContextSet();
        IMember[] measuresInContext =
            contextSet.getMembers(interpreterContext.getCube().getMeasuresHierarchy());
        for (IMember measure : measuresInContext) {
          // Any other regular aggregate turns the optimized form off at the first such measure and
          // ends the scan.
          AggregateTypeEnum regularAggregate = measure.getRegularAggregate();
          if (regularAggregate != AggregateTypeEnum.SUM
              && regularAggregate != AggregateTypeEnum.MIN
              && regularAggregate != AggregateTypeEnum.MAX) {
            useOptimizedPTDExpression = false;
            break;
          } else {
            // Even a SUM, MIN or MAX measure falls back to the general form when it carries any
            // aggregate rule.
            IAggregateRule[] rules = measure.getAggregateRules();
            if (rules.length > 0) {
              useOptimizedPTDExpression = false;
              break;
            }
          }
        }
      } else {
        useOptimizedPTDExpression = false;
      }

      // The chosen node is handed to the superclass right before evaluation; if no generate method
      // ran, the field passed is still null.
      if (useOptimizedPTDExpression) {
        setRuntreeCalculatedMember(optimizedRuntree);
      } else {
        setRuntreeCalculatedMember(runtree);
      }

      // The superclass evaluates whichever runtree was just set, so the selection is redone on
      // every call and depends on the current context.
      retBlock = (Block) super.getCalcMemberResult(interpreterContext, interpreter);
    }
    return retBlock;
  }

  /**
   * Builds both runtrees for the period-to-date style types, which use PERIODSTODATE(level,
   * member); every other type returns without touching the fields.
   */
  public void generatePTDRuntreeNode(ILevel level, IMember member) {
    if (relaTimeMemberType != TYPE_PERIOD_TO_DATE
        && relaTimeMemberType != TYPE_PRIOR_PERIOD_TO_DATE
        && relaTimeMemberType != TYPE_PERIOD_TO_DATE_LAST_CHILD
        && relaTimeMemberType != TYPE_NEXT_PERIOD_TO_DATE
        && relaTimeMemberType != TYPE_CUSTOM_PERIOD_TO_DATE) {
      return;
    }

    // Plain and optimized text are compiled into separate nodes, each in the request environment
    // of the current execution environment.
    mdxExpression = generatePtdMdxExpression(level, member, false);
    runtree =
        generateXMdxCalculatedMember(
            mdxExpression,
            (RequestEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment().getRequestEnvironment());

    // The optimized text resolves the member set now and writes it into the string, while the
    // general form leaves PERIODSTODATE to be resolved at evaluation.
    optimizedMdxExpression = generatePtdMdxExpression(level, member, true);
    optimizedRuntree =
        generateXMdxCalculatedMember(
            optimizedMdxExpression,
            (RequestEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment().getRequestEnvironment());
  }

  /**
   * Example, with a measures hierarchy named [Measures], level [T].[Year] and member
   * [T].[2020].[Q2]: the general form is AGGREGATE(PERIODSTODATE( [T].[Year],[T].[2020].[Q2])
   * ,[Measures].CURRENTMEMBER).
   */
  private String generatePtdMdxExpression(ILevel level, IMember member, boolean genOptimizedExp) {
    ROLAPAbstractHierarchy hierarchy = (ROLAPAbstractHierarchy) getHierarchy();
    String measureUniqueName = DUMMY_MEASURES;

    // Without a measures hierarchy the second argument becomes [Dummy Measures].CURRENTMEMBER.
    IHierarchy measuresHierarchy = getDimension().getCube().getMeasuresHierarchy();
    if (measuresHierarchy != null) {
      measureUniqueName = measuresHierarchy.getUniqueName();
    }

    String retMdxExp = null;

    // we generate two different type of mdx for the runtime node for the PTD/PTD growth/PTD change
    // member
    if (genOptimizedExp) {
      // The hierarchy returns the member list used in place of PERIODSTODATE; members m1 and m2
      // give AGGREGATE({m1,m2},[Measures].CURRENTMEMBER), and an empty list gives empty braces.
      List<IMember> ptdOptimalSet = hierarchy.getOptimalPeriodsToDateMembers(level, member);

      StringBuilder ptdOptimalSetStr = new StringBuilder();
      for (IMember ptdSetMember : ptdOptimalSet) {
        // A comma goes before every member but the first, so there is no leading or trailing
        // separator.
        if (ptdOptimalSetStr.length() > 0) {
          ptdOptimalSetStr.append(COMMA);
        }
        ptdOptimalSetStr.append(ptdSetMember.getUniqueName());
      }
      retMdxExp =
          new StringBuilder().append(AGGREGATE_FUNCTION_NAME).append(LEFT_PARENTHESIS)
              .append(LEFT_BRACE).append(ptdOptimalSetStr).append(RIGHT_BRACE).append(COMMA)
              .append(measureUniqueName).append(DOT).append(CURRENTMEMBER_FUNCTION_NAME)
              .append(RIGHT_PARENTHESIS).toString();

    } else {
      // The general form leaves the period range to PERIODSTODATE at evaluation time; the spaces
      // inside are only part of the text.
      retMdxExp =
          new StringBuilder().append(AGGREGATE_FUNCTION_NAME).append(LEFT_PARENTHESIS)
              .append(PERIODSTODATE_FUNCTION_NAME).append(LEFT_PARENTHESIS).append(SPACE)
              .append(level.getUniqueName())
              .append(COMMA).append(member.getUniqueName()).append(RIGHT_PARENTHESIS).append(SPACE)
              .append(COMMA).append(measureUniqueName).append(DOT).append(CURRENTMEMBER_FUNCTION_NAME)
              .append(RIGHT_PARENTHESIS).toString();
    }

    return retMdxExp;
  }

  /**
   * Builds change and growth formulas from two existing period-to-date members, referenced by
   * unique name; both arguments must be ROLAPRelativeTimeMember instances or the casts fail.
   */
  public void generateChangeOrGrowthRuntreeNode(IMember currentPTD, IMember priorPTD) {
    String currentPTDMdxExp = ((ROLAPRelativeTimeMember) currentPTD).getUniqueName();
    String priorPTDMdxExp = ((ROLAPRelativeTimeMember) priorPTD).getUniqueName();

    // Both calls build identical text; the flag only picks which field pair receives the compiled
    // node, so either branch of getCalcMemberResult evaluates the same formula.
    generateChangeOrGrowthMdxExpression(currentPTDMdxExp, priorPTDMdxExp, false);
    generateChangeOrGrowthMdxExpression(currentPTDMdxExp, priorPTDMdxExp, true);
  }

  private void generateChangeOrGrowthMdxExpression(String currentPTDMdxExp, String priorPTDMdxExp,
      boolean genOptimizedExp) {
    // Change form: with unique names A and B the text is ' (A) - (B)', including the leading
    // space.
    String mdx =
        new StringBuilder().append(SPACE).append(LEFT_PARENTHESIS).append(currentPTDMdxExp)
            .append(RIGHT_PARENTHESIS).append(" - ").append(LEFT_PARENTHESIS)
            .append(priorPTDMdxExp).append(RIGHT_PARENTHESIS).toString();

    // Growth types wrap the difference and divide by the prior value, so A and B give '( (A) -
    // (B))/B'.
    if (relaTimeMemberType == TYPE_PERIOD_TO_DATE_GROWTH
        || relaTimeMemberType == TYPE_NEXT_PERIOD_TO_DATE_GROWTH) {
      mdx =
          new StringBuilder().append(LEFT_PARENTHESIS).append(mdx).append(RIGHT_PARENTHESIS)
              .append(DIVISION_SYMBOL).append(priorPTDMdxExp).toString();
    }

    if (relaTimeMemberType == TYPE_PERIOD_TO_DATE_GROWTH
        || relaTimeMemberType == TYPE_NEXT_PERIOD_TO_DATE_GROWTH) {
      // Growth members also switch to the two-decimal percent format; this runs on both calls, so
      // the format is set twice to the same value.
      FormatId growthFormatId = ROLAPMetaMeasure.generateFormatId(PERIOD_TO_DATE_GROWTH_FORMAT_STR);
      setFormatId(growthFormatId);
    }

    // Each of the two calls from generateChangeOrGrowthRuntreeNode compiles its own node from the
    // same text.
    XMdxCalculatedMember calcMemberRunTreeNode =
        generateXMdxCalculatedMember(
            mdx,
            (RequestEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment().getRequestEnvironment());

    if (genOptimizedExp) {
      optimizedMdxExpression = mdx;
      optimizedRuntree = calcMemberRunTreeNode;
    } else {
      mdxExpression = mdx;
      runtree = calcMemberRunTreeNode;
    }
  }

  /**
   * Every relative time member reports itself as extended, which getAllChildren relies on when it
   * filters calculated members.
   */
  @Override
  public boolean isExtendedCalculatedMember() {
    return true;
  }

  /**
   * True only for the child-reference type.
   */
  @Override
  public boolean isExtendedCalculatedMemberTypeChildRef() {
    if (relaTimeMemberType == TYPE_PERIOD_CHILD_REF) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Formula types are evaluated from a generated runtree instead of from the reference member, and
   * they report no business key or description; current, prior and next period, child reference,
   * custom simple and type 0 are not formula types.
   */
  @Override
  public boolean isExtendedCalculatedMemberWithFormula() {
    if (relaTimeMemberType == TYPE_PERIOD_TO_DATE
        || relaTimeMemberType == TYPE_PRIOR_PERIOD_TO_DATE
        || relaTimeMemberType == TYPE_PERIOD_TO_DATE_LAST_CHILD
        || relaTimeMemberType == TYPE_PERIOD_TO_DATE_CHANGE
        || relaTimeMemberType == TYPE_PERIOD_TO_DATE_GROWTH
        || relaTimeMemberType == TYPE_NEXT_PERIOD_TO_DATE_CHANGE
        || relaTimeMemberType == TYPE_NEXT_PERIOD_TO_DATE_GROWTH
        || relaTimeMemberType == TYPE_NEXT_PERIOD_TO_DATE
        || relaTimeMemberType == TYPE_CUSTOM_PERIOD_TO_DATE
        || relaTimeMemberType == TYPE_CUSTOM_ROLLING_TOTAL) {
      return true;
    }
    return false;
  }

  public IMember getPtdLastChild() {
    return ptdLastChild;
  }

  public void setPtdLastChild(IMember lastChild) {
    ptdLastChild = lastChild;
  }

  /**
   * Builds captions for every supported locale, each with the reference member's caption in
   * parentheses; for example 'Year to Date' with reference '2020' becomes 'Year to Date (2020)'.
   */
  @Override
  public ILocalizedString getLocalizedCaption() {
    Locale runLocale =
        ExecutionEnvironmentContext.getExecutionEnvironment()
            .getRequestEnvironment().getRunLocale();

    // Model captions are preferred, then model names, then a single-locale string made from the
    // cube's default locale and getCaption().
    if (metaRelativeTimeMember != null) {
      ILocalizedString captions = metaRelativeTimeMember.getCaptions();
      if (captions == null) {
        captions = metaRelativeTimeMember.getNames();
      }

      if (captions == null) {
        captions =
            AbstractSingleLocaleString.getSingleLocaleString(getROLAPDimension().getROLAPCube()
                .getDefaultLocale(), getCaption());
      }

      // Rebuilds the localized string so the default value and each locale value carry the
      // reference suffix; a null value stays null with no suffix.
      if (captions != null) {
        String defaultLocale = captions.getDefaultLocale();
        String defaultCaption = captions.toString();
        if (defaultCaption != null && referenceMember != null) {
          defaultCaption = defaultCaption + " (" + referenceMember.getCaption() + ")";
        }

        ILocalizedString captionsWithReference = new LocalizedString(defaultLocale, defaultCaption);
        // Walks every supported locale of the source captions so no language is dropped when the
        // suffix is added.
        for (String locale : captions.getSupportedLocales()) {
          String value = captions.toString(locale);
          if (value != null && referenceMember != null) {
            value = value + " (" + referenceMember.getCaption() + ")";
          }

          captionsWithReference.put(locale, value);
        }
        captions = captionsWithReference;
      }
      return captions;
    } else {
      // Without a model object the caption comes from a message key chosen by member type and
      // level type; this branch dereferences referenceMember, so it expects one to be set.
      IROLAPLevel l = (IROLAPLevel) getLevel();
      // member captions are names themselves and we need to match the language of the member name
      Locale supportedLocale =
          LocaleUtility.getSupportedLocale(runLocale, l.getLocalizedCaption(), getDefaultLocale());
      String caption =
          getMemberCaption(relaTimeMemberType, l.getCaption(), l.getType(),
              referenceMember.getCaption(), supportedLocale);

      // Only the single locale chosen from the run locale and the level's caption locales is
      // returned here.
      ILocalizedString locCaption =
          AbstractSingleLocaleString.getSingleLocaleString(supportedLocale, caption);
      return locCaption;
    }
  }

  /**
   * Single-string counterpart of getLocalizedCaption for the run locale of the current request.
   */
  @Override
  public String getCaption() {
    Locale runLocale =
        ExecutionEnvironmentContext.getExecutionEnvironment()
            .getRequestEnvironment().getRunLocale();

    // Looks up the model caption for the run locale, then for the model's default locale; the
    // reference suffix is added only to a model caption, never to the caption field or the name
    // fallbacks.
    if (metaRelativeTimeMember != null) {
      String locale = LocaleConverter.localeToStr(runLocale);
      // The model is queried by the locale string converted from the run locale.
      String theCaption = metaRelativeTimeMember.getCaption(locale);
      if (theCaption == null) {
        theCaption = metaRelativeTimeMember.getCaption(metaRelativeTimeMember.getDefaultLocale());
      }

      if (theCaption != null) {
        if (referenceMember != null) {
          theCaption = theCaption + " (" + referenceMember.getCaption() + ")";
        }
        return theCaption;
      } else if (this.caption != null) {
        return this.caption;
      } else {
        return getName();
      }
    } else {
      // Same message-key path as getLocalizedCaption, returning only the string.
      IROLAPLevel l = (IROLAPLevel) getLevel();
      // member captions are names themselves and we need to match the language of the member name
      Locale supportedLocale =
          LocaleUtility.getSupportedLocale(runLocale, l.getLocalizedCaption(), getDefaultLocale());
      String caption =
          getMemberCaption(relaTimeMemberType, l.getCaption(), l.getType(),
              referenceMember.getCaption(), supportedLocale);
      return caption;
    }
  }

  /**
   * Builds an internal name from type code and level name; for level Year, type 3 gives
   * _Year_to_Date, type 4 _Prior_Year_to_Date, type 1 _Current_Year, type 6 _Year_to_Date_Growth
   * and type 12 _Next_Year_to_Date_Growth.
   */
  public static String getMemberName(int memberType, String levelName) {
    String memberName = null;

    switch (memberType) {
      case TYPE_PERIOD_TO_DATE:
      // The last-child type shares the period-to-date name, so for the same level both produce
      // _Year_to_Date.
      case TYPE_PERIOD_TO_DATE_LAST_CHILD:
        memberName = UNDERSCORE + levelName + UNDERSCORE_TO_UNDERSCORE_DATE;
        break;
      case TYPE_PRIOR_PERIOD_TO_DATE:
        memberName = UNDERSCORE + PRIOR + UNDERSCORE + levelName + UNDERSCORE_TO_UNDERSCORE_DATE;
        break;
      case TYPE_CURRENT_PERIOD:
        memberName = UNDERSCORE + CURRENT + UNDERSCORE + levelName;
        break;
      case TYPE_PRIOR_PERIOD:
        memberName = UNDERSCORE + PRIOR + UNDERSCORE + levelName;
        break;
      case TYPE_PERIOD_TO_DATE_CHANGE:
        memberName =
            UNDERSCORE + levelName + UNDERSCORE_TO_UNDERSCORE_DATE + UNDERSCORE + CHANGE;
        break;
      case TYPE_PERIOD_TO_DATE_GROWTH:
        memberName =
            UNDERSCORE + levelName + UNDERSCORE_TO_UNDERSCORE_DATE + UNDERSCORE + GROWTH;
        break;

      case TYPE_NEXT_PERIOD:
        memberName = UNDERSCORE + NEXT + UNDERSCORE + levelName;
        break;
      case TYPE_NEXT_PERIOD_TO_DATE:
        memberName = UNDERSCORE + NEXT + UNDERSCORE + levelName + UNDERSCORE_TO_UNDERSCORE_DATE;
        break;
      case TYPE_NEXT_PERIOD_TO_DATE_CHANGE:
        memberName =
            UNDERSCORE + NEXT + UNDERSCORE + levelName + UNDERSCORE_TO_UNDERSCORE_DATE
                + UNDERSCORE + CHANGE;
        break;
      case TYPE_NEXT_PERIOD_TO_DATE_GROWTH:
        memberName =
            UNDERSCORE + NEXT + UNDERSCORE + levelName + UNDERSCORE_TO_UNDERSCORE_DATE
                + UNDERSCORE + GROWTH;
        break;
      // Child reference, the custom types, type 0 and any unknown code get an empty name rather
      // than null.
      default:
        memberName = "";
    }
    return memberName;
  }

  /**
   * Convenience overload that uses the level's name, not its caption.
   */
  public static String getMemberName(int memberID, ILevel level) {
    return getMemberName(memberID, level.getName());
  }

  // levelType holds the level's time type code (4 = years through 17 = trimesters)
  public static String getMemberCaption(int memberType, String levelCaption, int levelType,
      String refMemberCaption, Locale locale) {
    // Picks a message key from member type and level type; the message takes the reference caption
    // as its one parameter. Combinations with no key leave it null, and the reference caption is
    // then returned unchanged.
    IMessageKey.Param1 key = null;

    switch (memberType) {
      case TYPE_CURRENT_PERIOD:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_YEARS:
            key = XQEMessageKeys.RRT_CurrentYear;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_CurrentHalfYear;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_CurrentQuarter;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_CurrentMonth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_CurrentWeek;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_CurrentDay;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_CurrentHour;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_CurrentMinute;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SECONDS:
            key = XQEMessageKeys.RRT_CurrentSecond;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_CurrentPeriod;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_CurrentSeason;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_CurrentHoliday;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_CurrentSemester;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_CurrentTrimester;
            break;
          default:
            break;
        }
        break;
      case TYPE_PRIOR_PERIOD:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_YEARS:
            key = XQEMessageKeys.RRT_PriorYear;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_PriorHalfYear;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_PriorQuarter;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_PriorMonth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_PriorWeek;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_PriorDay;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_PriorHour;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_PriorMinute;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SECONDS:
            key = XQEMessageKeys.RRT_PriorSecond;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_PriorPeriod;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_PriorSeason;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_PriorHoliday;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_PriorSemester;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_PriorTrimester;
            break;
          default:
            break;
        }
        break;
      // The period-to-date family has no seconds entry, so a seconds level falls to default and
      // gets no key.
      case TYPE_PERIOD_TO_DATE:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_YEARS:
            key = XQEMessageKeys.RRT_CurrentYearToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_CurrentHalfYearToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_CurrentQuarterToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_CurrentMonthToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_CurrentWeekToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_CurrentDayToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_CurrentHourToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_CurrentMinuteToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_CurrentPeriodToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_CurrentSeasonToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_CurrentHolidayToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_CurrentSemesterToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_CurrentTrimesterToDate;
            break;
          default:
            break;
        }
        break;
      case TYPE_PRIOR_PERIOD_TO_DATE:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_YEARS:
            key = XQEMessageKeys.RRT_PriorYearToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_PriorHalfYearToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_PriorQuarterToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_PriorMonthToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_PriorWeekToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_PriorDayToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_PriorHourToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_PriorMinuteToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_PriorPeriodToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_PriorSeasonToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_PriorHolidayToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_PriorSemesterToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_PriorTrimesterToDate;
            break;
          default:
            break;
        }
        break;
      case TYPE_PERIOD_TO_DATE_CHANGE:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_YEARS:
            key = XQEMessageKeys.RRT_YearToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_HalfYearToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_QuarterToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_MonthToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_WeekToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_DayToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_HourToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_MinuteToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_PeriodToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_SeasonToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_HolidayToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_SemesterToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_TrimesterToDateChange;
            break;
          default:
            break;
        }
        break;
      case TYPE_PERIOD_TO_DATE_GROWTH:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_YEARS:
            key = XQEMessageKeys.RRT_YearToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_HalfYearToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_QuarterToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_MonthToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_WeekToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_DayToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_HourToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_MinuteToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_PeriodToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_SeasonToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_HolidayToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_SemesterToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_TrimesterToDatePercentageGrowth;
            break;
          default:
            break;
        }
        break;
      // The last-child type has no key for years or seconds.
      case TYPE_PERIOD_TO_DATE_LAST_CHILD:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_HalfYearToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_QuarterToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_MonthToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_WeekToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_DayToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_HourToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_MinuteToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_PeriodToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_SeasonToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_HolidayToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_SemesterToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_TrimesterToDate;
            break;
          default:
            break;
        }
        break;
      case TYPE_NEXT_PERIOD:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_YEARS:
            key = XQEMessageKeys.RRT_NextYear;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_NextHalfYear;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_NextQuarter;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_NextMonth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_NextWeek;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_NextDay;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_NextHour;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_NextMinute;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SECONDS:
            key = XQEMessageKeys.RRT_NextSecond;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_NextPeriod;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_NextSeason;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_NextHoliday;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_NextSemester;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_NextTrimester;
            break;
          default:
            break;
        }
        break;
      case TYPE_NEXT_PERIOD_TO_DATE:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_YEARS:
            key = XQEMessageKeys.RRT_NextYearToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_NextHalfYearToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_NextQuarterToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_NextMonthToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_NextWeekToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_NextDayToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_NextHourToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_NextMinuteToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_NextPeriodToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_NextSeasonToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_NextHolidayToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_NextSemesterToDate;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_NextTrimesterToDate;
            break;
          default:
            break;
        }
        break;
      case TYPE_NEXT_PERIOD_TO_DATE_CHANGE:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_YEARS:
            key = XQEMessageKeys.RRT_NextYearToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_NextHalfYearToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_NextQuarterToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_NextMonthToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_NextWeekToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_NextDayToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_NextHourToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_NextMinuteToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_NextPeriodToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_NextSeasonToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_NextHolidayToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_NextSemesterToDateChange;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_NextTrimesterToDateChange;
            break;
          default:
            break;
        }
        break;
      case TYPE_NEXT_PERIOD_TO_DATE_GROWTH:
        switch (levelType) {
          case ROLAPMetaConstants.LEVEL_TIME_YEARS:
            key = XQEMessageKeys.RRT_NextYearToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS:
            key = XQEMessageKeys.RRT_NextHalfYearToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_QUARTERS:
            key = XQEMessageKeys.RRT_NextQuarterToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MONTHS:
            key = XQEMessageKeys.RRT_NextMonthToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_WEEKS:
            key = XQEMessageKeys.RRT_NextWeekToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_DAYS:
            key = XQEMessageKeys.RRT_NextDayToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOURS:
            key = XQEMessageKeys.RRT_NextHourToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_MINUTES:
            key = XQEMessageKeys.RRT_NextMinuteToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_PERIODS:
            key = XQEMessageKeys.RRT_NextPeriodToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEASONS:
            key = XQEMessageKeys.RRT_NextSeasonToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS:
            key = XQEMessageKeys.RRT_NextHolidayToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_SEMESTERS:
            key = XQEMessageKeys.RRT_NextSemesterToDatePercentageGrowth;
            break;
          case ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS:
            key = XQEMessageKeys.RRT_NextTrimesterToDatePercentageGrowth;
            break;
          default:
            break;
        }
        break;
    }

    // Child-reference, custom and unknown types match no outer case, so key stays null and the
    // reference caption is returned as is.
    String memberCaption = refMemberCaption;
    if (key != null) {
      // The message is formatted for the given locale with the reference caption filled in as its
      // parameter.
      memberCaption = XQEMessages.getMessage(key, locale, memberCaption);
    }

    return memberCaption;
  }

  /**
   * Converts the locale string with LocaleConverter before delegating.
   */
  public static String getMemberCaption(int memberType, String levelCaption, int levelType,
      String refMemberCaption, String locale) {
    return getMemberCaption(memberType, levelCaption, levelType, refMemberCaption,
        LocaleConverter.strToLocale(locale));
  }

  /**
   * Takes caption and type from the level, which must be an IROLAPLevel, and the caption from the
   * reference member.
   */
  public static String getMemberCaption(int memberType, ILevel level, IMember refMember, String locale) {
    return getMemberCaption(memberType, level.getCaption(), ((IROLAPLevel) level).getType(),
        refMember.getCaption(), locale);
  }

  @Override
  public Object getBusinessKey() {
    // Formula types cover a range of periods and report no business key; other types use the
    // reference member's key, or null when there is none.
    if (isExtendedCalculatedMemberWithFormula()) {
      return null;
    }
    if (referenceMember != null) {
      return referenceMember.getBusinessKey();
    } else {
      return null;
    }
  }

  @Override
  public String getDescription() {
    // Same rule as getBusinessKey: no description for formula types, otherwise the reference
    // member's description.
    if (isExtendedCalculatedMemberWithFormula()) {
      return null;
    }
    if (referenceMember != null) {
      return referenceMember.getDescription();
    } else {
      return null;
    }
  }

  @Override
  public List<IMember> getAllChildren(String cubeName) throws MetadataException, ProviderException {
    // Starts from this member's own children and, for period-to-date and rolling-total types, adds
    // the first calculated member of this hierarchy in the named cube whose parent is this member
    // and whose type is period-to-date last child.
    List<IMember> list = getChildren();
    // get the calculated member whose reference point is a type of period to date + last child
    boolean isPeriodToDateMember =
        (relaTimeMemberType == TYPE_PERIOD_TO_DATE || relaTimeMemberType == TYPE_PRIOR_PERIOD_TO_DATE
            || relaTimeMemberType == TYPE_PERIOD_TO_DATE_LAST_CHILD
            || relaTimeMemberType == TYPE_NEXT_PERIOD_TO_DATE
            || relaTimeMemberType == TYPE_CUSTOM_PERIOD_TO_DATE || relaTimeMemberType == TYPE_CUSTOM_ROLLING_TOTAL);
    if (isPeriodToDateMember) {
      // Only calculated members registered for the named cube in this member's hierarchy are
      // searched.
      List<ROLAPCalculatedMember> calcs = getROLAPHierarchy().getROLAPCalculatedMembers(cubeName);
      for (ROLAPCalculatedMember calc : calcs) {
        if (calc.getParent() == this && calc.isExtendedCalculatedMember()) {
          ROLAPRelativeTimeMember rtMember = (ROLAPRelativeTimeMember) calc;
          // Returns on the first match, so at most one last-child member is appended, directly to
          // the list from getChildren.
          if (rtMember.relaTimeMemberType == TYPE_PERIOD_TO_DATE_LAST_CHILD) {
            list.add(calc);
            return list;
          }
        }
      }
    }

    return list;
  }

  @Override
  public void addChildMember(IMember child) {
    // Children are stored only while the complete flag set in the constructor is true; otherwise
    // the call does nothing.
    if (gotAllChildren) {
      children.put(child);
    }
  }

  /**
   * Text of the general form, or null before any generate method ran.
   */
  public String getMdxExpression() {
    return mdxExpression;
  }

  /**
   * Text of the optimized form, or null before any generate method ran.
   */
  public String getOptimzedMdxExpression() {
    return optimizedMdxExpression;
  }

  public IMember getReferenceMember() {
    return referenceMember;
  }

  /**
   * Builds AGGREGATE over the given members; [T].[Jan], [T].[Feb], [T].[Mar] give
   * AGGREGATE({[T].[Jan],[T].[Feb],[T].[Mar]},[Measures].CURRENTMEMBER). One compiled node fills
   * both slots, so the choice in getCalcMemberResult gives the same formula.
   */
  public void generateRollingTotalRuntreeNode(List<IMember> rollingPeriodsMembers) {
    ROLAPAbstractHierarchy hierarchy = (ROLAPAbstractHierarchy) getHierarchy();
    String measureUniqueName = DUMMY_MEASURES;

    // Falls back to [Dummy Measures] when the cube has no measures hierarchy.
    IHierarchy measuresHierarchy = getDimension().getCube().getMeasuresHierarchy();
    if (measuresHierarchy != null) {
      measureUniqueName = measuresHierarchy.getUniqueName();
    }

    String mdx = null;

    StringBuilder rollingPeriodsSetStr = new StringBuilder();
    for (IMember rollingPeriodsMember : rollingPeriodsMembers) {
      // Separator before all but the first member; an empty list gives AGGREGATE({},...).
      if (rollingPeriodsSetStr.length() > 0) {
        rollingPeriodsSetStr.append(COMMA);
      }
      rollingPeriodsSetStr.append(rollingPeriodsMember.getUniqueName());
    }

    mdx =
        new StringBuilder().append(AGGREGATE_FUNCTION_NAME).append(LEFT_PARENTHESIS)
            .append(LEFT_BRACE).append(rollingPeriodsSetStr).append(RIGHT_BRACE).append(COMMA)
            .append(measureUniqueName).append(DOT).append(CURRENTMEMBER_FUNCTION_NAME)
            .append(RIGHT_PARENTHESIS).toString();

    XMdxCalculatedMember calcMemberRunTreeNode =
        generateXMdxCalculatedMember(
            mdx,
            (RequestEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment().getRequestEnvironment());

    optimizedMdxExpression = mdx;
    optimizedRuntree = calcMemberRunTreeNode;

    mdxExpression = mdx;
    runtree = calcMemberRunTreeNode;
  }

  /**
   * Handles only the custom period-to-date type; siblings listed before refMember are added in
   * front of the period-to-date range of member.
   */
  public void generateLTDRuntreeNode(IMember refMember, IMember member, IMember[] siblings) {
    if (relaTimeMemberType != TYPE_CUSTOM_PERIOD_TO_DATE) {
      return;
    }

    // Compiles plain and optimized text into separate nodes, as generatePTDRuntreeNode does; since
    // both methods accept this type, whichever runs last decides the stored runtrees.
    mdxExpression = generateLtdMdxExpression(refMember, member, siblings, false);
    runtree =
        generateXMdxCalculatedMember(
            mdxExpression,
            (RequestEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment().getRequestEnvironment());

    optimizedMdxExpression = generateLtdMdxExpression(refMember, member, siblings, true);
    // The optimized runtree is compiled from optimizedMdxExpression, so each runtree evaluates
    // the text returned by its matching getter.
    optimizedRuntree =
        generateXMdxCalculatedMember(
            optimizedMdxExpression,
            (RequestEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment().getRequestEnvironment());
  }

  /**
   * Example with siblings a, b, ref and measures [Measures]: the general form is AGGREGATE(UNION(
   * SET( a,b),PERIODSTODATE(L,m)),[Measures].CURRENTMEMBER), where L is refMember's level; with no
   * earlier siblings it is AGGREGATE(PERIODSTODATE(L,m),[Measures].CURRENTMEMBER).
   */
  private String generateLtdMdxExpression(IMember refMember, IMember member, IMember[] siblings,
      boolean genOptimizedExp) {
    ROLAPAbstractHierarchy hierarchy = (ROLAPAbstractHierarchy) getHierarchy();
    String measureUniqueName = DUMMY_MEASURES;

    IHierarchy measuresHierarchy = getDimension().getCube().getMeasuresHierarchy();
    if (measuresHierarchy != null) {
      measureUniqueName = measuresHierarchy.getUniqueName();
    }

    String retMdxExp = null;

    // we generate two different type of mdx for the runtime node for the
    // PTD/PTD growth/PTD change member
    StringBuilder prevMembersSetStr = new StringBuilder();
    // Collects siblings in order up to but not including refMember, compared by identity; if
    // refMember is absent from the array, every sibling is collected.
    for (IMember mem : siblings) {
      if (mem == refMember) {
        break;
      }

      if (prevMembersSetStr.length() > 0) {
        prevMembersSetStr.append(COMMA);
      }
      prevMembersSetStr.append(mem.getUniqueName());
    }

    if (genOptimizedExp) {
      // The optimal set is computed for refMember's level and the given member.
      List<IMember> ptdOptimalSet =
          hierarchy.getOptimalPeriodsToDateMembers(refMember.getLevel(), member);

      StringBuilder ptdOptimalSetStr = new StringBuilder();
      for (IMember ptdSetMember : ptdOptimalSet) {
        if (ptdOptimalSetStr.length() > 0) {
          ptdOptimalSetStr.append(COMMA);
        }
        ptdOptimalSetStr.append(ptdSetMember.getUniqueName());
      }

      // Reuses the sibling builder and appends the optimal set after a comma, so a,b plus x,y
      // gives {a,b,x,y}; an empty optimal set leaves only the siblings.
      StringBuilder setStr = prevMembersSetStr;
      if (prevMembersSetStr.length() > 0) {
        if (ptdOptimalSetStr.length() > 0) {
          setStr.append(COMMA);
          setStr.append(ptdOptimalSetStr);
        }
      } else {
        // With no earlier siblings the optimal set builder is used on its own.
        setStr = ptdOptimalSetStr;
      }

      retMdxExp =
          new StringBuilder().append(AGGREGATE_FUNCTION_NAME).append(LEFT_PARENTHESIS)
              .append(LEFT_BRACE).append(setStr).append(RIGHT_BRACE).append(COMMA)
              .append(measureUniqueName).append(DOT).append(CURRENTMEMBER_FUNCTION_NAME)
              .append(RIGHT_PARENTHESIS).toString();

    } else {
      // UNION is opened only when earlier siblings exist, and its closing parenthesis is added
      // after PERIODSTODATE under the same test, keeping the brackets balanced.
      retMdxExp = AGGREGATE_FUNCTION_NAME + LEFT_PARENTHESIS;
      if (prevMembersSetStr.length() > 0) {
        retMdxExp +=
            "UNION" + LEFT_PARENTHESIS + " SET" + LEFT_PARENTHESIS + SPACE + prevMembersSetStr
                + RIGHT_PARENTHESIS + COMMA;
      }

      // PERIODSTODATE here has no inner spaces, unlike the general form in
      // generatePtdMdxExpression.
      retMdxExp +=
          PERIODSTODATE_FUNCTION_NAME + LEFT_PARENTHESIS + refMember.getLevel().getUniqueName()
              + COMMA + member.getUniqueName() + RIGHT_PARENTHESIS;

      if (prevMembersSetStr.length() > 0) {
        retMdxExp += RIGHT_PARENTHESIS;
      }

      // Closes AGGREGATE with the current measure as its second argument.
      retMdxExp =
          new StringBuilder().append(retMdxExp).append(COMMA).append(measureUniqueName)
              .append(DOT).append(CURRENTMEMBER_FUNCTION_NAME).append(RIGHT_PARENTHESIS).toString();
    }

    return retMdxExp;
  }

  @Override
  public void setSolveOrder(int solveOrd) {
    // The argument is ignored: change and growth types take the shared relative-time solve order
    // from SolveOrderUtil, and every other type gets -1.
    if (relaTimeMemberType == TYPE_PERIOD_TO_DATE_GROWTH
        || relaTimeMemberType == TYPE_PERIOD_TO_DATE_CHANGE
        || relaTimeMemberType == TYPE_NEXT_PERIOD_TO_DATE_GROWTH
        || relaTimeMemberType == TYPE_NEXT_PERIOD_TO_DATE_CHANGE) {
      super.setSolveOrder(SolveOrderUtil.getRelativeTimePTDChangeOrGrowthSolveOrder());
    } else {
      // Reset to -1 to not use solve order for this node.
      super.setSolveOrder(-1);
    }
  }

  /**
   * Reads the global cube manager setting; the result does not depend on this member.
   */
  public boolean isAddPeriodToDateLastChildEnabled() {
    return ROLAPCubeManager.getInstance().getConfig().isAddPeriodToDateLastChildEnabled();
  }

  /**
   * Identifies rolling-total members, whose runtree comes from generateRollingTotalRuntreeNode.
   */
  public boolean isCustomRollingTotalMember() {
    return relaTimeMemberType == TYPE_CUSTOM_ROLLING_TOTAL;
  }
}
