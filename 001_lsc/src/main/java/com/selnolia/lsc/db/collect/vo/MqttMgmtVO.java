/*
 * Holds MQTT connection and filter settings for a collection entry on top of the base collection
 * fields; most setters ignore null, keeping the earlier value or field default.
 */
package com.selnolia.lsc.db.collect.vo;

public class MqttMgmtVO extends BaseCollectMgmtVO{
  private String userId;
  private String userPassword;
  private String mqttTopic;
  private String appRexp = "";
  /**
   * Starts at 1883, the standard MQTT port, until setPort is called.
   */
  protected int port = 1883;
  
  public String getMqttTopic() {
    return mqttTopic;
  }

  public void setMqttTopic(String topic) {
    if (topic != null) {
      this.mqttTopic = topic;
    } else {
      this.mqttTopic = "";
    }
  }

  public String getUserId() {
    return userId;
  }
  
  public void setUserId(String userId) {
    if (userId != null) {
      this.userId = userId;
    }
  }

  public String getUserPassword() {
    return userPassword;
  }

  public void setUserPassword(String userPassword) {
    if (userPassword != null) {
      this.userPassword = userPassword;
    }
  }
  
  /**
   * Writes the same userPassword field, so input named either password or userPassword fills it.
   */
  public void setPassword(String password) {
    if (password != null) {
      this.userPassword = password;
    }
  }

  public String getAppRexp() {
    return appRexp;
  }

  public void setAppRexp(String appRexp) {
    if (appRexp != null) {
      this.appRexp = appRexp;
    }
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

}
