/*
 * Serves relational crosstab cubes split by master-detail parameter values. getCube turns the
 * request's values for the model cube's parameters into a key and returns the cube cached for that
 * key. The first call that gets that far reads the tabular dataset in child 1 once through
 * TabularResultRowHandler. That handler treats the leading columns as break columns, creates one
 * cube and one row handler per distinct break key, and stores the cubes in this node's cacheCubes
 * map. Keys that are unset, ambiguous or absent from the data get an empty cube marked loaded by
 * setCubeLoaded.
 */
package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.RelationalCrosstabCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.RelationalCrosstabRowHandler;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Catalog;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XRelationalCrosstab extends XNode {
    private static final long serialVersionUID = -5063917123330036663L;

    /**
     * Cubes keyed by the string forms of the break values; the row handler fills it during the
     * single load and getCube reads it afterwards.
     */
    private HashMap<ArrayList<String>, RelationalCrosstabCube> cacheCubes = null;
    /**
     * One master-detail link parameter per cube parameter name, built on the first getCube call
     * and reused; its size sets how many leading columns are break columns.
     */
    private ArrayList<Parameter> mdParams = null;
    /**
     * Reused lookup key with one slot per parameter, overwritten on each getCube call.
     */
    private ArrayList<String> key = null;

    public XRelationalCrosstab() {
        super();
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XRELATIONALCROSSTAB;
    }

    @Override
    protected IValue executeImpl(XDataContext context) {
        return ((IExecutable) this.getChild(0)).execute(context);
    }

    /**
     * Returns null when the model cube is not a CubeWrapper or has no cube parameters. Parameter
     * names are taken from the first call that gets past those checks, since mdParams is built
     * only once.
     */
    public RelationalCrosstabCube getCube(ExecutionEnvironment exeEnvironment, Catalog catalog, ICube modelCube, XMdxLocal xmdxLocal) {
        if (!(modelCube instanceof CubeWrapper))
            return null;

        ArrayList<String> params = ((CubeWrapper) modelCube).getCubeParameters();
        if (params == null)
            return null;

        if (mdParams == null) {
            mdParams = new ArrayList<Parameter>();
            key = new ArrayList<String>();
            for (String name : params) {
                Parameter param = new Parameter(name);
                param.setMasterDetailLinkParameter(true);
                mdParams.add(param);
                key.add(null);
            }
        }
        for (int i = 0; i < mdParams.size(); i++) {
            ParameterValues paramValues = exeEnvironment.getMultiRequestContext().getRequestParameters().getParameterValueItems(mdParams.get(i));
            List<String> externalValues = paramValues.getExternalValues(true); 
            // Example: a parameter with no value, or with two values, yields an empty cube rather
            // than choosing one.
            if (externalValues.size() != 1) {
                // we bail out unless there is exactly one value
                RelationalCrosstabCube cube = new RelationalCrosstabCube(catalog, modelCube, null);
                setCubeLoaded(cube);
                return cube;
            }
            String keyValue = externalValues.get(0);
            // For date-time, double and float parameters the external string is set into a value
            // of the parameter's type and read back, so the key uses that type's string form
            // rather than the raw text.
            if (paramValues.getAssociatedParameter().getDataType() != null) {
                IDataType dataType = paramValues.getAssociatedParameter().getDataType();
                if (dataType.getSubType() == DataSubType.DATETIMETYPE ||
                    dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEDOUBLE ||
                    dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEFLOAT) {
                    Value valueObject = (Value)dataType.createValue();
                    valueObject.set(keyValue);
                    keyValue = valueObject.getString();
                }
            }
            key.set(i, keyValue);
        }
        // The map is created before loading because the row handler writes new cubes into it;
        // since it is created once, the dataset is loaded on the first call that reaches here and
        // later calls only look up.
        if (cacheCubes == null) {
            cacheCubes = new HashMap<ArrayList<String>, RelationalCrosstabCube>();
            RelationalCrosstabCube.loadFromTabularQuery((RSAPIDataset) getChild(1), new TabularResultRowHandler(catalog, modelCube, xmdxLocal));
        }
        // HashMap lookup compares the lists element by element: key ["2020", "East"] finds the
        // cube stored under a break key with the same strings in the same order.
        RelationalCrosstabCube cube = cacheCubes.get(key);
        if (cube == null) {
            // no data associated with this key
            cube = new RelationalCrosstabCube(catalog, modelCube, null);
            setCubeLoaded(cube);
        }
        return cube;
    }

    /**
     * Prepares a cube that will receive no rows: marks it loaded, initializes its loading lists,
     * asks each non-measures dimension's default hierarchy for its default member, and flags every
     * level above each lowest level as holding all its members.
     */
    protected void setCubeLoaded(RelationalCrosstabCube cube) {
        cube.setLoaded();
        List<IMember> measures = new ArrayList<IMember>();
        List<Level> lowestLevelsInDimensions = new ArrayList<Level>();
        cube.initializeCubeForLoading(lowestLevelsInDimensions, measures);

        // finalize members. At least make sure initial loading steps are
        // complete
        List<IDimension> dimensions = cube.getDimensions();
        for (IDimension dim : dimensions) {
            if (dim.isMeasuresDimension()) {
                continue;
            }

            IHierarchy defaultHierarchy = dim.getDefaultHierarchy();
            // The default member is fetched only to run that lookup; the value itself is not used.
            @SuppressWarnings("unused")
            IMember defaultMember = defaultHierarchy.getDefaultMember();
        }

        for (Level lvl : lowestLevelsInDimensions) {
            if (lvl == null)
                continue;
            // Walks from level 0 through getNextLevel until null, so every level of the hierarchy,
            // not only the lowest, is flagged; next levels are cast to DMRLevel.
            Level currentLevel = (Level) lvl.getHierarchy().getLevel(0);

            while (currentLevel != null) {
                currentLevel.setGotAllMembers();
                currentLevel = (DMRLevel) currentLevel.getNextLevel();
            }
        }

    }

    /**
     * Row callback that splits one tabular result into per-key cubes. On the first pass
     * (countOfRun 1) new break keys create cubes and handlers. After any handler asks for a rerun,
     * later passes only route rows to handlers already cached. cachedDMRMembers is shared by all
     * per-key handlers.
     */
    public final class TabularResultRowHandler implements RSAPIRowCallback {
        private Catalog catalogFromCaller = null;
        private ICube modelCubeFromCaller = null;
        private XMdxLocal xmdxLocalFromCaller = null;
        private int countOfRun = 1;
        private ArrayList<Value> values = null;
        private ArrayList<Value> currentValues = null;
        private RSAPIRowCallback currentHandler = null;
        // Store all rowCallbackHandlers in a hashMap
        private HashMap<ArrayList<String>, RSAPIRowCallback> cacheHandlers = null;
        private HashMap<ILevel, HashMap<ArrayList<Value>, DMRMember>> cachedDMRMembers = null;

        private TabularResultRowHandler(Catalog catalog, ICube modelCube, XMdxLocal xmdxLocal) {
            catalogFromCaller = catalog;
            modelCubeFromCaller = modelCube;
            xmdxLocalFromCaller = xmdxLocal;
            cacheHandlers = new HashMap<ArrayList<String>, RSAPIRowCallback>();
            cachedDMRMembers = new HashMap<ILevel, HashMap<ArrayList<Value>,DMRMember>>();
        }

        @Override
        public void consumeRow(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIDs) {
            if (countOfRun == 1) {
                firstRun(row, columns, formatIDs);
            } else {
                secondRun(row, columns, formatIDs);
            }
        }

        protected void firstRun(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIDs) {
            getBreakValues(row);
            // if the break values are the same as the previous ones then just
            // use the current callback handler
            if (this.values == null || !this.values.equals(currentValues)) {
                // we use the copy since that gives us control of the contents
                if (this.values == null) {
                    this.values = new ArrayList<Value>();
                } else {
                    this.values.clear();
                }
                ArrayList<String> brkKey = new ArrayList<String>();


                // Example: break columns holding 2020 and East give brkKey ["2020", "East"], built
                // with Value.toString.
                for (Value v : currentValues) {
                    this.values.add((Value) v.copy());
                    brkKey.add(v.toString());
                }

                // A key seen before, even with other keys in between, reuses its handler and cube;
                // consecutive rows with equal break values skip this lookup entirely.
                if (this.cacheHandlers.containsKey(brkKey)) {
                    currentHandler = cacheHandlers.get(brkKey);
                } else {
                    // A new key gets a fresh cube registered in the outer cacheCubes map and a
                    // RelationalCrosstabRowHandler given the same lists that were passed to
                    // initializeCubeForLoading.
                    RelationalCrosstabCube cube = new RelationalCrosstabCube(catalogFromCaller, modelCubeFromCaller, null);
                    cube.setLoaded();
                    cacheCubes.put(brkKey, cube);
                    List<IMember> measures = new ArrayList<IMember>();
                    List<Level> lowestLevelsInDimensions = new ArrayList<Level>();
                    cube.initializeCubeForLoading(lowestLevelsInDimensions, measures);
                    RSAPIRowCallback handler = new RelationalCrosstabRowHandler(xmdxLocalFromCaller, cube, lowestLevelsInDimensions, measures, cachedDMRMembers);
                    this.cacheHandlers.put(brkKey, handler);
                    currentHandler = handler;
                }
            }
            currentHandler.consumeRow(row, columns, formatIDs);
        }

        /**
         * Fills currentValues with the first mdParams.size() columns of the row, creating the list
         * once and overwriting its slots on later rows.
         */
        private void getBreakValues(RSAPIRow row) {
            if (currentValues == null) {
                currentValues = new ArrayList<Value>();
                for (int i = 0; i < mdParams.size(); i++) {
                    currentValues.add((Value) row.getColumn(i));
                }
            } else {
                for (int i = 0; i < mdParams.size(); i++) {
                    currentValues.set(i, (Value) row.getColumn(i));
                }
            }

        }

        /**
         * Later passes create no handlers or cubes; the break key is only looked up in
         * cacheHandlers.
         */
        protected void secondRun(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIDs) {
            getBreakValues(row);
            if (this.values == null || !this.values.equals(currentValues)) {
                // we use the copy since that gives us control of the contents
                if (this.values == null) {
                    this.values = new ArrayList<Value>();
                } else {
                    this.values.clear();
                }
                ArrayList<String> brkKey = new ArrayList<String>();

                for (Value v : currentValues) {
                    this.values.add((Value) v.copy());
                    brkKey.add(v.toString());
                }

                currentHandler = cacheHandlers.get(brkKey);
            }
            currentHandler.consumeRow(row, columns, formatIDs);
        }

        @Override
        public boolean reRun() {
            // let each rowHandler perform re-run is possible
            boolean reRunNeeded = false;
            for (RSAPIRowCallback handler : cacheHandlers.values()) {
                // A re-run is needed if any handler requests one; every handler is still asked.
                reRunNeeded = handler.reRun() || reRunNeeded;
            }
            // A rerun clears break tracking so the next pass starts with no previous key, and
            // advances countOfRun so rows go to secondRun.
            if (reRunNeeded) {
                this.currentValues = null;
                this.values = null;
                this.currentHandler = null;
                countOfRun++;
            }
            return reRunNeeded;
        }

        @Override
        public boolean needReIterateRows() {
            // if needReIterateRows is true for any rowCallBackHandler we return
            // true
            for (RSAPIRowCallback handler : cacheHandlers.values()) {
                if (handler.needReIterateRows()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only the base class's properties are handled here; these overrides write and read none of
     * the parameter list, key or cube caches.
     */
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        super.restoreAttributeProperty(ctx, att, inputNode);
    }

    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        super.restoreElementProperty(ctx, node, inputNode);
    }
}
