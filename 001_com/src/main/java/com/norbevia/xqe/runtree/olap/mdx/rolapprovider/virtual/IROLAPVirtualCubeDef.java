/*
 * Read-only view of a parsed virtual cube model: maps keyed by Fq names to output names for
 * dimensions, hierarchies, levels and members, sets of hidden objects, default members and
 * hierarchies, merge style and operators with per-member overrides, named sets, calculated member
 * definitions by hierarchy name, and the source cubes and dimensions the model draws on.
 * DummyVirtualCube takes its default locale and source cubes from this contract.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.primitive.HashMapObjectBoolean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.dom4j.Element;

/**
 * Parsed content of a ROLAP Virtual Cube model
 */
public interface IROLAPVirtualCubeDef
{
    HashMap<String, String> getFqToOutputHierarchyName();

    HashSet<String> getHiddenHierarchies();

    boolean isCubingServicesCompatible();

    HashMap<String, List<ROLAPVirtualCalculatedMemberDef>> getHierarchyNameToVirtualCalcMemberDefs();

    HashMap<String, ROLAPVirtualMemberModelRef> getVirtualMemberModel();

    List<ROLAPVirtualNamedSetDef> getNamedSets();

    HashMap<String, String> getFqToOutputLevelName();

    HashMapObjectBoolean<String> getOutputNameToIsVisible();

    HashMap<String, String> getOutputNameToFormat();

    ROLAPVirtualCubeDef.MergeStyleEnum getMergeStyle();

    String getMergeOperator();

    HashMap<String, String> getFqMemberNameToPrecedence();

    /**
     * Per-member merge operators and precedences sit beside the cube-wide merge operator returned
     * above.
     */
    HashMap<String, String> getFqMemberNameToMergeOperator();

    boolean isSourceLevelHidden(ICube cube, ILevel level);

    HashMap<String, String> getFqMemberNameToOutputName();

    HashSet<String> getHiddenMembers();

    HashMap<String, String> getVHierarchyUniqueNameToDefaultMember();

    HashSet<String> getHiddenDimensions();

    HashMap<String, String> getVDimensionNameToDefaultHierarchy();

    void initializeConfig();

    List<String> getVirtualDimensionNames();

    HashSet<String> getHiddenLevels();

    IDimension[] getSourceDimensions(String ns);

    String getDefaultLocale();

    IROLAPCube[] getSourceCubes();

    String getCubeName(String locale);

    /**
     * Returns the model as a dom4j Element, giving access to the XML tree itself.
     */
    Element getVirtualCubeModel();

    ROLAPVirtualDimensionModelRef getVirtualDimensionModel(String dimensionName);

    ROLAPVirtualHierarchyModelRef getVirtualHierarchyModel(String dimensionName);

    ROLAPVirtualLevelModelRef getVirtualLevelModel(String dimensionName);

    HashMap<String, String> getFqToOutputDimensionName();

    List<Object> getMeasureItems();

    ILocalizedString getName();



}
