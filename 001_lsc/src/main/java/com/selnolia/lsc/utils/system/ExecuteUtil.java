package com.selnolia.lsc.utils.system;

import java.io.IOException;

import org.apache.ftpserver.util.IoUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecuteUtil {
	private static final Logger logger = LogManager.getLogger(ExecuteUtil.class);

	public static ExecResponse executeCommand(String command) throws IOException,InterruptedException{
		
		logger.info(command);
		
		// Runs through cmd /c, which needs Windows. Stderr joins stdout, which is read fully
		// before waiting.
		String commandParams = "cmd /c " + command;
		
		Process process = new ProcessBuilder(commandParams.split(" ")).redirectErrorStream(true).start();
		
		String output = IoUtils.readFully(process.getInputStream());
		
		int exitVal = process.waitFor();
		
		return new ExecResponse(exitVal, output);
	}
}
