/*
 * Computes datastore totals for one server. The constructor passes credentials to the base class,
 * fetches name, capacity and free space for every Datastore under the root folder, and stores the
 * summed capacity and free space in a map. The two getters only read that map, so their results
 * reflect the moment of construction.
 */
package com.selnolia.vmware.performance.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DatastoreSummary extends QueryPerfBase {
  
  private final Logger logger = Logger.getLogger(DatastoreSummary.class);
  
  /**
   * Attribute Names @see {@link #setDatastoreAttributesList()}
   */
  private List<String> datastoreAttributesArr = Lists.newArrayList();
  /**
   * Holds the two totals as Long under "totalCapacity" and "totalFreeSpace", filled once by
   * queryDatastoreDetails.
   */
  private Map<String, Object> datastoreDetails = Maps.newHashMap();
  private String dataStorageName = null;

  public DatastoreSummary(String serverName, String dataStorageName, String userName,
      String password) throws KeyManagementException, NoSuchAlgorithmException, RuntimeFaultFaultMsg, InvalidLocaleFaultMsg, InvalidLoginFaultMsg, InvalidPropertyFaultMsg {
    // queryDatastoreDetails never reads the host name; it searches from the root folder.
    super(serverName, "", userName, password);
    
    this.dataStorageName = dataStorageName;
    
    // Must run after dataStorageName is set, because the filter reads it.
    queryDatastoreDetails();
  }

  /**
   * 
   * Set the list of attribute names that have to be queried for
   * the Datastore classes on the server.
   * 
   */
  private void setDatastoreAttributesList() {
    // Appends rather than resets, so running this more than once per instance would repeat the
    // requested names.
    datastoreAttributesArr.add("summary.name");
    datastoreAttributesArr.add("summary.capacity");
    datastoreAttributesArr.add("summary.freeSpace");
  }

  /**
   * Sums the capacity and free space of the datastores obtained from the server, restricted to
   * the datastore named dataStorageName unless it is null or empty.
   * 
   * @throws InvalidPropertyFaultMsg
   * @throws RuntimeFaultFaultMsg
   */
  private void queryDatastoreDetails() throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
    setDatastoreAttributesList();
    Map<ManagedObjectReference, Map<String, Object>> hosts = getMOREFs.inContainerByType(serviceContent.getRootFolder(), "Datastore", datastoreAttributesArr.toArray(new String[0]));

    long totalCapacity = 0;
    long totalFreeSpace = 0;
    
    ManagedObjectReference host;
    Map<String, Object> hostprops;
    for (Iterator<ManagedObjectReference> hostit = hosts.keySet().iterator(); hostit.hasNext();) {
      host = hostit.next();
      hostprops = hosts.get(host);

      for (Iterator<String> propit = hostprops.keySet().iterator(); propit.hasNext();) {
        String prop = propit.next();
        logger.debug(prop + " : " + hostprops.get(prop));
      }
      logger.debug("\n\n***************************************************************");

      String currentDataStorageName = String.valueOf(hostprops.get("summary.name"));

      // A null or empty filter sums every datastore. Otherwise only names equal ignoring case are
      // added, so same-named datastores are all summed and no match leaves both totals at zero.
      if (dataStorageName == null || dataStorageName.isEmpty() || dataStorageName.equalsIgnoreCase(currentDataStorageName)) {
        // Values pass through text to Long; a missing property becomes "null", and Long.valueOf
        // then throws NumberFormatException out of the constructor.
        totalCapacity += Long.valueOf(String.valueOf(hostprops.get("summary.capacity")));
        totalFreeSpace += Long.valueOf(String.valueOf(hostprops.get("summary.freeSpace")));
      }
    }
    
    datastoreDetails.put("totalCapacity", totalCapacity);
    datastoreDetails.put("totalFreeSpace", totalFreeSpace);
  }

  /**
   * Total capacity, bytes divided by 1024^3.
   * 
   * @return
   */
  public long getDatastoreCapacity() {
    // Integer division truncates: 2147483648 bytes gives 2, and anything under 1073741824 gives 0.
    return Long.valueOf(String.valueOf(datastoreDetails.get("totalCapacity"))) / 1024 / 1024 / 1024;
  }

  /**
   * Used space as a percentage of the total capacity, 0.0 on error.
   * 
   * @return
   */
  public Double getDatastoreUsage() {
    
    BigDecimal totalCapacity = new BigDecimal(Long.valueOf(String.valueOf(datastoreDetails.get("totalCapacity"))).longValue());
    BigDecimal totalFreeSpace = new BigDecimal(Long.valueOf(String.valueOf(datastoreDetails.get("totalFreeSpace"))).longValue());
    
    try {
      // Truncates the free share to four decimals, scales it to a percentage and subtracts it from
      // 100. For example, capacity 1000 and free 250 give 0.2500, 25.0000, then 75.0000, returned
      // as 75.0. Zero capacity throws inside the try.
      BigDecimal dataStoreUsage = new BigDecimal(100.0).subtract(totalFreeSpace.divide(totalCapacity, 4, BigDecimal.ROUND_DOWN).multiply(new BigDecimal(100)));
      
      return Double.valueOf(dataStoreUsage.toString());
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      return 0.0;
    }
  }
  
}
