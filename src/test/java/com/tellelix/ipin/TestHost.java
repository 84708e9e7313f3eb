package com.tellelix.ipin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A PC host of the test's own on a loopback address: records each command line and answers "min" and "IsCon". */
final class TestHost implements Closeable {
	final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	volatile boolean answering = true;
	private final ServerSocket server = new ServerSocket();

	TestHost(String address) throws IOException {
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
	}
}
