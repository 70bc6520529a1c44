/*
 * Splits each input row into key columns, kept in one partition storage per key, and detail
 * columns, kept together as one row in a plain storage. initialize must run first. It binds each
 * storage's buffer to a column of the intermediate row, so retrieve refills that row in place.
 * store uses the break point column to decide which key columns repeat their previous value and
 * which store a new one.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;

public class IntermediateRowStorage {

	private IPlainColumnStorage detailStorage = null;
	private IPartitionColumnStorage[] partitionStorage = null;
	private RowValue detailInputTransposed = null;
	private int keySetLength;
	private int[] inputToIntermediateMap;

	public void initialize(IColumnStorageFactory factory,
			IRow intermediateRow, int theKeySetLength,
			int[] theInputToIntermediateMap) {

		keySetLength = theKeySetLength;
		inputToIntermediateMap = theInputToIntermediateMap;

		// create the partition columns storages
		partitionStorage = new IPartitionColumnStorage[keySetLength];
		for (int i = 0; i < keySetLength; i++) {

			partitionStorage[i] = factory.createPartitionColumnStorage();
			partitionStorage[i].setBuffer(intermediateRow.getColumn(i));
		}

		// create detail storage
		int detailColLength = inputToIntermediateMap.length - keySetLength;
		// The map lists the key input columns first and the detail columns after them, so its
		// length minus the key count is the detail column count. The detail buffer is a row built
		// over the intermediate row's trailing columns.
		IValue[] temp = new IValue[detailColLength];
		for (int i = 0; i < detailColLength; i++) {

			temp[i] = intermediateRow.getColumn(keySetLength + i);
		}
		detailStorage = factory.createPlainColumnStorage();
		detailStorage.setBuffer(DataValueFactory.createRowValue(temp));
		detailInputTransposed = DataValueFactory.createRowValue(new IValue[detailColLength]);
	}
	

	public void store(IRow inputRow, int breakPointColumnNo) {

		// A break point equal to the key count means no key column changed, so every key column
		// repeats its last value. Otherwise the columns before the break repeat and those from the
		// break on store the mapped input value. For example, with 3 keys and break 1, key 0
		// repeats while keys 1 and 2 take new values.
		if (breakPointColumnNo == keySetLength) {

			for (int i = 0; i < breakPointColumnNo; i++) {

				partitionStorage[i].store();
			}
		} else {

			for (int i = 0; i < breakPointColumnNo; i++) {

				partitionStorage[i].store();
			}
			for (int i = breakPointColumnNo; i < keySetLength; i++) {

				IValue value = inputRow.getColumn(inputToIntermediateMap[i]);
				partitionStorage[i].store(value);
			}
		}
		// The detail values are gathered into the one reused detailInputTransposed row, which is
		// then handed to a single store call.
		int detailColLength = inputToIntermediateMap.length - keySetLength;
		for (int i = 0; i < detailColLength; i++) {

			IValue value = inputRow.getColumn(inputToIntermediateMap[keySetLength + i]);
			detailInputTransposed.setColumn(i, value);
		}
		detailStorage.store(detailInputTransposed);
	}

	/**
	 * Advances each key storage and the detail storage by one record, writing into the
	 * intermediate row columns bound as their buffers.
	 */
	public void retrieve() {
		
		for(int i=0;i<keySetLength;i++) {
			
			partitionStorage[i].retrieve();
		}
		detailStorage.retrieve();;
	}

	/**
	 * Only the detail storage is consulted; it holds one entry per stored row.
	 */
	public boolean hasRow() {

		return !detailStorage.isEmpty();
	}
}
