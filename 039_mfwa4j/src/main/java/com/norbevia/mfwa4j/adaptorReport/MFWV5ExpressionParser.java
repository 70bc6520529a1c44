/*
 * Rewrites the metadata references inside a V5 expression so that each one is fully qualified, and
 * returns the rebuilt expression text. The static parse method creates a single-use instance
 * holding the parent node, report namespace ID, reference list and index manager. The instance
 * hands an updater to the listing parser, which calls it once per unique name. Each qualified name
 * is checked against the index manager by ID, and the name recorded in exprRefs is the qualified
 * one when it resolves and the original one when it does not.
 */
package com.norbevia.mfwa4j.adaptorReport;

import com.norbevia.mfw4j.framework.MFWIndexManager;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModel;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameListing;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameUpdater;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePartNameValue;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceNamePartList;
import com.norbevia.xqe.ast.v5Exp.uniqueName.parser.V5ExpressionUniqueNameListingParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MFWV5ExpressionParser {
	private MFWIndexManager m_indexManager;
	private MFWNodeObject m_exprParent = null;
	private String m_sReportNamespaceID = null;
	private ArrayList<String> m_exprRefs;
	/**
	 * exprRefs may be null, in which case no references are collected; when it is given, it is
	 * appended to and never cleared.
	 */
	static public String parse(
			String v5Expression, MFWNodeObject exprParent, String sReportNamespaceID, ArrayList<String> exprRefs, MFWIndexManager manager) 
	{		
		MFWV5ExpressionParser expr = new MFWV5ExpressionParser(exprParent, sReportNamespaceID, exprRefs, manager);
		String fixedExpression = expr.parseImpl(v5Expression);
		return fixedExpression;
	}
	private MFWV5ExpressionParser(MFWNodeObject exprParent, String reportNamespaceID, ArrayList<String> exprRefs, MFWIndexManager manager) 
	{
		m_indexManager = manager;
		m_exprParent = exprParent;
		m_exprRefs = exprRefs;
		m_sReportNamespaceID = reportNamespaceID;
	}
	/**
	 * Maps each original reference value to the qualified ID that resolved in the index manager;
	 * filled only by the updater.
	 */
	private HashMap<String, String> m_mappedIds = new HashMap<String, String>();
	private String parseImpl(String v5Expression) {
		V5ExpressionUniqueNameListingParser parser = new V5ExpressionUniqueNameListingParser();
				
		IV5ExpressionUniqueNameListing listing = parser.parse(v5Expression);

		// Returns a rebuilt unique name only when a qualifying prefix was added, and returns null
		// for names with any other part count or with no query-subject ancestor.
		IV5ExpressionUniqueNameUpdater updater = new IV5ExpressionUniqueNameUpdater() { 
			public IV5UniqueName update(IV5ExpressionUniqueName expressionUniqueName) { 	
				IV5UniqueName pUniqueNameRet = null;
				
				V5UniqueNamePieceNamePartList list = null;
				IV5UniqueNamePiece metadataPiece = expressionUniqueName.metadataPiece();
				List<IV5UniqueNamePart> metadataParts =  metadataPiece.nameParts();
				// A two-part name is treated as lacking only its namespace, so the report
				// namespace ID is prepended.
				if( metadataParts.size() == 2)
				{
					V5UniqueNamePartNameValue nsAddIdPart = new V5UniqueNamePartNameValue(m_sReportNamespaceID); 
					metadataParts.add(0,nsAddIdPart); 
					list = new V5UniqueNamePieceNamePartList(metadataParts);						
				}
				else if( metadataParts.size() == 1)
				{
					// A one-part name takes its prefix from the ID of the nearest ancestor that is
					// a query subject, walking up from the expression's parent.
					MFWNodeObject pParent = m_exprParent;
					while( pParent != null && pParent.getNameRID() != MFWModelRes.getInstance().RID_querySubject)
						pParent = pParent.getParentObject();
					if( pParent != null)
					{	
						String anID = pParent.getPropertyValue(MFWModelRes.getInstance().RID_ID);
						MFWException.ASSERT(anID != null ,"MFWV5ExpressionVisitor::VisitOpObjectID -ID property is required");
						ArrayList<String> entries = new ArrayList<String>();
						MFWCrnIDHelper.parseID(anID, entries);
						// Inserting at index 0 in reverse keeps the parsed order: for entries [A,
						// B] and part X, B is inserted first and then A, giving [A, B, X].
						for( int i = entries.size() - 1; i  >= 0; --i )
						{
					
							V5UniqueNamePartNameValue nsAddIdPart = new V5UniqueNamePartNameValue(entries.get(i).toString());
							metadataParts.add(0, nsAddIdPart);
						}
						list = new V5UniqueNamePieceNamePartList(metadataParts);						
					}
				}
				String mappedId = null;
				if( list !=  null)
				{
					mappedId = list.metadataPiece().referenceValue();
					pUniqueNameRet =  list;
				}
				
				MFWInfoProperty pIDPropInfo = (MFWInfoProperty) MFWModel.getInstance().findInfoByRID(MFWModelRes.getInstance().RID_ID);
				// An empty, absent or unresolved qualified ID falls back to recording the
				// reference exactly as written.
				if( mappedId == null ||
						"".equals(mappedId) ||
						 m_indexManager.lookup(pIDPropInfo, mappedId )  == null)
				{
					if ( m_exprRefs != null)
						m_exprRefs.add(expressionUniqueName.metadataPiece().referenceValue());						
				}
				else
				{
					if ( m_exprRefs != null)
						m_exprRefs.add(mappedId);
					m_mappedIds.put(expressionUniqueName.metadataPiece().referenceValue(), mappedId);
				}
				return pUniqueNameRet;
			} 

			};
			
		// The listing applies the updater to every unique name and then rebuilds the expression
		// text from the results.
		IV5ExpressionUniqueNameListing updatedListing = listing.updateUniqueNames(updater); 

		String updatedExpressionValue = updatedListing.expression(); 
	
		return updatedExpressionValue;
	}
}
