/*
 * Stand-in for the PC host program that the phone drives (the real one runs on the presenter's
 * PC and can't be had here). It speaks the host protocol of the app's ConnectionActivity,
 * JoystickFragment and JoystickLockFragment, and does the host's work on a virtual desktop: a
 * pointer, its buttons and the page of the running presentation, printing each change.
 *
 * Run it inside the loopback-only network namespace (see README.md):
 *   java stubs/PcHost.java [--address 127.0.0.2] [--port 8775] [--discovery-port 8776] [--group 234.5.6.7]
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PcHost {
	static final int WIDTH = 1920, HEIGHT = 1080;
	static int x = WIDTH / 2, y = HEIGHT / 2, page = 1;
	static boolean leftHeld;

	public static void main(String[] args) throws Exception {
		String address = "127.0.0.2", group = "234.5.6.7";
		int port = 8775, discoveryPort = 8776;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--address": address = args[i + 1]; break;
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--discovery-port": discoveryPort = Integer.parseInt(args[i + 1]); break;
				case "--group": group = args[i + 1]; break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		Thread discovery = discovery(address, InetAddress.getByName(group), discoveryPort);
		discovery.setDaemon(true);
		discovery.start();
		try (ServerSocket server = new ServerSocket()) {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(address, port));
			System.out.println("host " + address + " listening on " + port + ", discovery on " + group + ":" + discoveryPort);
			while (true) {
				try (Socket socket = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
					String reply = line == null ? null : handle(line.trim());
					if (reply != null) {
						new PrintWriter(socket.getOutputStream(), true).println(reply);
					}
				} catch (IOException e) {
					System.out.println("connection failed: " + e.getMessage());
				}
			}
		}
	}

	/** Answers the phone's "get ip" on the group with this host's address, sent from that address. */
	static Thread discovery(String address, InetAddress group, int port) throws IOException {
		MulticastSocket listener = new MulticastSocket(port);
		listener.joinGroup(group);
		DatagramSocket sender = new DatagramSocket(new InetSocketAddress(address, 0));
		byte[] answer = ("my ip:" + address).getBytes(StandardCharsets.UTF_8);
		return new Thread(() -> {
			byte[] buf = new byte[256];
			while (true) {
				try {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					listener.receive(packet);
					if ("get ip".equals(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8))) {
						System.out.println("search from " + packet.getAddress().getHostAddress() + ", answering");
						sender.send(new DatagramPacket(answer, answer.length, group, port));
					}
				} catch (IOException e) {
					System.out.println("discovery failed: " + e.getMessage());
					return;
				}
			}
		});
	}

	/** Does what the command asks on the virtual desktop; returns the reply line, if any. */
	static synchronized String handle(String command) {
		switch (command) {
			case "min":
				System.out.println("phone connected");
				return "MinOK";
			case "IsCon":
				return "IsCon";
			case "pageup":
				page = Math.max(1, page - 1);
				System.out.println("page up: page " + page);
				return null;
			case "pagedown":
				page++;
				System.out.println("page down: page " + page);
				return null;
			case "leftmouse":
				System.out.println("left click at " + x + "," + y);
				return null;
			case "rightmouse":
				System.out.println("right click at " + x + "," + y);
				return null;
			case "longclick":
				leftHeld = true;
				System.out.println("left button held at " + x + "," + y);
				return null;
			case "cancelclick":
				leftHeld = false;
				System.out.println("left button released at " + x + "," + y);
				return null;
			case "exit":
				leftHeld = false;
				System.out.println("phone dropped the link");
				return null;
			default:
				String[] delta = command.split(",");
				try {
					x = Math.max(0, Math.min(WIDTH - 1, x + Integer.parseInt(delta[0].trim())));
					y = Math.max(0, Math.min(HEIGHT - 1, y + Integer.parseInt(delta[1].trim())));
					System.out.println((leftHeld ? "drag" : "pointer") + " to " + x + "," + y);
				} catch (RuntimeException e) {
					System.out.println("unknown command: " + command);
				}
				return null;
		}
	}
}
