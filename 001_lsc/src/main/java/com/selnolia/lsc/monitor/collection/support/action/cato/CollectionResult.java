/*
 * Pairs the merged output file with the per-feed states gathered in one run. The map is copied and
 * wrapped unmodifiable, so later changes to the caller's map don't show through.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CollectionResult {

	private final Path outputFile;

	private final Map<String, String> pendingStates;

	public CollectionResult(Path outputFile, Map<String, String> pendingStates) {
		this.outputFile = outputFile;
		this.pendingStates = Collections.unmodifiableMap(new HashMap<>(pendingStates));
	}

	public Path getOutputFile() {
		return outputFile;
	}

	public Map<String, String> getPendingStates() {
		return pendingStates;
	}
}
