/*
 * Fixes a statement as a callable run in execute mode with bracket marks, and turns the type, mode
 * and delimiter setters into no-ops so configuration cannot change them.
 */
package org.evsavex.framework.statement;

public class CallStatement extends UpdateStatement {

	public CallStatement() {
		this.type="callable";
		this.mode="execute";
		this.def_pd1 = "[";
		this.def_pd2 = "]";
	}

	public String getType(){
		return "callable";
	}

	public void setDelimiter(String delimiter){

	}
	public void setMode(String mode){

	}

	public void setType(String type){

	}
}
