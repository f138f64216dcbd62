/*
 * Carries one page of log-read results back to the caller: the rows as lists of strings, how many
 * rows were read, and markers for where the neighbouring pages begin. It is a plain mutable bean,
 * and its setters do no checking.
 */
package com.selnolia.lsc.web.log;

import com.google.common.collect.Lists;

import java.util.List;

public class ReadResponse {

	/**
	 * Pages count from 1, so a fresh response reports the first page.
	 */
	private int currentPage = 1;
	private int readRowCount = 0;									//read count
	/**
	 * Starts as an empty list rather than null, so a response returned early, before any read, can
	 * still be iterated.
	 */
	private List<List<String>> readList = Lists.newArrayList(); 	//read line
	private int nextLineNumber = 0;									//next line
	private int prevLineNumber = 0;									//prev line
	private String prevProcessedFileName = "";						//prev processed file name
	private String nextProcessedFileName = "";						//next processed file name

	public List<List<String>> getReadList(){
		return readList;
	}
	public void setReadList(List<List<String>> readList){
		// Keeps the given list itself, so passing null replaces the empty default with null.
		this.readList = readList;
	}	
	public int getCurrentPage()
	{
		return currentPage;
	}
	public void setCurrentPage(int currentPage)
	{
		this.currentPage = currentPage;
	}
	public int getReadRowCount()
	{
		return readRowCount;
	}
	public void setReadRowCount(int readRowCount)
	{
		this.readRowCount = readRowCount;
	}
	public int getNextLineNumber() {
		return nextLineNumber;
	}
	public void setNextLineNumber(int nextLineNumber) {
		this.nextLineNumber = nextLineNumber;
	}
	public int getPrevLineNumber() {
		return prevLineNumber;
	}
	public void setPrevLineNumber(int prevLineNumber) {
		this.prevLineNumber = prevLineNumber;
	}
	public String getPrevProcessedFileName() {
		return prevProcessedFileName;
	}
	public void setPrevProcessedFileName(String prevProcessedFileName) {
		this.prevProcessedFileName = prevProcessedFileName;
	}
	public String getNextProcessedFileName() {
		return nextProcessedFileName;
	}
	public void setNextProcessedFileName(String nextProcessedFileName) {
		this.nextProcessedFileName = nextProcessedFileName;
	}

}
