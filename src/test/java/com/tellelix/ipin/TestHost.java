package com.tellelix.ipin;

import java.io.BufferedReader;
import java.io.Closeable;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A PC host of the test's own on a loopback address: records each command line, answers "min"
 * and "IsCon", and on request answers the phone's search.
 */
final class TestHost implements Closeable {
	final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	volatile boolean answering = true;
	private final ServerSocket server = new ServerSocket();
	private final String address;
	private MulticastSocket search;

	TestHost(String address) throws IOException {
		this.address = address;
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, 8775));
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					lines.add(line);
					if (answering && ("min".equals(line) || "IsCon".equals(line))) {
						new PrintWriter(socket.getOutputStream(), true).println("min".equals(line) ? "MinOK" : "IsCon");
					}
				} catch (IOException closed) {
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Answers "get ip" on the group with "my ip:" and this host's address, sent from it. */
	void answerSearch() throws IOException {
		InetAddress group = InetAddress.getByName("234.5.6.7");
		search = new MulticastSocket(8776);
		search.joinGroup(group);
		DatagramSocket sender = new DatagramSocket(new InetSocketAddress(address, 0));
		byte[] answer = ("my ip:" + address).getBytes();
		Thread thread = new Thread(() -> {
			byte[] buf = new byte[256];
			try (DatagramSocket out = sender) {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					search.receive(packet);
					if ("get ip".equals(new String(buf, 0, packet.getLength()))) {
						out.send(new DatagramPacket(answer, answer.length, group, 8776));
					}
				}
			} catch (IOException closed) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** The next command other than the heartbeat, or null after five seconds. */
	String next() throws InterruptedException {
		String line;
		do {
			line = lines.poll(5, TimeUnit.SECONDS);
		} while ("IsCon".equals(line));
		return line;
	}

	@Override
	public void close() throws IOException {
		server.close();
		if (search != null) {
			search.close();
		}
	}
}
