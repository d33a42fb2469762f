/*
 * Stand-in of the host platform's websocket push: keeps the messages pushed to each user in a log
 * (and the server log) instead of sending them to browsers.
 */
package kd.bos.websocket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WebSocketPush {

    private static final Log LOG = LogFactory.getLog(WebSocketPush.class);

    private static final Map<Long, List<String>> MESSAGES = new ConcurrentHashMap<>();

    public static void push(long userId, String message) {
        MESSAGES.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(message);
        LOG.info("push to user " + userId + ": " + message);
    }

    /** The messages pushed to a user, oldest first. */
    public static List<String> messagesOf(long userId) {
        return MESSAGES.getOrDefault(userId, List.of());
    }
}
