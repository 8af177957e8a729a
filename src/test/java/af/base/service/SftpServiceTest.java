/*
 * Runs SftpService against an in-process SSH server that accepts only tester/secret and serves the
 * temporary folder root as its file system, so remote paths such as /dest map to root/dest. Before
 * each test the server starts on a free port and its host key is written to known_hosts under a
 * temporary user.home. The service is then pointed at that host, port and account. After each test
 * user.home is restored, and the test fails if any SSH session stayed open. The tests cover
 * uploads of a local folder or of FileUpload objects through a transfer folder, downloads with a
 * limit and an optional remote delete, deletion and folder cleaning, and the wrapping of SFTP,
 * login, subsystem and host-key failures in FtpException.
 */
package af.base.service;

import static org.junit.jupiter.api.Assertions.*;

import af.base.TestDb;
import af.base.exception.FtpException;
import af.base.model.FileUpload;
import af.base.model.FileUploads;

import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SftpService of the Spring context against Apache MINA SSHD on 127.0.0.1, known_hosts under a test user.home. */
class SftpServiceTest {
	private final SftpService service = TestDb.context().getBean(SftpService.class);

	@TempDir
	Path root;
	@TempDir
	Path local;
	@TempDir
	Path userHome;
	private SshServer sshd;
	private String savedHome;

	@BeforeEach
	void start() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the server pick a free port, read back later with getPort.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(userHome.resolve("host.key")));
		sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		KeyPair key = sshd.getKeyPairProvider().loadKeys(null).iterator().next();
		Files.createDirectories(userHome.resolve(".ssh"));
		Files.writeString(userHome.resolve(".ssh/known_hosts"),
				"[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n");
		savedHome = System.getProperty("user.home");
		// user.home is redirected so the known_hosts file written above is the one found; the old
		// value is kept for stop.
		System.setProperty("user.home", userHome.toString());

		service.setHost("127.0.0.1");
		service.setPort(sshd.getPort());
		service.setUser("tester");
		service.setPassword("secret");
		service.setFileNameEncoding("UTF-8");
		for (String folder : new String[] { "src", "trans", "dest", "down" }) {
			Files.createDirectories(root.resolve(folder));
		}
	}

	/** Every call of the test must have closed its SSH session; the server drops a closed one in the background. */
	@AfterEach
	void stop() throws Exception {
		System.setProperty("user.home", savedHome);
		// Waits at most 50 × 100 ms = 5 s for closed sessions to be dropped before counting those
		// that remain.
		for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		int open = sshd.getActiveSessions().size();
		// The server is stopped before the assertion so that a failing count does not leave it
		// running.
		sshd.stop(true);
		assertEquals(0, open, "SSH sessions left open");
	}

	private static Path write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	/**
	 * Returns entry names sorted and closes the directory stream afterwards.
	 */
	private static List<String> list(Path folder) throws IOException {
		try (Stream<Path> files = Files.list(folder)) {
			return files.map(p -> p.getFileName().toString()).sorted().toList();
		}
	}

	/**
	 * Files go to /trans and then into /dest. The count of 2 shows the subfolder sub is skipped, a
	 * file and a directory tree with the uploaded names are replaced, other entries stay, and
	 * /trans ends empty.
	 */
	@Test
	void uploadsAFolderThroughTheTransferFolderReplacingOldEntries() throws IOException {
		write(local.resolve("a.txt"), "new a");
		write(local.resolve("日本.txt"), "new b");
		Files.createDirectories(local.resolve("sub"));
		write(root.resolve("dest/a.txt"), "old a");
		write(root.resolve("dest/日本.txt/inner/x"), "old dir");
		write(root.resolve("dest/other"), "stays");

		assertEquals(2, service.upload(local.toString(), "/trans", "/dest"));
		assertEquals(List.of("a.txt", "other", "日本.txt"), list(root.resolve("dest")));
		assertEquals("new a", Files.readString(root.resolve("dest/a.txt")));
		assertEquals("new b", Files.readString(root.resolve("dest/日本.txt")));
		assertEquals(List.of(), list(root.resolve("trans")));

		write(local.resolve("a.txt"), "direct");
		assertEquals(2, service.upload(local.toString(), null, "/dest"));
		assertEquals("direct", Files.readString(root.resolve("dest/a.txt")));
	}

	@Test
	void uploadsUnderTheGivenNamesOrTheFilesOwn() throws IOException {
		File one = write(local.resolve("one.txt"), "1").toFile();
		File two = write(local.resolve("two.txt"), "2").toFile();
		FileUploads uploads = new FileUploads();
		uploads.setUpload(List.of(one, two));
		// A blank given name falls back to the file's own name, two.txt.
		uploads.setUploadFileName(Arrays.asList("first.txt", " "));
		service.upload(uploads, "/trans", "/dest");
		assertEquals(List.of("first.txt", "two.txt"), list(root.resolve("dest")));

		FileUpload named = new FileUpload();
		named.setUpload(one);
		named.setUploadFileName("named.txt");
		FileUpload unnamed = new FileUpload();
		unnamed.setUpload(two);
		// A FileUpload with no name set also keeps the file's own name.
		service.upload(List.of(named, unnamed), "/trans", "/down");
		assertEquals(List.of("named.txt", "two.txt"), list(root.resolve("down")));
		assertEquals("1", Files.readString(root.resolve("down/named.txt")));
	}

	@Test
	void downloadsAtMostLimitFilesAndDeletesThemRemotely() throws IOException {
		// The bytes include 0, 0xff, LF and CR, so the byte-for-byte check catches any conversion
		// on the way.
		byte[] bytes = { 0, (byte) 0xff, 10, 13 };
		for (String name : new String[] { "a", "b", "c" }) {
			Files.write(root.resolve("src").resolve(name), bytes);
		}
		Files.createDirectories(root.resolve("src/d1"));

		// A limit of 0 downloads nothing.
		assertEquals(List.of(), service.download("/src", local.toString(), true, 0));
		// Which two files arrive is not fixed, so the test works from the returned names; the
		// folder d1 is never downloaded.
		List<String> names = service.download("/src", local.toString(), true, 2);
		assertEquals(2, names.size());
		assertEquals(names.stream().sorted().toList(), list(local));
		for (String name : names) {
			assertArrayEquals(bytes, Files.readAllBytes(local.resolve(name)));
		}
		List<String> left = new ArrayList<>(List.of("a", "b", "c", "d1"));
		left.removeAll(names);
		assertEquals(left, list(root.resolve("src")));

		// Of the one file and d1 left, only the file is returned, and with delete false nothing is
		// removed remotely.
		assertEquals(left.subList(0, 1), service.download("/src", local.toString(), false, 5));
		assertEquals(left, list(root.resolve("src")));
	}

	@Test
	void deletesNamedEntriesAndCleansFolders() throws IOException {
		write(root.resolve("dest/a"), "a");
		write(root.resolve("dest/b"), "b");
		write(root.resolve("dest/dir/x/y"), "y");
		// A missing name is passed over, and dir is removed together with its contents.
		service.deleteFiles("/dest", List.of("a", "dir", "missing"));
		assertEquals(List.of("b"), list(root.resolve("dest")));

		write(root.resolve("down/x/y/z"), "z");
		write(root.resolve("down/w"), "w");
		// Nested folders are emptied and removed, but /down itself stays.
		service.cleanFolder("/down");
		assertTrue(Files.isDirectory(root.resolve("down")));
		assertEquals(List.of(), list(root.resolve("down")));
	}

	@Test
	void failuresAreFtpExceptions() throws IOException {
		write(local.resolve("a.txt"), "a");
		// The missing transfer folder makes an SFTP operation fail, and its SftpException is kept
		// as the cause.
		FtpException e = assertThrows(FtpException.class, () -> service.upload(local.toString(), "/no-such-folder", "/dest"));
		assertInstanceOf(SftpException.class, e.getCause());

		service.setPassword("wrong");
		assertThrows(FtpException.class, () -> service.cleanFolder("/dest"));
		service.setPassword("secret");
		// With no SFTP subsystem, login still succeeds but opening the SFTP channel fails.
		sshd.setSubsystemFactories(List.of());
		assertThrows(FtpException.class, () -> service.cleanFolder("/dest"));
		// An empty known_hosts leaves the server's host key unknown, which must fail too.
		Files.writeString(userHome.resolve(".ssh/known_hosts"), "");
		assertThrows(FtpException.class, () -> service.cleanFolder("/dest"));
	}
}
