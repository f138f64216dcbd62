/*
 * Runs an embedded ActiveMQ broker with an MQTT connector and keeps one MqttSubscriber per stored
 * MQTT collection, keyed by collect id and topic. init builds the single instance once and calls
 * startup, which starts the broker on all interfaces and then subscribes every stored collection.
 * Subscribers connect back to this local broker, so the broker must start before them.
 * addSubscriber, updateSubscriber and deleteSubscriber keep the subscriber map in step with
 * settings changes. shutdown disconnects every subscriber, stops the broker and clears the
 * instance so init can run again.
 */
package com.selnolia.lsc.server.mqtt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.server.mqtt.handler.MqttMessageHandler;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MqttServerManager {
	private static Logger logger = LogManager.getLogger(MqttServerManager.class);
	/**
	 * Port of the broker's MQTT connector; MqttSubscriber connects using its own port field, so
	 * the two values must stay equal.
	 */
	private static int defaultPort=1883;
	
	//instance
	private static MqttServerManager instance = null;
	private CollectMgmtService collectMgmtService = new CollectMgmtService();
	
	private BrokerService brokerService = null;
	
	/**
	 * Keyed by buildListenerId; the map is a plain HashMap with no locking of its own.
	 */
	private Map<String, MqttSubscriber> subscribers = Maps.newHashMap();
	
	private List<MqttMessageHandler> handlers = null;
	
	/**
	 * Broker data lives under the home directory's "etc" folder, with KahaDB in its "mqtt"
	 * subfolder.
	 */
	private String dataDirectory = ApplicationConfigUtil.getHomeDirectory()+"/etc/";
	
	/**
	 * Defaults to 64*1024*1024 = 67,108,864 bytes of broker memory when "mqtt_memory_limit" is not
	 * configured.
	 */
	private long memoryLimit = ApplicationConfigUtil.getLongValue("mqtt_memory_limit", 64*1024*1024);
	
	/**
	 * MQTT Server Manager를 반환한다.
	 * @return
	 */
	public static MqttServerManager getInstance() {
		// Null until init has run, and again after shutdown.
		return instance;
	}
	
	/**
	 * Only the first call builds and starts a manager; while an instance exists, later calls and
	 * the handlers they pass are ignored.
	 */
	public static void init(List<MqttMessageHandler> handlers) {
		if(instance == null) {
			synchronized (MqttServerManager.class) {
				if(instance == null) {
					instance  = new MqttServerManager(handlers);
					instance.startup();
				}
			}
		}
	}
	
	/**
	 * Only stores the handlers; nothing is started until startup runs.
	 */
	public MqttServerManager(List<MqttMessageHandler> handlers) {
		this.handlers = handlers;
	}
	
	private void startup() {
		startListening();
		// The stored MQTT collects are subscribed again, as the settings screen only subscribes
		// collects it adds.
		for (MqttMgmtVO mqtt : collectMgmtService.selectMqttCollectionList(null, false)) {
			addSubscriber(mqtt);
		}
	}
	
	protected void startListening() {
		startBroker("0.0.0.0", defaultPort);
	}
	
	protected void startBroker(String hostAddr, int hostPort) {
		// Creates the broker only once; repeated calls while brokerService is set do nothing.
		if(brokerService == null) {
			try {
				brokerService = new BrokerService();
				brokerService.setUseJmx(true);
				String address =new StringBuilder("mqtt://")
									.append(hostAddr)
									.append(":")
									.append(hostPort)
									.toString();
				
				// Persistent storage without clearing on startup keeps stored messages across
				// restarts.
				brokerService.setPersistent(true);
				brokerService.setDeleteAllMessagesOnStartup(false);
		        brokerService.getSystemUsage().getMemoryUsage().setLimit(memoryLimit);
		        
		        KahaDBPersistenceAdapter persistenceAdapter = new KahaDBPersistenceAdapter();
		        persistenceAdapter.setDirectory(new File(dataDirectory, "mqtt"));
		        brokerService.setPersistenceAdapter(persistenceAdapter);
		        
				brokerService.addConnector(address);
		        brokerService.start();
		        logger.info("Broker Started!!! - " + address);
			} catch (Exception e) {
				// A startup failure is only logged; brokerService remains set, so later calls to
				// this method will not try again.
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	protected void stopAll() {
		 // Keys are copied into a separate list first, because removeSubscriber removes entries
		 // from the map being walked.
		 Iterator<String> iter = subscribers.keySet().iterator();
		 List<String> forDeletions = Lists.newArrayList(); 
		 while (iter.hasNext()) {
			 forDeletions.add((String) iter.next());
		 }
		 
		 for (String listenerMapId: forDeletions) {
			 removeSubscriber(listenerMapId);
		 }
		 
		 if(brokerService !=null) {
			 try {
				brokerService.stop();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				brokerService = null;
			}
		 }
	}
	
	/**
	 *   모든 Mqtt server 객체를 제거하고 서비스를 중단한다.
	 */
	public static void shutdown() {
		// Stops through the current instance, then clears it so a following init builds and starts
		// a fresh manager.
		if(MqttServerManager.getInstance() !=null) {
			getInstance().stopAll();
		}
		instance = null;
	}
	
	/**
	 * Mqtt Client를 추가한다.
	 * @param mqtt
	 */
	public void addSubscriber(MqttMgmtVO mqtt) {
		// The MqttSubscriber constructor starts connecting at once; on URISyntaxException the map
		// is left unchanged.
		try {
			String listenerMapId = buildListenerId(mqtt);
			MqttSubscriber listner = new MqttSubscriber(mqtt, this.handlers);
			subscribers.put(listenerMapId, listner);
		}catch(URISyntaxException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Mqtt Client 설정을 변경한다.
	 * @param mqtt
	 */
	public void updateSubscriber(MqttMgmtVO mqtt) {
		try {
			String listenerMapId = buildListenerId(mqtt);
			// Only the config passed to later handler calls is replaced; the live connection keeps
			// its topic and credentials, and since the key contains the topic, a changed topic
			// finds no entry and is logged as a failure.
			if(subscribers.containsKey(listenerMapId)) {
				MqttSubscriber listener = subscribers.get(listenerMapId);
				listener.setMqttConfig(mqtt);
			}else {
				logger.error("MQTT update fail. - " +mqtt.getCollectId() );
			}
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Mqtt Client를 삭제한다.
	 * @param mqtt
	 */
	public void deleteSubscriber(MqttMgmtVO mqtt) {
		String listenerMapId = buildListenerId(mqtt);
		removeSubscriber(listenerMapId);
	}
	
	/**
	 * Mqtt Client를 삭제한다.
	 * @param listenerMapId
	 */
	public void removeSubscriber(String listenerMapId) {
		if(subscribers.containsKey(listenerMapId)) {
			// The entry is removed before disconnecting, so the subscriber is gone from the map
			// even if disconnect fails.
			MqttSubscriber listner = subscribers.remove(listenerMapId);
			listner.disconnect();
		}
	}
	
	protected String buildListenerId(MqttMgmtVO mqtt) {
		// Collect id "C01" with topic "sensor/temp" gives the key "C01:sensor/temp".
		return mqtt.getCollectId() +":" +mqtt.getMqttTopic();
	}
}
