/*
 * Reads log files newest line first and either writes the matching entries to a CSV or text file
 * or returns one page of them. Both entry points run the same pipeline. They pick the target
 * files, gunzip a file into the temp directory when its first two bytes are the gzip magic, and
 * open a reverse line reader on the result. Lines outside the date range are dropped, then the
 * keyword filter is applied when one was built. After each file, the reader and any decompressed
 * copy are passed to logClose.
 */
package com.selnolia.lsc.web.log;

import com.google.common.collect.Lists;
import com.jsoniter.any.Any;
import com.selnolia.lsc.utils.file.ArchiveUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rauschig.jarchivelib.CompressionType;

public class ReadReverseCompressedLogs extends ReadCompressedLogs {

	protected static final Logger logger = LogManager.getLogger(ReadReverseCompressedLogs.class);

	@Override
	public File readLogsAndSaveCsv(RequestParams requestParams) {
		// Without a collect id nothing is searched, and the caller gets null instead of an empty
		// file.
		if (requestParams.getCollectId() == null) {
			return null;
		}

		FindTarget findTarget = buildFindWords(requestParams.getCollectId(), requestParams.getSearchKeyword(), requestParams.getConditionList());
		List<File> files = buildTargetFiles(requestParams.getDeviceId(), requestParams.getCollectId(), requestParams.getStartDate()
				, requestParams.getEndDate(), true);

		if (files == null || files.size() == 0) {
			return null;
		}

		// The isCsvDteYn flag picks the output format once, and the same flag later picks csvWrite
		// or textWrite for every entry.
		if(requestParams.isCsvDteYn()) {
			initialSaveTempFile();
		}
		else {
			initialSaveTempTxtFile();
		}

		for (File curFile : files) {
			if (!getCurFileCheck(curFile)) {
				continue;
			}

			File decompressedFile = null;
			ReversedLinesFileReader is = null;

			try {				
				// A decompression failure is only logged; decompressedFile stays null, so the
				// original file is read as it is.
				try {
					decompressedFile = decompress(curFile);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
				is = getReversedLinesFileReader(decompressedFile, curFile);
				
				if(is == null) {
					// This continue still runs the finally block, so logClose is called even when
					// no reader could be opened.
					continue;
				}

				String line = null;
				while (true) {
					// A read error is treated like end of file, which abandons the rest of this
					// file but keeps the other files.
					try {
						line = is.readLine();
					} catch (Exception e) {
						logger.warn("RF->" + e.getMessage());
						line = null;
					}

					if (line == null) break;

					// The date check runs on the raw line before any JSON parsing, so out-of-range
					// lines cost no parse.
					if (!isWithinSearchRange(requestParams.getStartDate(), requestParams.getEndDate(), line)) continue;

					Any log = getJSONObject(line);
					// With no keyword filter, the parsed entry is written even if parsing returned
					// null; only the filtered branch drops corrupted lines.
					if (findTarget == null) {
						// 조회 조건(검색기간) 에 해당하는 경우 그대로 출력
						if(requestParams.isCsvDteYn()) {
							csvWrite(log);
						}
						else {
							textWrite(log);
						}
					} else {
						// 조회 조건(검색키워드 등) 에 해당하는 로그가 있는 경우 출력
						if (null == log) {
							logger.warn("corrupted log : " + line);
							continue;
						}

						//take readLine after all filtering step
						if(isCatchAll(log, findTarget, requestParams)) {
							if(requestParams.isCsvDteYn()) {
								csvWrite(log);
							}
							else {
								textWrite(log);
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				logClose(is, decompressedFile);
			}
		}
		// Called once after all files, so a single output file collects the matches of every input
		// file in order.
		writeClose();
		return file;
	}

	@Override
	public ReadResponse readLogs(RequestParams requestParams) {
		ReadResponse response = new ReadResponse();
		if (requestParams.getCollectId() == null) {
			return response;
		}

		FindTarget findTarget = buildFindWords(requestParams.getCollectId(), requestParams.getSearchKeyword(), requestParams.getConditionList());
		List<File> files = buildTargetFiles(requestParams.getDeviceId(), requestParams.getCollectId(), requestParams.getStartDate()
				,requestParams.getEndDate(), true);

		if (files == null || files.size() == 0) {
			return response;
		}

		// Raw lines are collected here, and parsing is left to buildResponse.
		List<String> readLines = Lists.newArrayList();
		// Counts matching lines skipped to reach startNum. For example, with startNum 20 and
		// rowNum 10, the first 20 matches are skipped and the next 10 kept.
		int existRowCount = 0;

		for (File curFile : files) {

			if (!getCurFileCheck(curFile)) {
				continue;
			}

			File decompressedFile = null;
			ReversedLinesFileReader is = null;

			try {				
				try {
					decompressedFile = decompress(curFile);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
				is = getReversedLinesFileReader(decompressedFile, curFile);

				if(is == null) {
					continue;
				}

				String line = null;
				while (true) {
					try {
						line = is.readLine();
					} catch (Exception e) {
						logger.warn("RF->" + e.getMessage());
						line = null;
					}

					if (line == null) break;

					if (!isWithinSearchRange(requestParams.getStartDate(), requestParams.getEndDate(), line)) continue;


					// The unfiltered branch never parses, so every in-range line counts toward
					// paging, even malformed ones.
					if (findTarget == null) {
						// 조회 조건(검색기간) 에 해당하는 경우 그대로 출력
						if (existRowCount < requestParams.getStartNum()) {
							existRowCount++;
							continue;
						} else {
							readLines.add(line);
						}
					} else {
						// 조회 조건(검색키워드 등) 에 해당하는 로그가 있는 경우 출력
						Any log = getJSONObject(line);
						// Unparseable lines are skipped without counting, so they shift no page
						// boundary.
						if (log == null) {
							logger.warn("corrupted log : " + line);
							continue;
						} else {

							// check message text or device id
							if (isCatchAll(log, findTarget, requestParams)) {
								if (existRowCount < requestParams.getStartNum()) {
									existRowCount++;
								} else {
									readLines.add(line);
								}
							}

						}
					}

					// Stops this file once the page is full; the matching check below then stops
					// the outer loop over files.
					if (readLines.size() >= requestParams.getRowNum()) break;

				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				logClose(is, decompressedFile);
			}

			if (readLines.size() >= requestParams.getRowNum()) break;
		}

		// Passes the skip count along so the response can reflect how many matches lay before this
		// page.
		return buildResponse(existRowCount, requestParams.getRowNum(), readLines);
	}

	/**
	 * Reads the decompressed copy when there is one, and the original file otherwise.
	 */
	private ReversedLinesFileReader getReversedLinesFileReader(File decompressedFile, File curFile) {

		File targetFile = null;

		if(null != decompressedFile) {
			targetFile = decompressedFile;
		}
		else {
			targetFile = curFile;
		}

		return getReverseFileReader(targetFile);

	}

	/**
	 * Returns null for a file that is not gzip, and callers take null to mean read the file
	 * directly.
	 */
	private static File decompress(File archive) throws IOException{
		if (!isGZipped(archive)) {			
			return null;
		}

		File tempDir = FileUtils.getTempDirectory();

		File decompressed = ArchiveUtil.decompressFile(archive, tempDir, CompressionType.GZIP);

		return decompressed;
	}

	private static boolean isGZipped(File f) {
		int magic = 0;		
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			// Builds a little-endian 16-bit value from the first two bytes. The gzip header 0x1f
			// 0x8b gives 0x1f | 0x8b00 = 0x8b1f, which equals GZIP_MAGIC.
			magic = raf.read() & 0xff | ((raf.read() << 8) & 0xff00);
			raf.close();
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
		if (magic == GZIPInputStream.GZIP_MAGIC) {
			return true;
		} else {
			return false;
		}		
	}

	private static ReversedLinesFileReader getReverseFileReader(File curFile) {

		ReversedLinesFileReader reader = null;
		try {
			// Uses a block size of 8192*1000 = 8,192,000 bytes. A failure is logged and null is
			// returned, and callers then skip the file.
			reader = new ReversedLinesFileReader(curFile, 8192*1000, "UTF-8");
		} catch (Exception e) {
			logger.error(e);
		}
		return reader;
	}

}
