/*
 * Names the operation that a progress report is about. ProgressMessageArgs carries it, and
 * getAction returns it together with a ProgressMessage phase and a ProgressType measure.
 */
package com.ibm.norbevia.tm1;

public enum ProgressAction
{
	LoadingCube,
	LoadingDimension,
	RunningQuery,
	CalculatingView,
	LoadingSubset,
	SavingSubset,
	SortingSubset,
	CalculatingSubsetAll,
	InsertingSubset,
	DuplicatingSubset,
	CalculatingSubsetHierarchy,
	SelectingSubsetElements,
	DeletingSelection,
	KeepingSelection,
	SavingHierarchy,
	LoadingHierarchy,
	FilteringSubset,
	CopyingCube,
	CopyingDimension,
	CopyingRule,
	ProcessExecutingMetadata,
	ProcessExecutingData,
	DeletingSelectionChildren,
	CubeReplication,
	ViewReplication,
	DimensionReplication,
	SubsetReplication,
	ProcessExecutingProlog,
	ProcessExecutingEpilog,
	BuildingOLEDBRowset,
	ReturningOLEDBRowsetRows,
	SearchingLog
}
