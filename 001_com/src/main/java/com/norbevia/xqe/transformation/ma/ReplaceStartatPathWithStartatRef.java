package com.norbevia.xqe.transformation.ma;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ma4j.framework.MAGlobalsProcessor;
import com.norbevia.xqe.ma4j.framework.MAResolverFullPath;
import com.norbevia.xqe.ma4j.framework.MAResolverPathInt;
import com.norbevia.xqe.ma4j.framework.MAWorkingLocales;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import org.dom4j.Element;

/**
 * 
 * This transformation replaces the Start_atPath property of the MAMetadataQuery
 * node with the Start_atRef property.
 * 
 */
public final class ReplaceStartatPathWithStartatRef extends Transformation {

	/**
	 * Constructor.
	 */
	public ReplaceStartatPathWithStartatRef() {
		mName = "Replace the Start_atPath property in MAMetadataQuery with Start_atRef.";
		mPassNumbers = new int[] { MATransformationLibrary.LOWEST_PASS_NUMBER };
		// node type of MA metadata queries
		mTypes = new int[] { MANodeTypeEnum.MA_METADATA_QUERY };
		// Runs only in the initial iteration, so each query resolves its start_at path once.
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	/**
	 * Apply the transformation.
	 * 
	 * @param node
	 *            - The node.
	 * @param env
	 *            - The planning environment.
	 * 
	 * @see MAMetadataQuery#getStartAtPathValue()
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment env) {
		MAMetadataQuery maMetadataQuery = (MAMetadataQuery) node;

		String startAtPath = maMetadataQuery.getStartAtPathValue();
		String startAtRef = null;
		
		// Explicit member queries skip path resolution, and start_atRef gets the raw path, which
		// may be null.
		if (maMetadataQuery.isExplicitMemberQuery()) {
			// For explicit member queries keep whatever was set to start_atPath
			startAtRef = startAtPath;
		} else {

			// Find the start_atRef value using the start_atPath value.
			MetadataConnection metadataConnection = maMetadataQuery
					.getMetadataConnection();
			MFWGateway mPGW = metadataConnection.getGateway().getGatewayImpl();

			// get run locale
			Element execElement = env.getExecutionEnvironment()
					.getConnectionElement();
			// Fails with a NullPointerException when the connection element has no runLocale
			// child.
			String runLocale = execElement.element("runLocale")
					.attributeValue("value");
			String authoringLocale = (String) maMetadataQuery
					.getPropertyValue("authoringLocale");
			MAWorkingLocales mWorkingLocales = new MAWorkingLocales();
			mWorkingLocales.setEffectiveLocale(runLocale);
			mWorkingLocales.setAuthoringLocale(authoringLocale);
			MAGlobalsProcessor gp = new MAGlobalsProcessor(mPGW,
					mWorkingLocales);
			// Supported locales are needed before the resolver is built so the path is matched in
			// the effective or authoring locale.
			mWorkingLocales.setSupportedLocals(gp.getSupportedLocales());

			// Resolve path
			MAResolverPathInt resolver = new MAResolverFullPath(mPGW,
					mWorkingLocales);
			resolver.resolvePath(startAtPath, null);

			// If it resolves to a folder, keep the old startAtPath value.
			if (resolver.getLastRefType() != MFWModelRes.getInstance().RID_queryItemFolder
					&& resolver.getLastRefType() != MFWModelRes.getInstance().RID_folder) {
				startAtRef = resolver.getRefID();
			}
		}

		// start_at is removed in every case, but start_atPath only when a reference was found.
		if (startAtRef != null) {
			maMetadataQuery.setPropertyValue("start_atRef",
					startAtRef);
			// Keep only the start_atRef value, and remove the Start_atPath
			// value.
			maMetadataQuery
					.removeProperty("start_atPath");
		}
		// remove the start_at property
		maMetadataQuery.removeProperty("start_at");
	}

	/**
	 * Test if the transformation should be applied.
	 * 
	 * @param node
	 *            - The node.
	 * @param env
	 *            - The planning environment.
	 * @return Returns true if the transformation should be applied.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
		XQETrace trace = env.getTrace();

		MAMetadataQuery maMetadataQuery = (MAMetadataQuery) node;

		MetadataConnection metadataConnection = maMetadataQuery
				.getMetadataConnection();
		// Until the metadata connection is bound no gateway exists, so the node is skipped for
		// now.
		if (metadataConnection == null) {
			traceNodeCondition(
					false,
					"The maMetadataQuery needs to bind metadataConnection first.",
					trace);
			return false;
		}

		String startAtPath = maMetadataQuery.getStartAtPathValue();
		String startAtRef = maMetadataQuery.getStartAtRefValue();
		// Only member queries with a path and no existing reference qualify; once start_atRef is
		// set the condition fails, so the node is not rewritten again.
		boolean status = maMetadataQuery.isMemberQuery() && startAtRef == null && startAtPath != null;

		if (status) {
			traceNodeCondition(status,
					"The MAMetadataQuery does not have a Start_atRef value. Need to set Start_atRef property using Start_atPath.", trace);
		} else {
			traceNodeCondition(status,
					"The maMetadataQuery is not a member query OR there is a Start_atRef value.", trace);
		}
		
		return status;

	}
}
