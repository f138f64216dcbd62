/*
 * Timer-task counterpart of BaseJob. Each task gets its own settings service and lists directories
 * and files through BaseJob's static helpers, so both schedulers see identical results.
 */
package com.selnolia.lsc.service.task;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.service.job.common.BaseJob;
import com.selnolia.lsc.utils.ModifiedTimeFile;

import java.io.File;
import java.util.List;
import java.util.TimerTask;

/**
 * Base of the timer tasks that clean up files: settings access and directory listing.
 */
public abstract class AbstractConfigTask extends TimerTask {

	// 환경설정 (DB) 조회
	protected EnvironmentMgmtService configService = new EnvironmentMgmtService();

	/**
	 * 하위 디렉토리 목록 (없으면 빈 목록)
	 */
	protected List<File> listDirectories(String dirPath) {
		return BaseJob.listChildDirs(dirPath);
	}

	/**
	 * 하위 디렉토리 목록 (없으면 빈 목록)
	 */
	protected List<File> listDirectories(File dir) {
		return BaseJob.listChildDirs(dir);
	}

	/**
	 * Files whose path starts with the given prefix, e.g. "<dir>/lsc." lists "lsc.*" in <dir>.
	 */
	protected List<ModifiedTimeFile> listFiles(String pathPrefix) {
		// The prefix rules are those of BaseJob.listFiles, including the empty result for a
		// missing directory or a bare name.
		return BaseJob.listFiles(pathPrefix);
	}
}
