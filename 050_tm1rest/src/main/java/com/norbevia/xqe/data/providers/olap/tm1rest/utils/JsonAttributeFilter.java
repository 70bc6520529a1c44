package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

/**
 * Handles object of the class MASearchCriteria and filters JSON objects.
 *
 */
public class JsonAttributeFilter {

  /**
   * True means no criteria were given, so every object matches and no other field is set.
   */
  private final boolean mMatches;
  private MASearchCriteria.SearchCondition mSearchCondition;
  private boolean mIsCaseSensitive;
  private List<String> mSearchValues;
  private MABlockConstraint.Operation mOperation;
  private List<Pattern> mPatterns;

  private static final String OPENING_BRACKET = "(";
  private static final String CLOSING_BRACKET = ")";
  private static final String QUESTION_MARK = "?";
  private static final String COLON_SIGN = ":";
  private static final String ANYTHING = ".*";
  private static final String LINE_BEGIN = "^";
  private static final String LINE_END = "$";
  private static final String CASE_INSENSITIVE = "i";

  public JsonAttributeFilter(MASearchCriteria searchCriteria) {
    mMatches = null == searchCriteria ||
        MASearchCriteria.SearchCondition.NOT_DEFINED == searchCriteria.getSearchCondition();

    if (mMatches) {
      return;
    }

    mSearchCondition = searchCriteria.getSearchCondition();
    // The getter's result is stored as mIsCaseSensitive, and true selects the case-ignoring paths
    // in compare and in the patterns.
    mIsCaseSensitive = searchCriteria.getCaseInsensitive();
    mSearchValues = searchCriteria.getSearchValues();
    mOperation = searchCriteria.getOperator();

    // A null operator is treated as NOT_DEFINED, so it takes the OR pattern path below.
    if (null == mOperation) {
      mOperation = MABlockConstraint.Operation.NOT_DEFINED;
    }

    // Equality conditions are compared directly in matches, and mPatterns stays null for them.
    if (MASearchCriteria.SearchCondition.EQUALS == mSearchCondition || MASearchCriteria.SearchCondition.NOTEQUAL == mSearchCondition) {
      // Found SearchCondition.EQUALS or SearchCondition.NOTEQUAL, no processing needed
      return;
    }

    // Creating Pattern out of the different operators
    mPatterns = new ArrayList<>();
    switch(mSearchCondition) {
      case CONTAINS:
        switch (mOperation) {
          // Match patterns: .*(?i:SearchValue1).* and .*(?i:SearchValue2).*
          case AND:
            mPatterns = buildPatternAND(ANYTHING, ANYTHING);
            break;
          case OR:
            // Fall through intentionally, building the same pattern for OR as for the default (i.e. "not defined").
          case NOT_DEFINED:
            // Match pattern: .*(?i:SearchValue1|SearchValue2).*
            mPatterns = buildPatternOR(ANYTHING, ANYTHING);
            break;
          default:
            throw new XQERuntimeException();
        }
        break;
      case STARTS_WITH:
        switch (mOperation) {
          // Match patterns: ^(?i:SearchValue1).* and ^(?i:SearchValue2).*
          case AND:
            mPatterns = buildPatternAND(LINE_BEGIN, ANYTHING);
            break;
          case OR:
            // Fall through intentionally, building the same pattern for OR as for the default (i.e. "not defined").
          case NOT_DEFINED:
            // Match pattern: ^(?i:SearchValue1|SearchValue2).*
            mPatterns = buildPatternOR(LINE_BEGIN, ANYTHING);
            break;
          default:
            throw new XQERuntimeException();
        }
        break;
      case ENDS_WITH:
        switch (mOperation) {
          // Match patterns: .*(?i:SearchValue1)$ and .*(?i:SearchValue2)$
          case AND:
            mPatterns = buildPatternAND(ANYTHING, LINE_END);
            break;
          case OR:
            // Fall through intentionally, building the same pattern for OR as for the default (i.e. "not defined").
          case NOT_DEFINED:
            // Match pattern: .*(?i:SearchValue1|SearchValue2)$
            mPatterns = buildPatternOR(ANYTHING, LINE_END);
            break;
          default:
            throw new XQERuntimeException();
        }
        break;
      default:
        throw new XQERuntimeException();
    }
  }

  /**
   * @param jsonObj to be examined
   * @param property to be matched
   * @return true if matching the SearchCriteria, false otherwise
   */
  public boolean matches(IJsonObject jsonObj, String property) {
    if(mMatches) {
      return true;
    }

    IJsonObject jsonAttributes = jsonObj.getJsonObject(RESTResourceName.ATTRIBUTES);
    // Objects without an Attributes block pass the filter instead of being dropped.
    if(null == jsonAttributes) { // don't throw exception if element does not have attributes
      return true;
    }
    String value = jsonAttributes.getStringValue(property);
    if(null == value) { // like a missing Attributes block, a missing property passes the filter
      return true;
    }

    // With AND and more than one distinct value, EQUALS can never hold, because one value cannot
    // equal two different strings.
    if (MASearchCriteria.SearchCondition.EQUALS == mSearchCondition) {
      if (mOperation == MABlockConstraint.Operation.AND) {
        // Match if all values match
        for (String searchValue : mSearchValues) {
          if(compare(value, searchValue) != 0) {
            return false;
          }
        }
        // If all values match, then return true
        return true;
      } else if (mOperation == MABlockConstraint.Operation.OR || mOperation == MABlockConstraint.Operation.NOT_DEFINED) {
        for (String searchValue : mSearchValues) {
          if(compare(value, searchValue) == 0) {
            return true;
          }
        }
        return false;
      }
      // With an operation other than AND, OR or NOT_DEFINED, equality conditions do not filter at all.
      return true;
    } else if (MASearchCriteria.SearchCondition.NOTEQUAL == mSearchCondition) {
      if (mOperation == MABlockConstraint.Operation.AND) {
        // Match if all values don't match
        for (String searchValue : mSearchValues) {
          if(compare(value, searchValue) == 0) {
            return false;
          }
        }
        return true;
      } else if (mOperation == MABlockConstraint.Operation.OR || mOperation == MABlockConstraint.Operation.NOT_DEFINED) {
        for (String searchValue : mSearchValues) {
          if(compare(value, searchValue) != 0) {
            return true;
          }
        }
        return false;
      }
      return true;
    }

    // Every pattern must match the whole value; AND builds one pattern per search value, OR builds
    // a single alternation.
    for(Pattern pattern : mPatterns) {
      if(!pattern.matcher(value).matches()) {
        return false;
      }
    }
    return true;
  }

  private ArrayList<Pattern> buildPatternOR(String prefix, String suffix) {
    ArrayList<Pattern> patterns = new ArrayList<>();

    StringBuilder sb = new StringBuilder(prefix);
    sb.append(OPENING_BRACKET).append(QUESTION_MARK);
    // The i flag is added when the stored flag is true, so (?i:x) ignores case and (?:x) keeps it.
    if(mIsCaseSensitive) {
      sb.append(CASE_INSENSITIVE);
    }
    sb.append(COLON_SIGN);
    // Search values are joined raw, so regex metacharacters in them act as regex syntax; an
    // invalid result surfaces as ERR_UNKNOWN_ERROR. For "ab" and "cd" with CONTAINS this gives
    // .*(?i:ab|cd).*.
    sb.append(StringUtils.join(mSearchValues, '|'));

    sb.append(CLOSING_BRACKET);
    sb.append(suffix);

    Pattern pattern;
    try {
      pattern = Pattern.compile(sb.toString());
    } catch (PatternSyntaxException ex) {
      throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR, ex.getLocalizedMessage());
    }

    if(null != pattern) {
      patterns.add(pattern);
    }
    return patterns;
  }

  private ArrayList<Pattern> buildPatternAND(String prefix, String suffix) {
    ArrayList<Pattern> patterns = new ArrayList<>();

    for(String value : mSearchValues) {
      StringBuilder sb = new StringBuilder(prefix);
      sb.append(OPENING_BRACKET).append(QUESTION_MARK);
      if(mIsCaseSensitive) {
        sb.append(CASE_INSENSITIVE);
      }
      sb.append(COLON_SIGN);
      sb.append(value);

      sb.append(CLOSING_BRACKET);
      sb.append(suffix);

      Pattern pattern;
      try {
        pattern = Pattern.compile(sb.toString());
      } catch (PatternSyntaxException ex) {
        throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR, ex.getLocalizedMessage());
      }

      if(null != pattern) {
        patterns.add(pattern);
      }
    }
    return patterns;
  }

  /**
   * Returns zero for equal strings, ignoring case when mIsCaseSensitive is true.
   */
  private int compare(String first, String second) {
    if(mIsCaseSensitive) {
      return first.compareToIgnoreCase(second);
    } else {
      return first.compareTo(second);
    }
  }
}
