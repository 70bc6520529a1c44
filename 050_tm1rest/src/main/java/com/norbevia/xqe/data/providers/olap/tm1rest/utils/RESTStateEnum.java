/*
 * Stores a request's state name and status code as fields on a JSON object, so a state written by
 * setState is read back by getState through the enum constant's name.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;

public enum RESTStateEnum {
	UNKNOWN,
	RUNNING,
	COMPLETED,
	CANCELLED,
	FAILED;
	
	private static final String REQUEST_STATE = "request_status";
	private static final String REQUEST_STATUS_CODE = "request_status_code";
	
	public static RESTStateEnum getState(IJsonObject jsonObject) {
		if (null == jsonObject) {
			return UNKNOWN;
		}
		String stateValue = jsonObject.getStringValue(REQUEST_STATE);
		if (null == stateValue) {
			return UNKNOWN;
		}
		RESTStateEnum state = UNKNOWN;
		try {
			// valueOf matches the exact constant name, so text such as "completed", or any value
			// not listed, falls back to UNKNOWN instead of throwing.
			state = RESTStateEnum.valueOf(stateValue);
		}
		catch(IllegalArgumentException intentionallyLeftBlank) {
			state = UNKNOWN;
		}
		return state;
	}
	
	public static void setState(RESTStateEnum state, IJsonObject jsonObject) throws IllegalArgumentException {
		if (null == jsonObject) {
			throw new IllegalArgumentException();
		}
		jsonObject.put(REQUEST_STATE, state.name());
	}
	
	/**
	 * -1 stands for both a null object and a missing code.
	 */
	public static long getStatusCode(IJsonObject jsonObject) {
		if (null == jsonObject) {
			return -1;
		}
		Long lcode = jsonObject.getLongValue(REQUEST_STATUS_CODE);
		if (null == lcode) {
			return -1;
		}
		return lcode.longValue();
	}
	
	public static void setStatusCode(long statusCode, IJsonObject jsonObject) {
		jsonObject.put(REQUEST_STATUS_CODE, statusCode);
	}

}
