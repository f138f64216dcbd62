/*
 * Callbacks that receive parsed events, unparsed lines and per-file read failures.
 */
package com.selnolia.lsc.scoop;

import java.io.File;

import com.selnolia.lsc.scoop.event.Event;

public interface ScoopListener {
	void onEvent(Event evt);

	void onLine(String msg);

	void onError(File targetFile, Exception e);
}
