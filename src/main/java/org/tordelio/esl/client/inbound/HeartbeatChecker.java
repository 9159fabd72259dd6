/*
 * Periodic liveness check: each run measures time since the last recorded activity and calls the
 * close listener once it exceeds sixty seconds. Other threads feed timestamps through setLtsActive
 * and end the checks through setStop, all under the instance lock.
 */
package org.tordelio.esl.client.inbound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatChecker implements Runnable {

    private final Logger log = LoggerFactory.getLogger(HeartbeatChecker.class);
    private static final int LOSE_TIME = 60;
    private long ltsActive = System.currentTimeMillis();
    private Boolean stop = false;
    private SocketCloseListener closeListener;

    public HeartbeatChecker(SocketCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public void run() {
        synchronized (this) {
            // throwing ends further scheduled runs of this task
            if (stop) {
                throw new RuntimeException("退出心跳检查");
            }
            if (log.isDebugEnabled()) {
                log.debug("heartbeat check...");
            }
            long now = System.currentTimeMillis();
            // Example: activity at 0 ms and a run at 60001 ms gives 60001 > 60000, so the listener
            // fires; exactly 60000 ms still counts as healthy.
            if (now - ltsActive > LOSE_TIME * 1000) {
                log.warn("lose heartbeat event over {} seconds", LOSE_TIME);
                closeListener.closed();
                // ltsActive is not reset here, so later runs call the listener again until a fresh
                // timestamp or stop arrives.
                return;
            }
            log.info("heartbeat is healthy");
        }
    }

    public synchronized void setLtsActive(long ltsActive) {
        this.ltsActive = ltsActive;
    }

    public synchronized void setStop(Boolean stop) {
        this.stop = stop;
    }
}
