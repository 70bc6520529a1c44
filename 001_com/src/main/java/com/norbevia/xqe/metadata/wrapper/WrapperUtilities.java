/*
 * Converts cube metadata between DMR provider objects, the wrapper objects of this package and MFW
 * provider objects. Each conversion is a chain of map lookups: a DMRCube's getWrapped turns a DMR
 * member into the wrapper it holds, and a CubeWrapper's getWrapped turns that wrapper into its MFW
 * object, while getWrapper walks toward the DMR side. The conversions that check the intermediate
 * type return null instead of throwing when a lookup yields something other than the expected
 * wrapper. MFW dimensions reached through a shortcut can be followed to their target, and
 * getDimension chains both steps for a hierarchy's dimension.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWDimension;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWLevel;
import com.norbevia.xqe.metadata.provider.mfw4j.MFWMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRDimension;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;

public class WrapperUtilities
{

	/**
     * Get the MFWDimension from a DMRDimension
     * 
     * @see CubeWrapper
     * @param dmrDim
     * @return MFWDimension
     */
    public static MFWDimension getMFWDimension(DMRDimension dmrDim)
    {
        // Measure dimensions are refused here because the overload taking a DMRMeasure reaches the
        // MFW dimension through the measure.
        if (dmrDim.isMeasureDimension())
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "Use getMFWDimension(DMRMeasure dmrMeasure) instead.");
        }

        DMRCube dmrCube = (DMRCube)dmrDim.getCube();
        // First hop: the DMR cube maps its dimension to the wrapper object; the second hop below
        // maps that wrapper through its own CubeWrapper.
        IDimension dim = (IDimension) dmrCube.getWrapped(dmrDim);


        if (dim instanceof DimensionWrapper)
        {
            DimensionWrapper dimWrapper = (DimensionWrapper) dim;
            CubeWrapper cubeWrapper = dimWrapper.getCube();
            return (MFWDimension)cubeWrapper.getWrapped(dimWrapper);

        }
        return null;
    }

    /**
     * Get the MFWDimension from a DMRMeasure
     * 
     * @see CubeWrapper
     * @param dmrMeasure
     * @return MFWDimension
     */
    public static MFWDimension getMFWDimension(DMRMeasure dmrMeasure)
    {
        // The cube is reached through the measure's dimension, since the lookup map lives on the
        // DMR cube.
        DMRCube dmrCube = (DMRCube) dmrMeasure.getDimension().getCube();
        IMeasure measure = (IMeasure) dmrCube.getWrapped(dmrMeasure);
        
        if (measure instanceof MeasureWrapper)
        {
            MeasureWrapper measureWrapper = (MeasureWrapper) measure;
            MFWMeasure mfwMeasure = (MFWMeasure) measureWrapper.getWrapped();
            // The MFW dimension is taken from the unwrapped MFW measure rather than from a
            // separate dimension lookup.
            return (MFWDimension) mfwMeasure.getDimension();
        }
        return null;
    }

    public static MFWMeasure getMFWMeasure(DMRMeasure dmrMeasure)
    {
        DMRCube dmrCube = (DMRCube) dmrMeasure.getDimension().getCube();
        IMeasure measure = (IMeasure) dmrCube.getWrapped(dmrMeasure);

        if (measure instanceof MeasureWrapper)
        {
            MeasureWrapper measureWrapper = (MeasureWrapper) measure;
            return (MFWMeasure) measureWrapper.getWrapped();
        }
        return null;
    }


    /**
     * Get the DMRDimension from an MFWDimension
     * 
     * @param mfwDimension
     * @return DMRDimension
     */
    public static DMRDimension getDMRDimension(MFWDimension mfwDimension, CubeWrapper cubeWrapper)
    {
        // Reverse direction: getWrapper on the same CubeWrapper is called twice, MFW to wrapper
        // and then wrapper to DMR.
        IDimension dim = (IDimension)cubeWrapper.getWrapper(mfwDimension);


        if (dim instanceof DimensionWrapper)
        {
            DimensionWrapper dimWrapper = (DimensionWrapper) dim;
            return (DMRDimension) cubeWrapper.getWrapper(dimWrapper);
        }
        return null;

    }

    /**
     * Get the DMRLevel from an MFWLevel
     * 
     * @param mfwLevel MFWLevel
     * @param dmrCube DMRCube
     * @return DMRLevel
     */
    public static DMRLevel getDMRLevel(MFWLevel mfwLevel, DMRCube dmrCube)
    {
    	 // Passing the cube as its own key yields the CubeWrapper that backs this DMR cube.
    	 CubeWrapper cubeWrapper = (CubeWrapper)dmrCube.getWrapped(dmrCube);
        ILevel level = (ILevel)cubeWrapper.getWrapper(mfwLevel);

        if (level instanceof LevelWrapper)
        {
            LevelWrapper levelWrapper = (LevelWrapper) level;
            IDimension dimWrapper = level.getDimension();
            IHierarchy hierWrapper = level.getHierarchy();
            // The DMR level is found by name, walking dimension, then hierarchy, then level with
            // the names taken from the wrapper, so all three names must exist in the DMR cube.
            IDimension dmrDim = dmrCube.getDimension(dimWrapper.getName());
            IHierarchy dmrHier = dmrDim.getHierarchy(hierWrapper.getName());
            return (DMRLevel) dmrHier.getLevel(levelWrapper.getName());

        }
        return null;
    }

    public static MFWDimension getMFWDimensionTarget(DMRDimension dmrDim)
    {
    	// A null from getMFWDimension passes through and makes this return null as well.
    	return getMFWDimensionTarget(getMFWDimension(dmrDim));
    }

    public static MFWDimension getMFWDimensionTarget(MFWDimension mfwDimension)
    {
		if (mfwDimension == null)
			return null;

		// A dimension accessed through a shortcut is replaced by the shortcut's target; any other
		// dimension is returned unchanged.
		if (mfwDimension.isAccessedViaShortcut())
		{
			MFWDimension dimTarget = (MFWDimension) mfwDimension.getShortcut().getTarget();
			return dimTarget;
		}
		return mfwDimension;
    }

	/**
	 * Returns the dimension of the supplied hierarchy; wrapped dimensions are
	 * resolved to their MFW dimension, or its shortcut target.
	 * 
	 * @param hierarchy whose dimension is needed
	 * @return IDimension 
	 */
	public static IDimension getDimension(IHierarchy hierarchy)
	{
		IDimension dimension = hierarchy.getDimension();
		
		// A DMR dimension is first mapped to its wrapper so that the next step can continue to the
		// MFW dimension.
		if (dimension instanceof DMRDimension)
		{
		  DMRDimension dmrDimension = (DMRDimension)((DMRDimension)hierarchy.getDimension() );
         DMRCube dmrCube =
             (DMRCube) dmrDimension.getCube();
         dimension = (IDimension) dmrCube.getWrapped(dmrDimension);
		}		

		// A dimension that is neither DMR nor wrapper is returned exactly as the hierarchy gave
		// it.
		if (dimension instanceof DimensionWrapper)
		{
			DimensionWrapper dimWrapper = (DimensionWrapper) dimension;
	        CubeWrapper cubeWrapper = dimWrapper.getCube();
	        MFWDimension mfwDimension = (MFWDimension)cubeWrapper.getWrapped(dimWrapper);
	        dimension = WrapperUtilities.getMFWDimensionTarget(mfwDimension);
	        
		}
		return dimension;
	}

}
