package com.selnolia.lsc.monitor.collection.support.action.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the outcome of one monitored HTTP request: the response, the client that produced it, the
 * attempt number and any exception that was caught. Closing it releases both the response and the
 * client, so a single try-with-resources block frees everything.
 */
public class UrlMonitorExecution implements AutoCloseable {
  private static final Logger logger = LogManager.getLogger(UrlMonitorExecution.class);
  private final CloseableHttpResponse response;
  private final CloseableHttpClient httpClient;
  private final int currentRetry;
  private final Exception exception;

  /**
   * The shorter constructors default to attempt 1 and no exception; all constructors are
   * package-private.
   */
  UrlMonitorExecution(CloseableHttpResponse response, CloseableHttpClient httpClient) {
    this(response, httpClient, 1);
  }

  UrlMonitorExecution(CloseableHttpResponse response, CloseableHttpClient httpClient, int currentRetry) {
    this(response, httpClient, currentRetry, null);
  }

  UrlMonitorExecution(CloseableHttpResponse response, CloseableHttpClient httpClient, int currentRetry, Exception exception) {
    this.response = response;
    this.httpClient = httpClient;
    this.currentRetry = currentRetry;
    this.exception = exception;
  }

  /**
   * Get the HTTP response. May be null if not available.
   */
  public CloseableHttpResponse getResponse() {
    return response;
  }

  /**
   * Get the current retry attempt number (1 by default).
   */
  public int getCurrentRetry() {
    return currentRetry;
  }

  /**
   * Throw the stored exception, if any.
   */
  public void throwIfFailed() throws Exception {
    // Lets the caller rethrow a failure that was captured during the attempt instead of checking
    // the field.
    if (exception != null) throw exception;
  }

  @Override
  public void close() throws IOException {
    IOException responseCloseException = null;
    if (response != null) {
      try {
        response.close();
      } catch (IOException e) {
        responseCloseException = e;
      }
    }
    if (httpClient != null) {
      try {
        httpClient.close();
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }
    }
    if (responseCloseException != null) {
      throw responseCloseException;
    }
  }
}
