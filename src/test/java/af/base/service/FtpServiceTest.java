/*
 * Runs FtpService from the Spring context against an embedded Apache FtpServer on 127.0.0.1. The
 * server has one user whose home is a temporary folder seeded before each test. Tests list,
 * filter, delete and download files, and check that failures come back as null or false with no
 * connection left open. The same calls also run through a small CONNECT proxy built from threads
 * that copy bytes between sockets. start sets host, port, credentials and a direct connection on
 * the bean each time, since tests change the password, encoding and proxy.
 */
package af.base.service;

import static org.junit.jupiter.api.Assertions.*;

import af.base.TestDb;
import af.base.service.FtpService.MBA100LogFileFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FtpService of the Spring context against Apache FtpServer on 127.0.0.1. */
class FtpServiceTest {
	private final FtpService service = TestDb.context().getBean(FtpService.class);
	/**
	 * Timestamps inside, at the start and at the end of the ranges the filter tests use.
	 */
	private static final String IN = "MBA100-20240102_120000.tgz";
	private static final String FIRST = "MBA100-20240101_000000.tgz";
	private static final String LAST = "MBA100-20240103_235959.tgz";

	@TempDir
	Path home;
	private FtpServer server;
	private int port;

	@BeforeEach
	void start() throws Exception {
		Path logs = Files.createDirectories(home.resolve("logs"));
		// Besides the three valid logs: a short timestamp, another prefix and another extension,
		// which the log filter must reject.
		for (String name : new String[] { FIRST, IN, LAST, "MBA100-20240102_1200.tgz", "MBA200-20240102_120000.tgz",
				"MBA100-20240102_120000.zip" }) {
			Files.write(logs.resolve(name), new byte[] { 0, 1, (byte) 0xff });
		}
		// A directory with a valid log name: neither the filtered listing nor the six-entry
		// unfiltered one includes it.
		Files.createDirectories(logs.resolve("MBA100-20240102_130000.tgz"));

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 takes any free port; the real one is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// Clear-text passwords so the plain "secret" set below matches at login.
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		// Write permission lets the deletion test remove files.
		user.setAuthorities(List.of(new WritePermission()));
		factory.setUserManager(users.createUserManager());
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		port = ((DefaultFtpServer) server).getListener("default").getPort();

		service.setHost("127.0.0.1");
		service.setPort(port);
		service.setUser("tester");
		service.setPassword("secret");
		service.setProxyHost(null);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	private static List<String> names(FTPFile[] files) {
		return Arrays.stream(files).map(FTPFile::getName).sorted().toList();
	}

	/**
	 * Parses bounds in the log timestamp format; null leaves that side open.
	 */
	private static MBA100LogFileFilter filter(String from, String to) throws Exception {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return new MBA100LogFileFilter(from == null ? null : fmt.parse(from), to == null ? null : fmt.parse(to));
	}

	@Test
	void listsFilesAndFiltersLogNamesByTime() throws Exception {
		assertEquals(6, service.listFiles("logs", null).length);
		assertEquals(List.of(FIRST, IN, LAST), names(service.listFiles("logs", filter(null, null))));
		// Bounds are inclusive: a lower bound equal to IN's time keeps IN, and the next line's
		// upper bound keeps it too.
		assertEquals(List.of(IN, LAST), names(service.listFiles("logs", filter("20240102_120000", null))));
		assertEquals(List.of(FIRST, IN), names(service.listFiles("logs", filter(null, "20240102_120000"))));
		// One second inside each end excludes FIRST and LAST.
		assertEquals(List.of(IN), names(service.listFiles("logs", filter("20240101_000001", "20240103_235958"))));
	}

	@Test
	void deletesMatchingFiles() throws Exception {
		// From 20240102_000000 on, IN and LAST match; the result is 2 and 2 for the two matches.
		assertArrayEquals(new int[] { 2, 2 }, service.deleteFiles("logs", filter("20240102_000000", null)));
		assertFalse(Files.exists(home.resolve("logs").resolve(IN)));
		assertTrue(Files.exists(home.resolve("logs").resolve(FIRST)));
		assertTrue(service.deleteFile("logs/" + FIRST));
		assertFalse(Files.exists(home.resolve("logs").resolve(FIRST)));
		// A file already gone gives false rather than an exception.
		assertFalse(service.deleteFile("logs/" + FIRST));
	}

	/**
	 * Records close() but keeps the bytes, so the test can show the download leaves the caller's
	 * stream open.
	 */
	private static class TrackedStream extends ByteArrayOutputStream {
		boolean closed;

		@Override
		public void close() {
			closed = true;
		}
	}

	@Test
	void downloadsExactBytesOfANonAsciiNameIntoTheCallersStream() throws IOException {
		// Since 31 is odd, i*31 cycles through all 256 byte values, CR and LF included, so any
		// text-mode rewriting would change the content.
		byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		Files.createDirectories(home.resolve("intl"));
		Files.write(home.resolve("intl/报表-三月.bin"), data);
		// UTF-8 control encoding lets the Chinese path name reach the server intact.
		service.setEncoding("UTF-8");
		TrackedStream out = new TrackedStream();
		assertTrue(service.downloadFile("intl/报表-三月.bin", out));
		assertArrayEquals(data, out.toByteArray());
		assertFalse(out.closed);
	}

	@Test
	void failuresGiveNullOrFalseAndCloseTheConnection() throws InterruptedException {
		// A wrong password makes each call fail at login.
		service.setPassword("wrong");
		assertNull(service.listFiles("logs", null));
		assertNull(service.deleteFiles("logs", null));
		assertFalse(service.downloadFile("bin.dat", new ByteArrayOutputStream()));
		FtpStatistics statistics = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
		// The server's count can lag, so poll up to five seconds before asserting that no
		// connection remains.
		for (int i = 0; i < 50 && statistics.getCurrentConnectionNumber() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, statistics.getCurrentConnectionNumber(), "FTP connections left open");
		service.setPassword("secret");
		// With the server stopped, the connect itself fails and listFiles still returns null.
		server.stop();
		assertNull(service.listFiles("logs", null));
	}

	@Test
	void worksThroughAnHttpProxy() throws Exception {
		AtomicInteger tunnels = new AtomicInteger();
		// The acceptor ends when try-with-resources closes this socket and accept throws.
		try (ServerSocket proxy = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						Socket client = proxy.accept();
						tunnels.incrementAndGet();
						// One thread per tunnel, so control and data connections run at the same
						// time.
						new Thread(() -> tunnel(client)).start();
					}
				} catch (IOException closed) {
				}
			});
			acceptor.start();
			service.setProxyHost("127.0.0.1");
			service.setProxyPort(proxy.getLocalPort());
			Files.write(home.resolve("bin.dat"), new byte[] { 9, 8, 7 });

			assertEquals(List.of(FIRST, IN, LAST), names(service.listFiles("logs", filter(null, null))));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTrue(service.downloadFile("bin.dat", out));
			assertArrayEquals(new byte[] { 9, 8, 7 }, out.toByteArray());
			// Each call needs a control connection and a data connection, so the two calls open at
			// least four tunnels.
			assertTrue(tunnels.get() >= 4, "tunnels: " + tunnels);
		}
	}

	/** A CONNECT tunnel: reads the request head, connects to its target and pumps bytes both ways. */
	private static void tunnel(Socket client) {
		try (client) {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			// Reads byte by byte up to the blank line ending the request head, so no tunnelled
			// byte is consumed here.
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.append((char) b);
			}
			// In "CONNECT host:port HTTP/1.1" the second token gives the target host and port.
			String[] target = head.toString().split(" ")[1].split(":");
			try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				// Server-to-client copying runs on its own thread while this one copies
				// client-to-server; join waits for both before the sockets close.
				Thread back = new Thread(() -> pump(server, client));
				back.start();
				pump(client, server);
				back.join();
			}
		} catch (Exception e) {
		}
	}

	private static void pump(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			// Half-closes the other side when input ends, so its reader sees end of stream and the
			// opposite pump can finish.
			to.shutdownOutput();
		} catch (IOException e) {
		}
	}
}
