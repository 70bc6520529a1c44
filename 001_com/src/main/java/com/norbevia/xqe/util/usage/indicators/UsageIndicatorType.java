package com.norbevia.xqe.util.usage.indicators;

/**
 * Kinds of indicator the usage tracking service creates.
 */
public enum UsageIndicatorType
{
    /** Counts every update. */
    SIMPLE_INDICATOR,
    /** Counts at most one update per report. */
    ONCE_PER_REPORT_INDICATOR
}
