/*
 * Scheduled retry task that reconnects a client with its stored host, port, password and timeout,
 * then re-subscribes its events in plain format. A successful pass sets stop so the next run
 * throws and ends the schedule; a failed pass is logged with the attempt count and retried on the
 * next run.
 */
package org.tordelio.esl.client.inbound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReconnectTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ReconnectTask.class);
    private Client client;
    private Boolean reconnecting = false;
    private boolean stop = false;
    private int times = 0;

    public ReconnectTask(Client client) {
        this.client = client;
    }

    @Override
    public void run() {
        synchronized (this) {
            // throwing ends further scheduled runs of this task
            if(stop) {
                throw new RuntimeException("退出定时重连");
            }
            if (reconnecting) {
                log.info("Reconnect task is already start");
                return;
            }
            log.info("Reconnecting ...");
            reconnecting = true;
            // times is never reset, so it counts every attempt over the task's life.
            times++;
            try {
                client.connect(client.getHost(), client.getPort(),
                        client.getPassword(), client.getTimeout());
                // The one-second pause separates connecting from subscribing and holds the lock,
                // so setStop blocks meanwhile.
                Thread.sleep(1000);
                client.setEventSubscriptions("plain", client.getEvents());
                // Reached only if both calls succeed; any exception skips it and leaves the task
                // scheduled.
                stop = true;
            } catch (Exception e) {
                log.warn("reconnect failed", e);
                log.info("reconnect times {}", times);
            }
            reconnecting = false;
        }
    }

    public synchronized void setStop(boolean stop) {
        this.stop = stop;
    }
}
