// Stand-in for the IM lib (RongCloud-style IMLib 2.x API; not served by any registry): the client facade.
// Written in Java so the app's overrides may pick nullable or non-null parameter types. The work is in ImStore.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.MessageContent;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();

    public static RongIMClient getInstance() { return INSTANCE; }

    public static void init(Context context) { ImStore.INSTANCE.init(context); }

    /** Checks the token against the IM cloud; the callback runs on the main thread. */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        ImStore.INSTANCE.connect(token, callback);
        return INSTANCE;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        ImStore.INSTANCE.registerMessageType(type);
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        ImStore.INSTANCE.setReceiveListener(listener);
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        ImStore.INSTANCE.setStatusListener(listener);
    }

    /** Disconnects; the user keeps getting push notifications. */
    public void disconnect() { ImStore.INSTANCE.disconnect(false); }

    /** Disconnects and stops push notifications. */
    public void logout() { ImStore.INSTANCE.disconnect(true); }

    public String getCurrentUserId() { return ImStore.INSTANCE.getCurrentUserId(); }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public interface OnReceiveMessageListener {
        /** @param left messages still queued behind this one */
        boolean onReceived(io.rong.imlib.model.Message message, int left);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            NETWORK_UNAVAILABLE(-1, "Network is unavailable."),
            CONNECTED(0, "Connect Success."),
            CONNECTING(1, "Connecting"),
            DISCONNECTED(2, "Disconnected"),
            KICKED_OFFLINE_BY_OTHER_CLIENT(3, "Login on the other device, and be kicked offline.");

            private final int value;
            private final String message;

            ConnectionStatus(int value, String message) {
                this.value = value;
                this.message = message;
            }

            public int getValue() { return value; }

            public String getMessage() { return message; }
        }
    }

    public enum ErrorCode {
        UNKNOWN(-1, "unknown"),
        MSG_BLOCKED_BY_SEND_LISTENER(-3, "the send listener returned no message"),
        RC_NET_UNAVAILABLE(30002, "not connected"),
        RC_CONN_USER_OR_PASSWD_ERROR(31004, "token incorrect"),
        PARAMETER_ERROR(33003, "parameter error");

        private final int code;
        private final String msg;

        ErrorCode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getValue() { return code; }

        public String getMessage() { return msg; }

        @Override
        public String toString() { return name() + "(" + code + ", " + msg + ")"; }
    }
}
