package com.cb.websocket;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

/**
 * Stand-in for the cb WebSocket client: hands on to Java-WebSocket. For wss it layers the JVM's
 * default SSLSocketFactory (so -Djavax.net.ssl.trustStore applies) and checks the host name.
 * The listener is called on the socket's own thread.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onDisconnect(int code, String reason);

        void onError(Exception error);

        void onMessage(String message);

        void onMessage(byte[] data);
    }

    private final org.java_websocket.client.WebSocketClient client;
    private volatile Listener listener;

    public WebSocketClient(URI uri) {
        client = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception error) {
                listener.onError(error);
            }
        };
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns once the handshake has finished or failed; a failure also reaches the listener.
     */
    public boolean connectBlocking() throws InterruptedException {
        return client.connectBlocking();
    }

    public void disconnect() {
        client.close();
    }

    public boolean isConnected() {
        return client.isOpen();
    }

    public void sendBinary(byte[] data) {
        client.send(data);
    }

    public void sendPing() {
        client.sendPing();
    }
}
