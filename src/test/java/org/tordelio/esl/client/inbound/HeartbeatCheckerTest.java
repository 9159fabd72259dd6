/*
 * Drives HeartbeatChecker.run by hand: a heartbeat 61 seconds old calls the callback once, one 50
 * seconds old does not, and after setStop(true) run throws a RuntimeException.
 */
package org.tordelio.esl.client.inbound;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class HeartbeatCheckerTest {

    @Test
    public void reportsHeartbeatOver60SecondsOldAndEndsWhenStopped() {
        int[] lost = {0};
        HeartbeatChecker checker = new HeartbeatChecker(() -> lost[0]++);
        checker.setLtsActive(System.currentTimeMillis() - 61000);
        checker.run();
        checker.setLtsActive(System.currentTimeMillis() - 50000);
        checker.run();
        assertEquals(1, lost[0]);
        checker.setStop(true);
        assertThrows(RuntimeException.class, checker::run);
    }
}
