package standin;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * A stand-in for the phone's SMS service (JSR-120), whose MicroEmulator package only has empty
 * connections: sms:// connections whose sent text messages the emulator shows as a message
 * ("SMS to NUMBER: TEXT"), as it shows the URLs handed to platformRequest. Started with
 * {@code --impl standin.SmsCentre}.
 */
public class SmsCentre extends ConnectorAdapter implements ImplementationInitialization {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new SmsConnection();
    }

    static final class SmsConnection implements MessageConnection {
        public Message newMessage(String type) {
            return new Text();
        }

        public Message newMessage(String type, String address) {
            Text message = new Text();
            message.setAddress(address);
            return message;
        }

        /**
         * Always one, whatever the length of the text, unlike JSR-120, which counts the segments a
         * message needs.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("this stand-in only sends");
        }

        public void send(Message message) throws IOException {
            String to = message.getAddress();
            if (to == null || !to.startsWith("sms://") || to.length() <= "sms://".length()) {
                throw new IllegalArgumentException("no number: " + to);
            }
            org.microemu.app.ui.Message.info("SMS to " + to.substring("sms://".length()) + ": "
                    + ((TextMessage) message).getPayloadText());
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
