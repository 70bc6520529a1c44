package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

public class SliceCombination extends Combination
{
    /**
     * For combinations that are not equal to one another, this is the upper
     * threshold for how much this combination can be different from another one
     * at any one position in order for it to be considered "near". By "near"
     * it is meant that the combination still represents a good or remotely
     * viable aggregate candidate.
     */
    private static final int NEARNESS_TOLERENCE = 1;

    public boolean isNear(SliceCombination otherCombination)
    {
        // Equal combinations are not near
        if (this.isEqual(otherCombination))
        {
            return false;
        }
        if (this.isCovered(otherCombination) || otherCombination.isCovered(this))
        {
            return false;
        }
        int numPositions = getNumPositions();
        boolean haveHigherValue = false;
        boolean haveLowerValue = false;
        int value = 0;
        int otherValue = 0;
        int position = 0;
        int delta = 0;
        for (position=0; position < numPositions; position++) 
        {
            value = getValue(position);
            otherValue = otherCombination.getValue(position);
            delta = value - otherValue;
            if (0 != delta)
            {
                // With a tolerance of 1, positions may differ by at most one; example: values 2
                // and 4 at any position make the pair not near.
                if (Math.abs(delta) > NEARNESS_TOLERENCE)
                {
                    // Falls outside of our nearness threshhold; we are done;
                    return false;
                }
                // At most one position may be higher and at most one lower, so a near pair differs
                // in one or two positions, such as 1,2,3 against 2,1,3.
                if (delta > 0)
                {
                    if (haveHigherValue)
                    {
                        // We already have one higher value which violates our
                        // nearness rules of there only being one higher
                        // position between 2 slices
                        return false;
                    }
                    else
                    {
                        haveHigherValue = true;
                    }
                }
                // Guaranteed to be less than otherValue
                else
                {
                    if (haveLowerValue)
                    {
                        // We already have one lower value which violates our
                        // nearness rules of there only being one lower
                        // position between 2 slices
                        return false;
                    }
                    else
                    {
                        haveLowerValue = true;
                    }
                }
            }
        }
        // These two slices are quite near
        return true;
    }

}
