/*
 * Stand-in of the host platform's message centre and the SMS gateway behind it: a sent message is
 * kept in an outbox and written to the server log, so its text (an SMS code, say) can be read.
 */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);

    private static final AtomicLong IDS = new AtomicLong();

    private static final List<MessageInfo> OUTBOX = new CopyOnWriteArrayList<>();

    /** Sends a message; answers its id. */
    public static long sendMessage(MessageInfo message) {
        OUTBOX.add(message);
        long id = IDS.incrementAndGet();
        LOG.info("message " + id + " (" + message.getNotifyType() + ") to " + message.getParams() + ": " + message.getMessageContent());
        return id;
    }

    /** The messages sent so far, oldest first. */
    public static List<MessageInfo> getOutbox() {
        return OUTBOX;
    }
}
