/*
 * Immutable holder pairing a command's exit value with its captured output; both fields are set
 * once in the constructor and are only read after that.
 */
package com.selnolia.lsc.utils.system;

/**
 * Result of {@link ExecuteUtil#executeCommand(String)}: the exit value and the standard output.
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
