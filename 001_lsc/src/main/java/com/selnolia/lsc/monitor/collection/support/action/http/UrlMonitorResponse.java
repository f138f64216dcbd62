/*
 * A mutable result holder that is filled by one URL check and read when the check is judged. It
 * has no logic, and every field keeps its Java default until it is set.
 */
package com.selnolia.lsc.monitor.collection.support.action.http;

/**
 * Result of one URL check (UR01MontoringActionSupport): status line and header size, content,
 * the value judged (code, elapsed time, EQUAL/DIFF) and the error of a failed fetch.
 */
public class UrlMonitorResponse {
  /**
   * code is 0 until setCode is called.
   */
  private int code;
  private String header;
  /**
   * headerSize and contentLength are longs and start at 0.
   */
  private long headerSize;
  private String content;
  private long contentLength;
  private String resultValue;
  /**
   * success starts false, so a fresh instance reads as a failed fetch until setSuccess(true) is
   * called.
   */
  private boolean success;
  /**
   * errorMessage stays null unless a failure sets it.
   */
  private String errorMessage;
  /**
   * currentRetry starts at 0, below the 1-based attempt numbers the getter describes, so 0 means
   * that no attempt was recorded.
   */
  private int currentRetry;

  /** HTTP status code. */
  public void setCode(int code) {
    this.code = code;
  }

  /** Status line of the response. */
  public String getHeader() {
    return header;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  /** Total length of the header values. */
  public long getHeaderSize() {
    return headerSize;
  }

  public void setHeaderSize(long headerSize) {
    this.headerSize = headerSize;
  }

  /** Content as text. */
  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  /** Length of the content in characters. */
  public long getContentLength() {
    return contentLength;
  }

  public void setContentLength(long contentLength) {
    this.contentLength = contentLength;
  }

  /** Value compared with the threshold. */
  public String getResultValue() {
    return resultValue;
  }

  public void setResultValue(String resultValue) {
    this.resultValue = resultValue;
  }

  /** false when the page could not be fetched. */
  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /** Attempt (1-based) that gave this result. */
  public int getCurrentRetry() {
    return currentRetry;
  }

  public void setCurrentRetry(int currentRetry) {
    this.currentRetry = currentRetry;
  }
}
