/*
 * Groups five independent all-or-selected choices, one each for tables, views, synonyms,
 * procedures and functions. SchemaSelection and SystemObjectSelections both extend it, so each
 * holds the same five choices.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected;

import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;

public interface ObjectSelectionsContainer {
	
	// --------------------------------------------------------------------------------------
	// Children
	// --------------------------------------------------------------------------------------
	public SelectionChoice<TableSelection, AllTablesSelection> tableSelections();
	/**
	 * Views pair with ViewSelection entries, which, like TableSelection entries, nest their own
	 * choice of columns.
	 */
	public SelectionChoice<ViewSelection, AllViewsSelection> viewSelections();
	public SelectionChoice<SynonymSelection, AllSynonymsSelection> synonymSelections();
	/**
	 * Procedure and function entries are leaves: their types declare no nested choices.
	 */
	public SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections();
	public SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections();
	
}
