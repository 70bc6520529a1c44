/*
 * Builds tables that turn each field constant of the DatasetService call argument and result enums
 * into a small number. Each table has one slot per enum constant, indexed by ordinal. All tables
 * are filled once, in the static initializer, when the class is first loaded. Numbers start at 1
 * in each table, in the order the blocks appear, and an unset slot reads 0. Each assignment sits
 * in its own try block, so a constant missing from its enum at runtime only leaves that slot at 0
 * and does not stop initialization.
 */
package com.ibm.ba.flint.thrift.dataset;

/**
 * Package-private and holds only static state, so callers read the arrays directly and never
 * create an instance.
 */
class DatasetServiceSwitchMaps {
	/**
	 * Sized by values().length so that every constant's ordinal is a valid index, whatever order
	 * or count the enum has.
	 */
	static final int[] removeDatasetResultFields = new int[DatasetService.removeDataset_result._Fields.values().length];
	static final int[] removeDatasetArgsFields = new int[DatasetService.removeDataset_args._Fields.values().length];
	static final int[] touchDatasetResultFields = new int[DatasetService.touchDataset_result._Fields.values().length];
	static final int[] touchDatasetArgsFields = new int[DatasetService.touchDataset_args._Fields.values().length];
	static final int[] refreshDatasetResultFields = new int[DatasetService.refreshDataset_result._Fields.values().length];
	static final int[] refreshDatasetArgsFields = new int[DatasetService.refreshDataset_args._Fields.values().length];
	static final int[] prepareDatasetResultFields = new int[DatasetService.prepareDataset_result._Fields.values().length];
	static final int[] prepareDatasetArgsFields = new int[DatasetService.prepareDataset_args._Fields.values().length];
	static final int[] getDatasetStorageResultFields = new int[DatasetService.getDatasetStorage_result._Fields.values().length];
	static final int[] getDatasetStorageArgsFields = new int[DatasetService.getDatasetStorage_args._Fields.values().length];
	static final int[] getDatasetsResultFields = new int[DatasetService.getDatasets_result._Fields.values().length];
	/**
	 * This table gets no assignments below, so every slot stays 0.
	 */
	static final int[] getDatasetsArgsFields = new int[DatasetService.getDatasets_args._Fields.values().length];
	static final int[] getDatasetResultFields = new int[DatasetService.getDataset_result._Fields.values().length];
	static final int[] getDatasetArgsFields = new int[DatasetService.getDataset_args._Fields.values().length];
	static {
		// The numbers depend only on the order of the try blocks for each table, not on ordinals.
		// Reordering blocks renumbers entries, while reordering enum constants does not.
		try {
			// Example: NO_SUCH_DATASET, CANCELLATION and GENERAL read 1, 2 and 3 here, at whatever
			// ordinals they hold. The catch swallows NoSuchFieldError, so a missing constant
			// leaves its slot at 0 and the next block still runs.
			removeDatasetResultFields[DatasetService.removeDataset_result._Fields.NO_SUCH_DATASET.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			removeDatasetResultFields[DatasetService.removeDataset_result._Fields.CANCELLATION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			removeDatasetResultFields[DatasetService.removeDataset_result._Fields.GENERAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			// Argument tables for the single-name calls hold one entry, so NAME reads 1 and any
			// other constant reads 0.
			removeDatasetArgsFields[DatasetService.removeDataset_args._Fields.NAME.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			touchDatasetResultFields[DatasetService.touchDataset_result._Fields.SUCCESS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			touchDatasetResultFields[DatasetService.touchDataset_result._Fields.CANCELLATION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			touchDatasetResultFields[DatasetService.touchDataset_result._Fields.GENERAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			touchDatasetArgsFields[DatasetService.touchDataset_args._Fields.NAME.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			refreshDatasetResultFields[DatasetService.refreshDataset_result._Fields.NO_SUCH_DATASET.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			refreshDatasetResultFields[DatasetService.refreshDataset_result._Fields.CANCELLATION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			refreshDatasetResultFields[DatasetService.refreshDataset_result._Fields.GENERAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			refreshDatasetArgsFields[DatasetService.refreshDataset_args._Fields.NAME.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			// Numbering is per table: with no SUCCESS entry here, CANCELLATION is 1, whereas it is
			// 2 in the removeDataset and touchDataset result tables.
			prepareDatasetResultFields[DatasetService.prepareDataset_result._Fields.CANCELLATION.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			prepareDatasetResultFields[DatasetService.prepareDataset_result._Fields.GENERAL.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			// SPEC reads 1 and CACHE_OPTS reads 2; these two are the only entries in this argument
			// table.
			prepareDatasetArgsFields[DatasetService.prepareDataset_args._Fields.SPEC.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			prepareDatasetArgsFields[DatasetService.prepareDataset_args._Fields.CACHE_OPTS.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			// This result table and the getDataset one have four entries, with SUCCESS at 1 and
			// GENERAL at 4.
			getDatasetStorageResultFields[DatasetService.getDatasetStorage_result._Fields.SUCCESS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			getDatasetStorageResultFields[DatasetService.getDatasetStorage_result._Fields.NO_SUCH_DATASET.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			getDatasetStorageResultFields[DatasetService.getDatasetStorage_result._Fields.CANCELLATION.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			getDatasetStorageResultFields[DatasetService.getDatasetStorage_result._Fields.GENERAL.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			getDatasetStorageArgsFields[DatasetService.getDatasetStorage_args._Fields.NAME.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			// SUCCESS, CANCELLATION and GENERAL read 1, 2 and 3; this table has no NO_SUCH_DATASET
			// entry.
			getDatasetsResultFields[DatasetService.getDatasets_result._Fields.SUCCESS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			getDatasetsResultFields[DatasetService.getDatasets_result._Fields.CANCELLATION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			getDatasetsResultFields[DatasetService.getDatasets_result._Fields.GENERAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			getDatasetResultFields[DatasetService.getDataset_result._Fields.SUCCESS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			getDatasetResultFields[DatasetService.getDataset_result._Fields.NO_SUCH_DATASET.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			getDatasetResultFields[DatasetService.getDataset_result._Fields.CANCELLATION.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			getDatasetResultFields[DatasetService.getDataset_result._Fields.GENERAL.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			// The last block, like every other one, fails only on its own constant, so all earlier
			// tables are already filled by this point.
			getDatasetArgsFields[DatasetService.getDataset_args._Fields.NAME.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
	}
}
