/*
 * Keeps one authenticated FreeSWITCH event-socket connection and replaces it when it is lost.
 * connect starts a reader thread that queues each message's reply text, then authenticates through
 * await, which sends a command and takes the next queued reply. Only after that does connect swap
 * in the new socket and a HeartbeatChecker fed with the reader's heartbeat times. When the reader
 * ends or the checker finds the heartbeat stale, closed shuts the socket and schedules a
 * ReconnectTask.
 */
package org.tordelio.esl.client.inbound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public class Client {

    private static final Logger log = LoggerFactory.getLogger(Client.class);
    /**
     * A single thread runs the checks, the checker callbacks and the reconnect tasks, so none of
     * them overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private String host;
    private int port;
    private String password;
    private int timeout;
    private String events;
    private Socket socket;
    private HeartbeatChecker checker;
    // the task reconnecting now, until it has subscribed again
    private ReconnectTask reconnectTask;

    public synchronized void connect(String host, int port, String password, int timeout) throws Exception {
        this.host = host;
        this.port = port;
        this.password = password;
        this.timeout = timeout;
        Socket s = new Socket();
        // The callback is bound to s, so once s has been replaced, the closed call it schedules
        // does nothing.
        HeartbeatChecker c = new HeartbeatChecker(() -> scheduler.execute(() -> closed(s)));
        replies.clear();
        try {
            s.connect(new InetSocketAddress(host, port), timeout * 1000);
            new Thread(() -> read(s, c), "esl-reader").start();
            // A message without Reply-Text is queued as its Content-Type, which is how the
            // greeting matches "auth/request".
            await(s, null, "auth/request");
            await(s, "auth " + password, "+OK");
        } catch (Exception e) {
            s.close();
            throw e;
        }
        // The old socket is closed only after the new one has authenticated, so a failed attempt
        // keeps the current connection and its checker.
        if (socket != null) {
            checker.setStop(true);
            socket.close();
        }
        socket = s;
        checker = c;
        scheduler.scheduleAtFixedRate(c, 10, 10, TimeUnit.SECONDS);
    }

    public synchronized void setEventSubscriptions(String format, String events) throws Exception {
        await(socket, "event " + format + " " + events, "+OK");
        this.events = events;
        // Clearing it after a successful subscribe lets the next loss in closed() schedule a new
        // ReconnectTask.
        reconnectTask = null;
    }

    // sends the command, if any, and checks the next reply
    private void await(Socket s, String command, String expected) throws Exception {
        if (command != null) {
            s.getOutputStream().write((command + "\n\n").getBytes(StandardCharsets.UTF_8));
        }
        // After timeout seconds with no reply, poll gives null. A wrong password yields "-ERR
        // invalid", which fails the "+OK" prefix.
        String reply = replies.poll(timeout, TimeUnit.SECONDS);
        if (reply == null || !reply.startsWith(expected)) {
            throw new IOException("FreeSWITCH answered " + reply);
        }
    }

    // a message is header lines up to an empty line, then Content-Length bytes of body
    @SuppressWarnings("deprecation")
    private void read(Socket s, HeartbeatChecker c) {
        try {
            // One DataInputStream reads the header lines and then the exact body bytes from the
            // same buffer.
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isEmpty()) {
                    String[] header = line.split(": ", 2);
                    headers.put(header[0], header[1]);
                    continue;
                }
                // A heartbeat with Content-Length 23 reads exactly "Event-Name: HEARTBEAT" and two
                // newlines. A message with no Content-Length header has an empty body.
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
                in.readFully(body);
                String type = headers.get("Content-Type");
                if (!"text/event-plain".equals(type)) {
                    replies.add(headers.getOrDefault("Reply-Text", type));
                } else if (new String(body, StandardCharsets.UTF_8).contains("Event-Name: HEARTBEAT")) {
                    c.setLtsActive(System.currentTimeMillis());
                }
                headers.clear();
            }
        } catch (Exception e) {
            log.debug("connection ended", e);
        }
        closed(s);
    }

    // the first call for the client's connection closes it and starts the reconnect
    private synchronized void closed(Socket lost) {
        // The reader and the heartbeat callback can both report the same socket, and the isClosed
        // check lets only the first of them act.
        if (lost == socket && !lost.isClosed()) {
            log.warn("connection to {}:{} lost", host, port);
            checker.setStop(true);
            try {
                lost.close();
            } catch (IOException e) {
                log.debug("close failed", e);
            }
            // A pending reconnect absorbs further losses instead of scheduling a second task.
            if (reconnectTask == null) {
                reconnectTask = new ReconnectTask(this);
                scheduler.scheduleAtFixedRate(reconnectTask, 5, 5, TimeUnit.SECONDS);
            }
        }
    }

    public String getHost() { return host; }

    public int getPort() { return port; }

    public String getPassword() { return password; }

    public int getTimeout() { return timeout; }

    public String getEvents() { return events; }
}
