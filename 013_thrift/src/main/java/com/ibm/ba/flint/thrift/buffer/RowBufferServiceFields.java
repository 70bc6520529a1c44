/*
 * Builds sixteen lookup tables, one for each args or result struct of RowBufferService. Each table
 * is an int array indexed by a _Fields constant's ordinal and holds a case number counted from 1
 * in the order the constants are listed. All tables are filled once, in static initialization,
 * when the class is first used, so readers always get finished tables and no call order is needed.
 * Any slot that is never assigned stays 0, a value no listed constant gets. Each store is guarded,
 * so a constant missing from its enum at run time leaves its slot at 0 instead of failing class
 * initialization.
 */
package com.ibm.ba.flint.thrift.buffer;

// Maps each RowBufferService struct's _Fields ordinals to switch case numbers.
class RowBufferServiceFields {
	
	/**
	 * These blank finals must each be assigned exactly once in the static block below. Until then
	 * they are null, so no table may be read before class initialization completes.
	 */
	static final int[] TOUCH_ROW_BUFFER_ARGS_FIELDS;
	static final int[] TOUCH_ROW_BUFFER_RESULT_FIELDS;
	static final int[] GET_ROW_BUFFER_ARGS_FIELDS;
	static final int[] GET_ROW_BUFFER_RESULT_FIELDS;
	static final int[] GET_ROW_BUFFERS_ARGS_FIELDS;
	static final int[] GET_ROW_BUFFERS_RESULT_FIELDS;
	static final int[] CREATE_ROW_BUFFER_ARGS_FIELDS;
	static final int[] CREATE_ROW_BUFFER_RESULT_FIELDS;
	static final int[] REMOVE_ROW_BUFFER_ARGS_FIELDS;
	static final int[] REMOVE_ROW_BUFFER_RESULT_FIELDS;
	static final int[] PUT_ROW_BUFFER_LIST_ARGS_FIELDS;
	static final int[] PUT_ROW_BUFFER_LIST_RESULT_FIELDS;
	static final int[] PUT_ROW_BUFFER_AVRO_ARGS_FIELDS;
	static final int[] PUT_ROW_BUFFER_AVRO_RESULT_FIELDS;
	static final int[] SAVE_ROW_BUFFER_ARGS_FIELDS;
	/**
	 * Unlike the others, this table is allocated at its declaration. Static initializers run in
	 * textual order, so it already exists when the static block first writes to it.
	 */
	static final int[] SAVE_ROW_BUFFER_RESULT_FIELDS = new int[RowBufferService.saveRowBuffer_result._Fields.values().length];

	static {
		// The try and catch pattern repeats for every store. If the enum lacks the named constant
		// at run time, NoSuchFieldError is swallowed, the slot stays 0, and the remaining tables
		// still get built.
		try {
			// Example: if NO_SUCH_BUFFER has ordinal k, slot k becomes 1. A lookup of that
			// constant yields 1, while any unlisted constant yields 0.
			SAVE_ROW_BUFFER_RESULT_FIELDS[RowBufferService.saveRowBuffer_result._Fields.NO_SUCH_BUFFER.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			SAVE_ROW_BUFFER_RESULT_FIELDS[RowBufferService.saveRowBuffer_result._Fields.ANALYSIS.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			SAVE_ROW_BUFFER_RESULT_FIELDS[RowBufferService.saveRowBuffer_result._Fields.CANCELLATION.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			SAVE_ROW_BUFFER_RESULT_FIELDS[RowBufferService.saveRowBuffer_result._Fields.GENERAL.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		// Sizing each array by values().length makes every ordinal of that enum a valid index, so
		// lookups never go out of bounds.
		SAVE_ROW_BUFFER_ARGS_FIELDS = new int[RowBufferService.saveRowBuffer_args._Fields.values().length];
		try {
			SAVE_ROW_BUFFER_ARGS_FIELDS[RowBufferService.saveRowBuffer_args._Fields.BUFFER_ID.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			SAVE_ROW_BUFFER_ARGS_FIELDS[RowBufferService.saveRowBuffer_args._Fields.SINK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			SAVE_ROW_BUFFER_ARGS_FIELDS[RowBufferService.saveRowBuffer_args._Fields.SAVE_OPTS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// Numbers restart at 1 for each table. Value 1 means NO_SUCH_BUFFER here, but SUCCESS in
		// tables such as CREATE_ROW_BUFFER_RESULT_FIELDS, so a number only has meaning together
		// with its table.
		PUT_ROW_BUFFER_AVRO_RESULT_FIELDS = new int[RowBufferService.putRowBufferAvro_result._Fields.values().length];
		try {
			PUT_ROW_BUFFER_AVRO_RESULT_FIELDS[RowBufferService.putRowBufferAvro_result._Fields.NO_SUCH_BUFFER.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PUT_ROW_BUFFER_AVRO_RESULT_FIELDS[RowBufferService.putRowBufferAvro_result._Fields.CANCELLATION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PUT_ROW_BUFFER_AVRO_RESULT_FIELDS[RowBufferService.putRowBufferAvro_result._Fields.GENERAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// BUFFER_ID, BATCH_INDEX and AVRO_DATA receive 1, 2 and 3 in that order.
		PUT_ROW_BUFFER_AVRO_ARGS_FIELDS = new int[RowBufferService.putRowBufferAvro_args._Fields.values().length];
		try {
			PUT_ROW_BUFFER_AVRO_ARGS_FIELDS[RowBufferService.putRowBufferAvro_args._Fields.BUFFER_ID.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PUT_ROW_BUFFER_AVRO_ARGS_FIELDS[RowBufferService.putRowBufferAvro_args._Fields.BATCH_INDEX.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PUT_ROW_BUFFER_AVRO_ARGS_FIELDS[RowBufferService.putRowBufferAvro_args._Fields.AVRO_DATA.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// The list-based put result uses the same three numbers as the Avro put result above:
		// NO_SUCH_BUFFER 1, CANCELLATION 2, GENERAL 3.
		PUT_ROW_BUFFER_LIST_RESULT_FIELDS = new int[RowBufferService.putRowBufferList_result._Fields.values().length];
		try {
			PUT_ROW_BUFFER_LIST_RESULT_FIELDS[RowBufferService.putRowBufferList_result._Fields.NO_SUCH_BUFFER.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PUT_ROW_BUFFER_LIST_RESULT_FIELDS[RowBufferService.putRowBufferList_result._Fields.CANCELLATION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PUT_ROW_BUFFER_LIST_RESULT_FIELDS[RowBufferService.putRowBufferList_result._Fields.GENERAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// The third slot is ROWS where the Avro args table has AVRO_DATA. The first two entries
		// match.
		PUT_ROW_BUFFER_LIST_ARGS_FIELDS = new int[RowBufferService.putRowBufferList_args._Fields.values().length];
		try {
			PUT_ROW_BUFFER_LIST_ARGS_FIELDS[RowBufferService.putRowBufferList_args._Fields.BUFFER_ID.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			PUT_ROW_BUFFER_LIST_ARGS_FIELDS[RowBufferService.putRowBufferList_args._Fields.BATCH_INDEX.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			PUT_ROW_BUFFER_LIST_ARGS_FIELDS[RowBufferService.putRowBufferList_args._Fields.ROWS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// Numbered like the put result tables: NO_SUCH_BUFFER 1, CANCELLATION 2, GENERAL 3.
		REMOVE_ROW_BUFFER_RESULT_FIELDS = new int[RowBufferService.removeRowBuffer_result._Fields.values().length];
		try {
			REMOVE_ROW_BUFFER_RESULT_FIELDS[RowBufferService.removeRowBuffer_result._Fields.NO_SUCH_BUFFER.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			REMOVE_ROW_BUFFER_RESULT_FIELDS[RowBufferService.removeRowBuffer_result._Fields.CANCELLATION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			REMOVE_ROW_BUFFER_RESULT_FIELDS[RowBufferService.removeRowBuffer_result._Fields.GENERAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// This table has a single mapped constant, so every other ordinal, if the enum has any,
		// reads 0.
		REMOVE_ROW_BUFFER_ARGS_FIELDS = new int[RowBufferService.removeRowBuffer_args._Fields.values().length];
		try {
			REMOVE_ROW_BUFFER_ARGS_FIELDS[RowBufferService.removeRowBuffer_args._Fields.BUFFER_ID.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		// SUCCESS takes 1 here, which moves CANCELLATION and GENERAL to 2 and 3.
		CREATE_ROW_BUFFER_RESULT_FIELDS = new int[RowBufferService.createRowBuffer_result._Fields.values().length];
		try {
			CREATE_ROW_BUFFER_RESULT_FIELDS[RowBufferService.createRowBuffer_result._Fields.SUCCESS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			CREATE_ROW_BUFFER_RESULT_FIELDS[RowBufferService.createRowBuffer_result._Fields.CANCELLATION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			CREATE_ROW_BUFFER_RESULT_FIELDS[RowBufferService.createRowBuffer_result._Fields.GENERAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// Only SPEC is mapped, with the value 1.
		CREATE_ROW_BUFFER_ARGS_FIELDS = new int[RowBufferService.createRowBuffer_args._Fields.values().length];
		try {
			CREATE_ROW_BUFFER_ARGS_FIELDS[RowBufferService.createRowBuffer_args._Fields.SPEC.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		GET_ROW_BUFFERS_RESULT_FIELDS = new int[RowBufferService.getRowBuffers_result._Fields.values().length];
		try {
			GET_ROW_BUFFERS_RESULT_FIELDS[RowBufferService.getRowBuffers_result._Fields.SUCCESS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			GET_ROW_BUFFERS_RESULT_FIELDS[RowBufferService.getRowBuffers_result._Fields.CANCELLATION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			GET_ROW_BUFFERS_RESULT_FIELDS[RowBufferService.getRowBuffers_result._Fields.GENERAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// No constant is assigned in this table, so every slot, if any exist, stays 0. An enum
		// with no values gives a zero-length array.
		GET_ROW_BUFFERS_ARGS_FIELDS = new int[RowBufferService.getRowBuffers_args._Fields.values().length];
		// This result table has four entries, SUCCESS then NO_SUCH_BUFFER, which pushes
		// CANCELLATION to 3 and GENERAL to 4.
		GET_ROW_BUFFER_RESULT_FIELDS = new int[RowBufferService.getRowBuffer_result._Fields.values().length];
		try {
			GET_ROW_BUFFER_RESULT_FIELDS[RowBufferService.getRowBuffer_result._Fields.SUCCESS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			GET_ROW_BUFFER_RESULT_FIELDS[RowBufferService.getRowBuffer_result._Fields.NO_SUCH_BUFFER.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			GET_ROW_BUFFER_RESULT_FIELDS[RowBufferService.getRowBuffer_result._Fields.CANCELLATION.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			GET_ROW_BUFFER_RESULT_FIELDS[RowBufferService.getRowBuffer_result._Fields.GENERAL.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		// Only BUFFER_ID is mapped, with the value 1.
		GET_ROW_BUFFER_ARGS_FIELDS = new int[RowBufferService.getRowBuffer_args._Fields.values().length];
		try {
			GET_ROW_BUFFER_ARGS_FIELDS[RowBufferService.getRowBuffer_args._Fields.BUFFER_ID.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		// Numbered like the create and get-all result tables: SUCCESS 1, CANCELLATION 2, GENERAL
		// 3.
		TOUCH_ROW_BUFFER_RESULT_FIELDS = new int[RowBufferService.touchRowBuffer_result._Fields.values().length];
		try {
			TOUCH_ROW_BUFFER_RESULT_FIELDS[RowBufferService.touchRowBuffer_result._Fields.SUCCESS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			TOUCH_ROW_BUFFER_RESULT_FIELDS[RowBufferService.touchRowBuffer_result._Fields.CANCELLATION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			TOUCH_ROW_BUFFER_RESULT_FIELDS[RowBufferService.touchRowBuffer_result._Fields.GENERAL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// This is the last table assigned. After this block, all sixteen final fields hold arrays.
		TOUCH_ROW_BUFFER_ARGS_FIELDS = new int[RowBufferService.touchRowBuffer_args._Fields.values().length];
		try {
			TOUCH_ROW_BUFFER_ARGS_FIELDS[RowBufferService.touchRowBuffer_args._Fields.BUFFER_ID.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
	}
}
