/*
 * Returns the reverse-order log reader when isReverse is set, otherwise the forward
 * ReadCompressedLogs.
 */
package com.selnolia.lsc.web.log;

public class ReadLogFactory {

	public ReadCompressedLogs createReadLogFactory(boolean isReverse) {
		if(isReverse) {
			return new FileBufferReadReverseCompressedLogs();
		}
		else {
			return new ReadCompressedLogs();
		}
	}
}
