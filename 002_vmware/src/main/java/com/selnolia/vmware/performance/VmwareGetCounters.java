package com.selnolia.vmware.performance;

import com.google.common.collect.Lists;
import com.selnolia.vmware.performance.utils.QueryPerfBase;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VmwareGetCounters extends QueryPerfBase {
  
  /**
   * Class constructor
   * 
   * @param serverName
   *          ServiceInstance server name
   * @param hostName
   *          name of the host.
   * @param userName
   *          Server credentials.
   * @param password
   *          Server credentials.
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   * @throws InvalidPropertyFaultMsg
   * @throws InvalidLoginFaultMsg
   * @throws InvalidLocaleFaultMsg
   * @throws RuntimeFaultFaultMsg
   */
  public VmwareGetCounters(String serverName, String hostName, String userName, String password)
      throws KeyManagementException, NoSuchAlgorithmException, RuntimeFaultFaultMsg, InvalidLocaleFaultMsg, InvalidLoginFaultMsg, InvalidPropertyFaultMsg {
    super(serverName, hostName, userName, password);
  }

  /**
   * Return a sorted list containing the full counter names (eg: mem.usage.NONE).
   * 
   * @return
   */
  public List<String> getFullCounternameList() {
    // Copy of the keys, so sorting or editing the result leaves countersIdMap untouched.
    List<String> countersList = new ArrayList<String>(countersIdMap.keySet());
    Collections.sort(countersList);
    return countersList;
  }

  /**
   * A way to find counters names.
   * 
   * @param filter
   *          case insensitive.
   * @return Sorted list of counters.
   */
  public List<String> getFullCounternameList(String filter) {
    // Substring match ignoring case; filter must not be null.
    List<String> filteredList = Lists.newArrayList();
    List<String> countersList = new ArrayList<String>(countersIdMap.keySet());
    for (String fullCounterName : countersList) {
      if (fullCounterName.toLowerCase().contains(filter.toLowerCase()))
        filteredList.add(fullCounterName);
    }
    Collections.sort(filteredList);
    return filteredList;
  }

  /**
   * returns a sorted list of the counters containing ".NONE", with that suffix removed.<br>
   * eg: "mem.usage.NONE" appears as "mem.usage" in this list.
   * 
   * @return
   */
  public List<String> getCounternameList() {
    List<String> counterNameList = Lists.newArrayList();

    List<String> filteredList = getFullCounternameList(".NONE");

    for (String fullCounterName : filteredList) {
      String counterName = fullCounterName.replaceAll(".NONE", "");
      counterNameList.add(counterName);
    }

    // Sorted again because stripping can reorder: "a-b.NONE" sorts before "a.NONE", but "a" sorts
    // before "a-b".
    Collections.sort(counterNameList);
    return counterNameList;
  }
  
}
