/*
 * Subscribes one collection's topic on the local broker using the collection's credentials and
 * passes each message's UTF-8 text to the handlers with the current config and a receipt time. The
 * constructor does all setup: it builds the client, attaches the listener, connects asynchronously
 * and, only once the connect succeeds, subscribes at QoS AT_LEAST_ONCE. Connect and subscribe
 * failures are only logged. setMqttConfig changes the config handed to later handler calls, and
 * disconnect schedules the disconnect on the connection's dispatch queue.
 */
package com.selnolia.lsc.server.mqtt;

import com.selnolia.lsc.db.collect.vo.MqttMgmtVO;
import com.selnolia.lsc.server.mqtt.handler.MqttMessageHandler;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.ExtendedListener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class MqttSubscriber {
    private static Logger logger = LogManager.getLogger(MqttSubscriber.class);
    /**
     * Must match the broker connector port set in MqttServerManager.
     */
    private int port = 1883;
    private MQTT client = null;
    private CallbackConnection connection = null;
    private List<MqttMessageHandler> handlers;
    private MqttMgmtVO mqttConfig =null;

    /**
     * Pulish Message Subscriber
     * @param montoring
     * @throws URISyntaxException
     */
    public MqttSubscriber(final MqttMgmtVO montoring, List<MqttMessageHandler> handler) throws URISyntaxException {
        this.mqttConfig = montoring;
        handlers = handler;
        
        // Callback api 
        client = new MQTT();
        // Always the loopback address, since the broker runs inside the same process.
        client.setHost("127.0.0.1", port);
        client.setUserName(mqttConfig.getUserId());
        client.setPassword(mqttConfig.getUserPassword());
        final String  destination = mqttConfig.getMqttTopic();

        connection = client.callbackConnection();
        connection.listener(new ExtendedListener() {
            public void onConnected() { logger.info("Connected");}
            public void onDisconnected() {logger.info("onDisconnected");}
            public void onFailure(Throwable value) {logger.error(value.getMessage(), value);}
            public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) { }

            public void onPublish(UTF8Buffer topic, Buffer msg, Callback<Callback<Void>> ack) {
                String mqttMessage = msg.utf8().toString();
                // The acknowledgement goes out before the handlers run, so a message counts as
                // delivered even when a handler throws.
                ack.onSuccess(null);
                if(handlers !=null) {
                    // One timestamp is shared by every handler for the same message.
                    Date mqttDate = new Date();
	                for (MqttMessageHandler handler: handlers ) {
	                    // mqttConfig is read at call time, so a config set through setMqttConfig
	                    // applies to messages that arrive afterwards.
	                    handler.handleMessage(mqttConfig, mqttDate, mqttMessage);
	                }
	                return;
                }
            }
        });

        connection.connect(new Callback<Void>() {
            public void onFailure(Throwable value) {
            	logger.error(value.getMessage(), value);
            }
            public void onSuccess(Void v) {
                // At-least-once delivery means a handler can see the same message more than once.
                Topic[] topics = {new Topic(destination, QoS.AT_LEAST_ONCE)};
                connection.subscribe(topics, new Callback<byte[]>() {
                    public void onSuccess(byte[] qoses) {
                    }

                    public void onFailure(Throwable value) {
                    	logger.error(value.getMessage(), value);
                    }
                });
        }});
        
    }

    public void setMqttConfig(final MqttMgmtVO monitoring) {
        this.mqttConfig = monitoring;
    }

    public void disconnect() {
        if (client != null) {
            try {
                // The callback connection is driven on its own dispatch queue.
                final CallbackConnection c = connection;
                // Run on the connection's dispatch queue; the null callback means the disconnect
                // result is not reported.
                c.getDispatchQueue().execute(() -> c.disconnect(null));
            }catch (Exception e ) {
            	logger.error(e.getMessage(), e);
            }
            // Clearing client makes a second disconnect call do nothing.
            client = null;
        }
    }
}
