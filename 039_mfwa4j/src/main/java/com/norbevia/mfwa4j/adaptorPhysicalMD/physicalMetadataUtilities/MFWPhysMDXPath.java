/*
 * Parses an XPath query string with Jaxen into its location steps and lets callers walk those
 * steps in path order. The constructor does all the parsing and stores the step list, so iteration
 * and predicate reads work only on a path that parsed as a single location path. getPredicateName
 * reads one step's optional filter of the form [name='X'] and returns the literal X. getStepRID
 * hands a step to the framework query spec to get its resource ID.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.Iterator;
import java.util.List;

import org.jaxen.JaxenHandler;
import org.jaxen.expr.EqualityExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.LiteralExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.Predicate;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.XPathReader;
import org.jaxen.saxpath.helpers.XPathReaderFactory;

/**
 * Wrapper class for walking the steps of a Physical Metadata XPath query
 * 
 */
final class MFWPhysMDXPath implements Iterable<NameStep> {

	private String mXPath ;
	private List<NameStep> mSteps; 
	
	/**
	 * Parse the XPath into its location steps
	 */
	MFWPhysMDXPath(String sXPath) {
		mXPath = sXPath;

		// SAXPathException is a checked exception, so it is rethrown as an unchecked
		// RuntimeException that keeps the cause, and the constructor needs no throws clause.
		try {
			XPathReader xpathReader = XPathReaderFactory.createReader();
			JaxenHandler myHandler = new JaxenHandler();
			xpathReader.setXPathHandler(myHandler);
			xpathReader.parse(mXPath);
			Expr xExpr = 
				myHandler.getXPathExpr().getRootExpr();
			
			// Only a plain location path such as /a/b[name='x'] is accepted as the root
			// expression, because the cast below assumes it.
			MFWException.ASSERT(xExpr instanceof LocationPath,
								"Unable to parse XPath query:",
								mXPath);
			LocationPath rootPath = (LocationPath)xExpr;
			// The step list is kept as Jaxen returns it, and iterator() walks it in the same order
			// as the path.
			mSteps = rootPath.getSteps();
		} catch (SAXPathException pe){
			throw new RuntimeException(pe.getMessage(), pe);
		}		
	}

	/**
	 * Get the name from the predicate filter
	 * 
	 * @param currStep The NameStep where the filter is to be examined.
	 */
	@SuppressWarnings("unchecked")
	String getPredicateName(NameStep currStep) {
		String sObjectName = null;
		List<Predicate> listPreds = (List<Predicate>)currStep.getPredicates();
		// A step may have at most one predicate; with none, null is returned.
		MFWException.ASSERT(listPreds.size()<=1,
							"Unsupported number of predicate expressions");
		if (listPreds.size()==1) {
			Expr predExpr = listPreds.get(0).getExpr();
			MFWException.ASSERT(predExpr instanceof EqualityExpr,
								"Expecting an equality predicate");
			
			Expr exprLHS = ((EqualityExpr)predExpr).getLHS();
			// Example: for the step table[name='ABC'], the left side is a relative path with one
			// name step, "name", and the right side is the literal 'ABC', so the method returns
			// ABC.
			MFWException.ASSERT(exprLHS instanceof LocationPath && 
								 ((LocationPath)exprLHS).getSteps().size()==1 && 
								  ((LocationPath)exprLHS).getSteps().get(0) instanceof NameStep,
								  "Predicate has an unsupported left hand side");
			String sLeft = ((NameStep)((LocationPath)exprLHS).getSteps().get(0)).getLocalName();
			// The attribute name is compared without regard to case, so [NAME='x'] is accepted as
			// well.
			MFWException.ASSERT("name".compareToIgnoreCase(sLeft)==0,
								"Unsupported predicate expression");
			
			Expr exprRHS = ((EqualityExpr)predExpr).getRHS();
			MFWException.ASSERT(exprRHS instanceof LiteralExpr,
								"Predicate has an unsupported right hand side");
			
			sObjectName = ((LiteralExpr)exprRHS).getLiteral();
			
			// The operator is checked after the literal has been read, so a predicate using != is
			// still rejected.
			MFWException.ASSERT("=".equals(
									((EqualityExpr)predExpr).getOperator()),
									"Unsupported predicate operator");
		}
		
		return sObjectName;
	}

	@Override
	public Iterator<NameStep> iterator() {
		return mSteps.iterator();
	}

	/**
	 * Returns the resource ID of the given step
	 */
	
	public short getStepRID(NameStep aStep) {
		return MFWQuerySpec.getStepRID(aStep);
	}
}
