package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Planning transformation that ends a validate or validateAll request by throwing; it never
 * changes the query tree.
 */
public class ValidateProcessingHasCompleted extends Transformation{

	public ValidateProcessingHasCompleted(){
		mName = "ValidateProcessingHasCompleted.";
		mPassNumbers = new int[] { 109 };
		mTypes = new int[] { V5NodeTypeEnum.QUERYSET };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env) {
		
		//In Validate All mode reaching this point always stops processing with a general error
		if ("validateAll".equals(env.getRequestEnvironment().getOperationName())){
			throw new XQERuntimeException(XQEMessageKeys.PLN_ValidateAllStopped);
		}
		else{
		//Validate mode: throw the general validation error instead of mapping individual errors
		throw new XQERuntimeException(XQEMessageKeys.PLN_ValidateFoundIssues);
		}
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
		// validateAll always reaches apply and stops there; validate stops only when an error
		// message was recorded; any other operation returns false so processing continues.
		if ("validateAll".equals(env.getRequestEnvironment().getOperationName()))	{
			return true; //validateAll operation always stops here
		}else if ("validate".equals(env.getRequestEnvironment().getOperationName())){
			// Only the request's top folder is passed in; nested folders are searched by the
			// recursive check.
			ResponseMessageFolder rmf=env.getRequestEnvironment().getResponseMessageFolder();
			if (thereAreValidationErrors(env.getRequestEnvironment(),rmf)){
					return true; //error condition for validate operation: found error messages in the folder 
			}
		}
		return false;
		
	}
	
	 /**
	 * Checks the severity of all planning and validation messages found in the response message folder
	 * and, recursively, in its nested folders.
	 * @param reqEnv
	 * @param responseMessageFolder
	 * @return true if any message has a severity of 0 or less
	 */
	private static boolean thereAreValidationErrors(RequestEnvironment reqEnv, ResponseMessageFolder responseMessageFolder) {
		List<ResponseMessage> responseMessages = new ArrayList<ResponseMessage>();
		responseMessages.addAll(responseMessageFolder.getPlanningResponseMessages());
		responseMessages.addAll(responseMessageFolder.getValidationResponseMessages());
		List<ResponseMessageFolder> responseMessageFolders=responseMessageFolder.getResponseMessageFolders();
		Iterator<ResponseMessage> it=responseMessages.iterator();
		while(it.hasNext()){
			ResponseMessage rm=it.next();
			int severity=rm.getSeverity();
			// A severity of zero or below counts as an error, so a single such message anywhere is
			// enough to stop a validate request.
			if (severity<=0){
				return true;
			}
		}
		// Nested folders are searched depth first only after every message in this folder passed,
		// and the first error found ends the search.
		Iterator<ResponseMessageFolder> rmfit=responseMessageFolders.iterator();
		while(rmfit.hasNext()){
			ResponseMessageFolder aResponseMessageFolder=rmfit.next();
			if (thereAreValidationErrors(reqEnv,aResponseMessageFolder)){
				return true; //the error is contained by a response message, found in a nested response message folder
			}
		}
		//the error is not inside any of the messages
		return false;
	}
}
