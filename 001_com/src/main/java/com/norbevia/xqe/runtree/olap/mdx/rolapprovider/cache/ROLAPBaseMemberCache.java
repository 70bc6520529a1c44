package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPNamedSet;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaNamedSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;

/**
 * Member cache for a base data cube.
 */
public class ROLAPBaseMemberCache extends ROLAPMemberCache
{

    /**
     * Constructor
     * 
     * @param xqeCube the cube this member cache belongs to
     */
    public ROLAPBaseMemberCache(ROLAPCube xqeCube)
    {
        super(xqeCube);
    }

    /**
     * Initialize this cache's contents
     */
    @Override
    protected void initializeCacheImpl()
    {
        ROLAPCube cube = getCube();
        //Cache base cube dimensions
        // ______________________________________________________
        //
        // 1. Create the meta measure dimension for the
        //    measures available in the cube
        // 2. Add each metacube dimension to the cube
        //    and create and add hierarchies for it.
        // 3. Set the default hierarchy of the dimension
        // ______________________________________________________
        ROLAPCube baseCube = cube;
        ROLAPMetaCube modelCube = baseCube.getModelCube();
        if (modelCube != null)
        {
            //meta package exists
            //create the measure dimension for this cube
            String measureName = modelCube.getMetaCubeModel().getMeasureDimensionName();
            // The measure dimension is created before the regular dimensions; the instance is not
            // kept here because the constructor registers it with the cube.
            new ROLAPDimension(measureName, getCube(), null, null, DimensionTypeEnum.MEASURE);
            //Now create the dimension
            ROLAPMetaDimension[] dims = modelCube.getDimensions();
            if (dims != null)
            {
                for (ROLAPMetaDimension metaDim : dims)
                {
                    ROLAPDimension rolapDimension;
                    String dimName = metaDim.getName();
                    DimensionTypeEnum dimType = DimensionTypeEnum.REGULAR;
                    if (metaDim.isTimeDimension())
                    {
                        dimType = DimensionTypeEnum.TIME;
                    }

                    // Every dimension gets a default hierarchy from the model, and it is passed
                    // into both the shared and the private path.
                    ROLAPMetaHierarchy metaDefaultHierarchy = modelCube.getDefaultHierarchy(metaDim);
                    String sharedDimUUID = metaDim.getSharedDimensionUUID(getCube());
                    // A shared dimension is reused through the shared cache only when that cache
                    // is enabled and the cube is not in Cubing Services compatible mode; otherwise
                    // a private copy is built below.
                    if (sharedDimUUID != null && !ROLAPSharedDimensionCache.DISABLESHAREDDIMENSIONCACHE
                            && !cube.isCubingServicesCompatible())
                    {
                        ROLAPSharedDimensionCache.getInstance().getOrCreateShareableDimension(getCube(), dimName, metaDim,
                                modelCube, sharedDimUUID, dimType, metaDefaultHierarchy);
                    }
                    else
                    {
                        //create dimension, and have it register itself in the member cache
                        rolapDimension = new ROLAPDimension(dimName, getCube(), metaDim, metaDefaultHierarchy, dimType);

                        ROLAPMetaHierarchy[] hiers = modelCube.getHierarchies(metaDim);
                        for (ROLAPMetaHierarchy hier : hiers)
                        {
                            ROLAPHierarchy rolapHier = rolapDimension.addHierarchy(hier);
                            //mark the hierarchy matching the meta default hierarchy as the default
                            if (hier.getName().equals(metaDefaultHierarchy.getName()))
                            {
                                rolapDimension.setDefaultHierarchy(rolapHier);
                            }
                        }
                    }
                }

                //now create the internally synthesized dimensions
                for (String internalDimensionName : INTERNAL_DIMENSION_NAMES)
                {
                    new ROLAPDimension(internalDimensionName, getCube(), null, null, DimensionTypeEnum.INTERNAL);
                }

            }
            else
            {
                //no dimensions, so build the dimensions from the hierarchies of the cube
                ROLAPMetaHierarchy[] hiers = modelCube.getHierarchies();
                for (int i = 0; i < hiers.length; i++)
                {
                    ROLAPMetaDimension dim = hiers[i].getDimension(modelCube);

                    String dimName = dim.getName();
                    DimensionTypeEnum dimType = DimensionTypeEnum.REGULAR;
                    if (dim.isTimeDimension())
                    {
                        dimType = DimensionTypeEnum.TIME;
                    }

                    IDimension dimension = getDimension(dimName);
                    if (dimension == null)
                    {
                        // The constructor registers the dimension, so a later getDimension call
                        // for the same name finds it and goes to the else branch.
                        new ROLAPDimension(dimName, getCube(), dim, hiers[i], dimType);
                    }
                    else
                    {
                        ROLAPDimension csDimension = (ROLAPDimension) dimension;
                        csDimension.addHierarchy(hiers[i]);
                    }
                }
            }
        }
        // Hierarchies and named sets are loaded even when modelCube is null; loadNamedSets returns
        // early in that case.
        ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        ROLAPContext context = ROLAPContext.get(execEnv);
        // Hierarchy loading uses the cube's reservation from the ROLAPContext of the current
        // thread's execution environment.
        loadBaseCubeHierarchies(context.getReservation(cube));
        loadNamedSets(cube, modelCube);
    }

    private void loadNamedSets(ROLAPCube cube, ROLAPMetaCube metaCubeModel)
    {
        // Without a model cube there are no named sets to load.
        if (metaCubeModel == null)
        {
            return;
        }
        List<ROLAPMetaNamedSet> metaNamedSets = metaCubeModel.getNamedSets();
        if (metaNamedSets == null)
        {
            return;
        }
        for (ROLAPMetaNamedSet metaNamedSet : metaNamedSets)
        {
            ROLAPNamedSet namedSet = new ROLAPNamedSet(cube, metaNamedSet);
            // The first named set with a given unique name is kept. Each later duplicate is logged
            // as an error and dropped, and loading continues.
            if (containsNamedSet(namedSet))
            {
                // a named set with this name already exists; log and skip the duplicate
                String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_DuplicateNamedSetName,
                        XQEMessages.getCurrProductLocale(), namedSet.getUniqueName());
                ROLAPLog.getLogger("ROLAPCubes.Loader").log(LogLevel.ERROR, errorMessage);
            }
            else
            {
                addNamedSet(namedSet);
            }
        }

    }
}
