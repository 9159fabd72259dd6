// Stand-in for FreeSWITCH's mod_event_socket, which can't be had here.
import java.io.*;
import java.net.*;
import java.util.Set;
import java.util.concurrent.*;

public class FreeSwitch {

    private static final Set<PrintStream> heartbeatSubscribers = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8021;
        String password = args.length > 1 ? args[1] : "ClueCon";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalPort());
        // Only HEARTBEAT events are ever sent, whereas FreeSWITCH sends every subscribed event.
        String heartbeat = "Content-Length: 23\nContent-Type: text/event-plain\n\nEvent-Name: HEARTBEAT\n\n";
        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(() -> heartbeatSubscribers.removeIf(out -> {
            out.print(heartbeat);
            return out.checkError();
        }), 20, 20, TimeUnit.SECONDS);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, password)).start();
        }
    }

    private static void serve(Socket socket, String password) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintStream out = new PrintStream(socket.getOutputStream());
            out.print("Content-Type: auth/request\n\n");
            String reply = "";
            for (String line; !reply.equals("-ERR invalid") && (line = in.readLine()) != null; ) {
                if (line.isEmpty()) {
                    continue;
                }
                System.out.println(line);
                reply = "-ERR command not found";
                if (line.startsWith("auth ")) {
                    reply = line.equals("auth " + password) ? "+OK accepted" : "-ERR invalid";
                } else if (line.startsWith("event plain ")) {
                    reply = "+OK event listener enabled plain";
                    if (line.matches(".* (HEARTBEAT|ALL)( .*)?")) {
                        heartbeatSubscribers.add(out);
                    }
                }
                out.print("Content-Type: command/reply\nReply-Text: " + reply + "\n\n");
            }
        } catch (IOException ignored) {
            // the client has gone
        }
    }
}
