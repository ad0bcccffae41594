/*
 * Posts a Google Cloud Messaging notification for each node whose build succeeds or fails. When
 * the servlet context starts, it subscribes to the shared node bus and keeps only BUILD_OK and
 * BUILD_ERROR events. It then sends each node's state and name as JSON to the global topic. When
 * the context stops, it drops the subscription. The API key is decrypted once in the constructor
 * and reused in every request header.
 */
package net.veltano.neo.dagr.mobile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import net.veltano.neo.dagr.bus.AbhorrentNodeBus;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.bus.Event;
import net.veltano.neo.dagr.config.DagrConfig;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.geppaequo.config.ConfigRegistry;
import net.veltano.neo.geppaequo.crypto.CodecPBEWithMD5AndDES;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;

/**
 * Sends a Google Cloud Messaging notification whenever a node build succeeds or fails.
 */
@WebListener
public class Listener implements ServletContextListener {
    private static final Logger log;

    static {
        // The static block runs once at class initialization, before any constructor, so
        // configurations are scanned before the constructor reads DagrConfig.
        ConfigRegistry.scanConfigs();
        log = LoggerFactory.getLogger("net.veltano.neo.dagr.mobile");
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final String googleCloudMessagingAPIKey;
    /**
     * Set in contextInitialized; it stays null if that never ran, which contextDestroyed checks.
     */
    private Subscription subscription;

	public Listener() throws Exception {
	    googleCloudMessagingAPIKey = 
	            new CodecPBEWithMD5AndDES()
	               .decrypt(ConfigRegistry.getConfig(DagrConfig.class)
	                                      .getEncryptedGoogleCloudMessagingAPIKey()
	                                      .toCharArray()); 
	}
    
    @Override
    public void contextInitialized(ServletContextEvent event) {
        Bus<net.veltano.neo.dagr.model.Dag.Node> bus = AbhorrentNodeBus.getInstance();
        // The bus updates node state before publishing, so here a BUILD_OK on a DIRTY node
        // normally arrives already CLEAN; map drops the type, leaving sendNotification only the
        // node.
        subscription = bus.toObservable()
                          .filter(e -> e.getType().equals(Event.Type.BUILD_OK) ||
                                       e.getType().equals(Event.Type.BUILD_ERROR))
                          .map(e -> e.get())
                          .subscribe(node -> sendNotification(node));
        log.debug("[gcm] subbscribed !");
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        if (subscription != null) {
            subscription.unsubscribe();
            log.debug("[gcm] unsubscribed !");
        }
    }

    void sendNotification(Dag.Node node) {
        StringBuilder sb = new StringBuilder();
        // Gives text like "CLEAN name @ travis". A node with a null state gives
        // "null" in place of the state.
        sb.append(String.valueOf(node.getState()));
        sb.append(" ");
        sb.append(node.getName());
        sb.append(" @ ");
        sb.append("travis");
        String message = sb.toString();
        
        log.debug("[gcm] sending notification {} for node {} to google cloud messaging", message, node.getName());

        try {
        
            GCMMessage msg = new GCMMessage(new GCMMessage.Data(message));
            String gcmMessageAsString = mapper.writeValueAsString(msg);
        
            // The URL is read from configuration and a new connection opened on every
            // notification.
            URL url = new URL(ConfigRegistry.getConfig(DagrConfig.class).getGoogleCloudMessagingUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        
            // The header value is key= followed by the decrypted API key.
            conn.setRequestProperty ("Authorization", "key=" + googleCloudMessagingAPIKey);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestMethod("POST");
            // HttpURLConnection refuses getOutputStream unless doOutput is true, so this must
            // precede the write.
            conn.setDoOutput(true);
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(gcmMessageAsString.getBytes(StandardCharsets.UTF_8));
            // Reading the response completes the request; an HTTP error status makes
            // getInputStream throw an IOException, caught below.
            InputStream inputStream = conn.getInputStream();
        
            String responseText = CharStreams.toString(new InputStreamReader(inputStream));
            log.debug("[gcm] Check your device/emulator for notification or logcat for " +
                  "confirmation of the receipt of the GCM message. GCM Response text is {}", responseText);
            
        } catch (IOException e) {
            // IOExceptions are printed and swallowed, so a failed request does not reach the bus
            // subscriber; runtime exceptions are not caught here.
            e.printStackTrace();
        }
    }

    private static class GCMMessage {
        @JsonProperty
        private final String to = "/topics/global";
        @JsonProperty
        private Data data;
    
        public GCMMessage() {
        }
    
        public GCMMessage(Data data) {
            this.data = data;
        }
    
        private static class Data  {
            @JsonProperty
            private String message;
    
            /**
             * No-argument constructors let Jackson create instances when reading JSON.
             */
            public Data() {
            }
    
            public Data(String message) {
                this.message = message;
            }
        }
    }
}
