package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.util.ILocalizedString;

/**
 * For the XQE ROLAP implementation, this is an interface which extends the regular IMember
 * with additional OLAP specific methods which are O/S specific, those methods which are not
 * O/S specific are declared in the general IMember interface.
 */
public interface IROLAPMeasure extends IROLAPMember
{
    /**
     * The aggregate rule used when this measure rolls up.
     */
    @Override
    AggregateTypeEnum getRegularAggregate();

    /**
     * Gets the captions of all locales.
     *
     * @return the collection of captions of all locales.
     */
    @Override
    ILocalizedString getLocalizedCaption();

    /**
     * Gets the names of all locales.
     *
     * @return the collection of names of all locales.
     */
    @Override
    ILocalizedString getLocalizedName();

    /**
     * Gets the descriptions of all locales.
     *
     * @return the collection of descriptions of all locales.
     */
    @Override
    ILocalizedString getLocalizedDescription();

    /**
     * Gets the FormatID.
     *
     * @return the format id.
     */
    FormatId getFormatId();

    boolean isVisible();

    String getV5UniqueCaption();

    /**
     * The aggregation rule as text, next to the enum from getRegularAggregate.
     */
    String getAggregateRule();

    /**
     * True when the measure aggregates differently along some dimensions.
     */
    boolean isSemiAggregate();
}
