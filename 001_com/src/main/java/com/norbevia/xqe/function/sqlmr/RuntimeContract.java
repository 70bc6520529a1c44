/*
 * Carries the input and output column descriptions for a row function, plus a completion flag. The
 * flag starts false, becomes true when complete() is called, and nothing here sets it back.
 */
package com.norbevia.xqe.function.sqlmr;

public class RuntimeContract {
	
	private boolean isComplete;
	private InputInfo inputInfo;
	private OutputInfo outputInfo;
	
	
	public InputInfo getInputInfo() {
        return inputInfo;
    }

    public void setInputInfo(InputInfo theInputInfo) {
        this.inputInfo = theInputInfo;
    }

    public OutputInfo getOutputInfo() {
        return outputInfo;
    }

    public void setOutputInfo(OutputInfo theOutputInfo) {
    	this.outputInfo = theOutputInfo;
    }

    
	public RuntimeContract() {
	}
	
	public void complete(){
		this.isComplete = true;
	}
	
	public boolean isComplete(){
		return this.isComplete;
	}

}
