/*
 * Wraps a Socket.IO client for one session. ClientNodeInit builds the socket with the session in
 * the handshake query, and setClientCallback stores the receiver. connect then attaches listeners
 * that turn each server event into a ClientCallback call, and opens the connection afterwards.
 * ClientNodeInit must run first, because socket stays null until it does.
 */
package tchat.kietoo.rencontres;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Socket.io connection to the event server. Hands each event to the ClientCallback.
 */
public class ClientNode {
    public interface ClientCallback {
        void onMessage(String message);
        void onAlerte(String message);
        void onConnect();
        void onDisconnect(String message);
        void onPing();
        void onConnectError(String message);
    }

    private Socket socket;
    private ClientCallback callback;

    /**
     * The session travels in the handshake query, as id_session=...
     */
    public void ClientNodeInit(String id_session, String url) throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.query = "id_session=" + id_session;
        socket = IO.socket(url, options);
    }

    public void setClientCallback(ClientCallback callback) {
        this.callback = callback;
    }

    public void connect() {
        // Each call adds another set of listeners to the same socket, so calling connect twice
        // would deliver every event twice.
        socket.on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The first argument is passed on as text through String.valueOf, so a JSON
                // payload arrives in its serialized form.
                callback.onMessage(String.valueOf(args[0]));
            }
        }).on("alerte", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onAlerte(String.valueOf(args[0]));
            }
        }).on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect(String.valueOf(args[0]));
            }
        }).on(Socket.EVENT_PING, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onPing();
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The connect-error argument is cast to Exception, and only its message reaches
                // the callback.
                callback.onConnectError(((Exception) args[0]).getMessage());
            }
        });
        // Connecting only after every listener is attached means an early connect or error event
        // finds its handler in place.
        socket.connect();
    }

    public void disconnect() {
        socket.disconnect();
    }
}
