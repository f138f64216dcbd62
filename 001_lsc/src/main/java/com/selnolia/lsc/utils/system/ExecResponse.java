package com.selnolia.lsc.utils.system;

/**
 * Exit value and standard output of a command run by ExecuteUtil.
 */
public class ExecResponse {

	private final int exitVal;
	private final String outputString;

	public ExecResponse(int exitVal, String outputString) {
		this.exitVal = exitVal;
		this.outputString = outputString;
	}

	public int getExitVal() {
		return exitVal;
	}

	public String getOutputString() {
		return outputString;
	}
}
