/*
 * Runs Client against the FreeSwitch process launched from stubs/FreeSwitch.java and checks what
 * that process prints, which is each command it receives. One test restarts the server on the same
 * port and expects authentication and the same subscription to arrive again. The other expects
 * connect to fail on a wrong password.
 */
package org.tordelio.esl.client.inbound;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.util.Scanner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

public class ClientTest {

    private Process freeSwitch;
    private Scanner printed;

    @Test(timeout = 60000)
    public void subscribesAgainAfterReconnect() throws Exception {
        int port = start(0);
        Client client = new Client();
        client.connect("127.0.0.1", port, "ClueCon", 5);
        client.setEventSubscriptions("plain", "HEARTBEAT CHANNEL_CREATE");
        assertNotNull(printed.findWithinHorizon("event plain HEARTBEAT CHANNEL_CREATE", 0));
        stop();
        start(port);
        // The reconnect task, run every 5 seconds, must authenticate and resubscribe within the
        // 60-second test timeout, and both lines are matched together.
        assertNotNull(printed.findWithinHorizon("auth ClueCon\nevent plain HEARTBEAT CHANNEL_CREATE", 0));
    }

    @Test
    public void wrongPasswordThrows() throws Exception {
        int port = start(0);
        assertThrows(IOException.class, () -> new Client().connect("127.0.0.1", port, "wrong", 5));
    }

    @After
    public void stop() throws InterruptedException {
        freeSwitch.destroyForcibly().waitFor();
    }

    // starts the stand-in, on a free port for 0, and returns its port
    private int start(int port) throws IOException {
        freeSwitch = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/FreeSwitch.java", "" + port, "ClueCon").start();
        printed = new Scanner(freeSwitch.getInputStream());
        // A horizon of 0 is unbounded, so this blocks until the server has printed its port.
        printed.findWithinHorizon("listening on (\\d+)", 0);
        return Integer.parseInt(printed.match().group(1));
    }
}
