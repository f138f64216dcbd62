/*
 * Mutable holder for sync progress; callers read and write both public fields directly.
 */
package com.selnolia.lsc.sync;

/**
 * Holder for the last sync sequence and date; it defaults to 0 and null.
 */
public class SyncInfo {
	public int syncSeq = 0;
	public String lastSyncDate = null;
}
