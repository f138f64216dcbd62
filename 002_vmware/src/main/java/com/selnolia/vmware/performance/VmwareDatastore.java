/*
 * Wraps a DatastoreSummary built once at construction, which sums datastore capacity and free
 * space right away. The getters then read those stored totals; on any exception they log it and
 * return null instead.
 */
package com.selnolia.vmware.performance;

import com.selnolia.vmware.performance.utils.DatastoreSummary;

import org.apache.log4j.Logger;

public class VmwareDatastore {
  
  private final Logger logger = Logger.getLogger(VmwareDatastore.class);
  
  private DatastoreSummary datastoreSummary = null;
  
  public VmwareDatastore(String serverName, String dataStorageName, String userName, String password) throws Exception {
    init(serverName, dataStorageName, userName, password);
  }
  
  /**
   * Creates the summary only if none exists yet; its constructor queries the server, so its
   * exceptions propagate out of this constructor.
   */
  private synchronized void init(String serverName, String dataStorageName, String userName,
      String password) throws Exception {
    if (datastoreSummary == null) {
      datastoreSummary = new DatastoreSummary(serverName, dataStorageName, userName, password);
    }
  }

  public Long getDatastoreCapacity() throws Exception {
    try {
      return datastoreSummary.getDatastoreCapacity();
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      return null;
    }
  }

  public Double getDatastoreUsage() throws Exception {
    try {
      return datastoreSummary.getDatastoreUsage();
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      return null;
    }
  }
  
}
