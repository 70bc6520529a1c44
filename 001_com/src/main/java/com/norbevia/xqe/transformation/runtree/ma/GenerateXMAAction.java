/*
 * Replaces an MA actions query node with one executable XMAAction node that holds the data source,
 * the catalog and a set of metadata restrictions. apply resolves the data source from the planning
 * environment's MA data source name and reads its "catalog" and "cube" properties. It then walks
 * the node's MA_CONSTRAINT children and sorts each right operand by its constraint keyword into
 * coordinates, context types, dimension lines, properties, or FROM and SIZE restrictions.
 * Coordinates and dimension lines are first bound in the model and turned into provider member
 * unique names by getProviderMUN. The node condition accepts every candidate, so each actions
 * query is converted in pass 0.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMAAction;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class GenerateXMAAction extends Transformation {

    /**
     * Registers the transformation for pass 0 and for MA_ACTIONS_QUERY nodes only.
     */
    public GenerateXMAAction() {
        mName = "Genarate an executable actions node.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { MANodeTypeEnum.MA_ACTIONS_QUERY };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // Accepts unconditionally; the trace call only records the decision.
        XQETrace trace = environment.getTrace();

        traceQueryCondition(true, "An Action constraint node.", trace);
        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planEnv) {
        ExecutionEnvironment execEnv = planEnv.getExecutionEnvironment();
        IXQENodeFactory nodeFactory = planEnv.getNodeFactory();

        String packageDataSourceName = planEnv.getMADataSource().getName();
        // The MA data source name is a model name, so it is mapped to the execution-time data
        // source before its metadata can be read.
        IDataSource dataSource = execEnv.getDataSourceByModelName(packageDataSourceName);

        Map<String, Object> dsProperties = dataSource.getMetadataProperties();

        // Map.get returns null for a missing key, and that null is then passed unchanged to the
        // CATALOG and CUBE restrictions and to setCatalog.
        String catalog = (String) dsProperties.get("catalog");
        String cube = (String) dsProperties.get("cube");

        MetadataRestriction restrictions = new MetadataRestriction();

        XMAAction xAction = (XMAAction) nodeFactory.createXNode(XNodeTypeEnum.XMAACTION);

        // Get the constraints of this action.
        IXQEQueryNode[] constraintNodes = node.getChildrenOfType(MANodeTypeEnum.MA_CONSTRAINT);

        // Collectors filled by the loop: the lists keep constraint order and keep duplicates,
        // while the EnumSet silently drops a repeated context type.
        EnumSet<ActionCoordinateTypeEnum> coordinateTypes = EnumSet.noneOf(ActionCoordinateTypeEnum.class);
        List<String> coordinates = new ArrayList<String>();
        List<String> dimensionLine = new ArrayList<String>();
        List<String> properties = new ArrayList<String>();


        for (IXQEQueryNode constraint : constraintNodes) {
            MAConstraint maConstraint = (MAConstraint) constraint;

            // A constraint with no right operand is skipped whatever its keyword, and a keyword
            // outside the six matched below is also ignored.
            String constraintValue = maConstraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND);
            if (null != constraintValue) {
                if (maConstraint.getConstraint().equals("@coordinate")) {
                    coordinates.add(getProviderMUN(planEnv, constraintValue));
                } else if (maConstraint.getConstraint().equals("@contextType")) {
                    // Linear scan of the enum: the first value whose toMDDSType() equals the
                    // operand is added, and an operand that matches no value is dropped without
                    // error.
                    for (ActionCoordinateTypeEnum action : ActionCoordinateTypeEnum.values()) {
                        if (action.toMDDSType().equals(constraintValue)) {
                            coordinateTypes.add(action);
                            break;
                        }
                    }
                } else if (maConstraint.getConstraint().equals("@dimensionLine")) {
                    dimensionLine.add(getProviderMUN(planEnv, constraintValue));
                } else if (maConstraint.getConstraint().equals("@property")) {
                    properties.add(constraintValue);
                } else if (maConstraint.getConstraint().equals("@from")) {
                    // FROM and SIZE go straight into the restriction as raw strings, with no model
                    // binding.
                    restrictions.add(RestrictionType.FROM, constraintValue);
                } else if (maConstraint.getConstraint().equals("@size")) {
                    restrictions.add(RestrictionType.SIZE, constraintValue);
                }
            }
        }
        restrictions.add(RestrictionType.CATALOG, catalog);
        restrictions.add(RestrictionType.CUBE, cube);
        // The coordinate-type set is added even when empty, whereas the three lists below are
        // added only when they hold at least one entry.
        restrictions.add(RestrictionType.COORDINATE_TYPE, coordinateTypes);
        if (!coordinates.isEmpty()) {
            restrictions.add(RestrictionType.COORDINATE, coordinates);
        }
        if (!dimensionLine.isEmpty()) {
            restrictions.add(RestrictionType.DIMENSION_LINE, dimensionLine);
        }
        if (!properties.isEmpty()) {
            restrictions.add(RestrictionType.PROPERTY, properties);
        }
        xAction.setDataSource(dataSource);
        xAction.setCatalog(catalog);
        xAction.setRestrictions(restrictions);
        // exchange puts the executable node in place of the actions query, after the node has been
        // fully configured.
        node.exchange(xAction);
    }


    /**
     * Binds a Norbevia MUN in the model and returns the provider's member unique name for it.
     */
    private static String getProviderMUN(PlanningEnvironment planEnv, String norbeviaMUN) {
        // A fresh metadata item for each call; the MUN must be bound before getMemberUniqueName is
        // read.
        final MAMetadataItem mdi = new MAMetadataItem();
        mdi.bindMUNInModel(planEnv, norbeviaMUN);
        return (mdi.getMemberUniqueName());
    }
}
