/*
 * Wraps JSch SFTP transfers in a Spring service. Each operation that reaches the server opens its
 * own password-authenticated session through connect, uses the channel, and closes it in a finally
 * block through disconnect. The setters fill shared connection fields that connect reads, so they
 * must be set before any call. The three public upload forms turn their input into matching file
 * and name lists for the protected upload, which puts the files into a transfer folder, removes
 * same-named entries from the destination and renames the files across. Failures are logged and
 * rethrown as FtpException, and an FtpException is passed on unwrapped.
 */
package af.base.service;

import af.base.exception.FtpException;
import af.base.model.FileUpload;
import af.base.model.FileUploads;
import af.base.util.StringUtil;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
public class SftpService {
	protected static Log log = LogFactory.getLog(SftpService.class);
	protected String host;
	protected int port;
	protected String user;
	protected String password;
	/**
	 * Applied to the channel only by download and upload, so cleanFolder and deleteFiles list
	 * names with the channel's default encoding.
	 */
	protected String fileNameEncoding;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setFileNameEncoding(String fileNameEncoding) {
		this.fileNameEncoding = fileNameEncoding;
	}

	/**
	 * Empties remoteFolder, removing subdirectories recursively, but leaves the folder itself in
	 * place.
	 */
	public void cleanFolder(String remoteFolder) {
		ChannelSftp sftp = connect();
		try {
			cleanRemoteFolder(remoteFolder, sftp, false);
		} catch (Exception e) {
			String msg = "フォルダクリーンに失敗しました。";
			log.error(msg, e);
			if (e instanceof FtpException) {
				throw (FtpException) e;
			} else {
				throw new FtpException(msg, e);
			}
		} finally {
			disconnect(sftp);
		}
	}

	/**
	 * A null or empty name list returns without connecting. Only entries whose names appear in the
	 * list are removed, and a listed name that is absent is ignored.
	 */
	public void deleteFiles(String remoteFolder, List<String> fileNames) {
		if (fileNames == null || fileNames.size() == 0)
			return;

		String folder = appendFileSeparator(remoteFolder);
		ChannelSftp sftp = connect();
		try {
			Vector<?> vec = sftp.ls(folder);
			for (Object obj : vec) {
				if (!(obj instanceof ChannelSftp.LsEntry))
					continue;
				ChannelSftp.LsEntry le = (ChannelSftp.LsEntry) obj;
				String name = le.getFilename();
				if (!fileNames.contains(name))
					continue;
				String path = folder + name;
				// The ls long name begins with the permission string, and a leading 'd' marks a
				// directory.
				if (le.getLongname().startsWith("d")) {
					if (!(".".equals(name)) && !("..".equals(name))) {
						cleanRemoteFolder(path, sftp, false);
						sftp.rmdir(path);
					}
				} else {
					sftp.rm(path);
				}
			}
		} catch (Exception e) {
			String msg = "フォルダ削除に失敗しました。";
			log.error(msg, e);
			if (e instanceof FtpException) {
				throw (FtpException) e;
			} else {
				throw new FtpException(msg, e);
			}
		} finally {
			disconnect(sftp);
		}
	}

	/**
	 * Integer.MAX_VALUE leaves the count of downloaded files effectively unbounded.
	 */
	public List<String> download(String remoteFolder, String localFolder, boolean deleteRemoteFile) {
		return download(remoteFolder, localFolder, deleteRemoteFile, Integer.MAX_VALUE);
	}

	public List<String> download(String remoteFolder, String localFolder, boolean deleteRemoteFile, final int limit) {
		final List<String> names = new ArrayList<String>();
		// A limit of zero or less returns the empty list without connecting.
		if (limit <= 0)
			return names;
		remoteFolder = appendFileSeparator(remoteFolder);
		localFolder = appendFileSeparator(localFolder);
		ChannelSftp sftp = connect();
		try {
			sftp.setFilenameEncoding(fileNameEncoding);
			ChannelSftp.LsEntrySelector selector = new ChannelSftp.LsEntrySelector() {
				int count = 0;

				public int select(ChannelSftp.LsEntry le) {
					if (!le.getLongname().startsWith("d")) {
						names.add(le.getFilename());
						count++;
					}
					// For example, with limit 2 and entries dir, a, b, c: dir is skipped, a brings
					// count to 1, and b brings it to 2 and returns BREAK, so c is never added.
					return count >= limit ? BREAK : CONTINUE;
				}
			};
			sftp.ls(remoteFolder, selector);
			// Moving into the folder lets get and rm take bare file names.
			sftp.cd(remoteFolder);
			for (String name : names) {
				File file = new File(localFolder + name);
				// A local directory with the remote file's name is deleted first so the download
				// can write a file at that path.
				if (file.isDirectory()) {
					FileUtils.deleteDirectory(file);
				}
				sftp.get(name, localFolder);
				if (deleteRemoteFile) {
					// Each remote file is removed right after its own download, so a failure
					// partway through leaves earlier files already removed.
					sftp.rm(name);
				}
			}
			return names;
		} catch (Exception e) {
			String msg = "ファイルダウンロードに失敗しました。";
			log.error(msg, e);
			if (e instanceof FtpException) {
				throw (FtpException) e;
			} else {
				throw new FtpException(msg, e);
			}
		} finally {
			disconnect(sftp);
		}
	}

	/**
	 * Takes only regular files from srcFolder, skipping subdirectories, and uploads them under
	 * their own names. It returns the number uploaded, or 0 without connecting.
	 */
	public int upload(String srcFolder, String transFolder, String destFolder) {
		File[] allFiles = new File(srcFolder).listFiles();
		List<File> files = new ArrayList<File>();
		List<String> names = new ArrayList<String>();
		// listFiles returns null when srcFolder is not a readable directory.
		if (allFiles == null)
			throw new FtpException("フォルダを開くことができません。「" + srcFolder + "」", null);
		for (File file : allFiles) {
			if (!file.isFile())
				continue;
			files.add(file);
			names.add(file.getName());
		}
		int count = files.size();
		if (count == 0)
			return 0;
		upload(files, names, transFolder, destFolder);
		return count;
	}

	/**
	 * Names pair with files by index, and a missing or blank name falls back to the file's own
	 * name. For example, files a.tmp and b.tmp with names [x.csv] upload as x.csv and b.tmp.
	 */
	public void upload(FileUploads fileUploads, String transFolder, String destFolder) {
		if (fileUploads == null)
			return;
		List<File> files = fileUploads.getUpload();
		if (files == null || files.size() == 0)
			return;
		List<String> fileNames = fileUploads.getUploadFileName();
		List<String> names = new ArrayList<String>();
		int i = 0;
		for (File file : files) {
			String name = file.getName();
			if (fileNames != null && fileNames.size() > i) {
				String fileName = fileNames.get(i);
				if (!StringUtil.isBlank(fileName)) {
					name = fileName;
				}
			}
			names.add(name);
			i++;
		}
		upload(files, names, transFolder, destFolder);
	}

	public void upload(List<FileUpload> fileUploads, String transFolder, String destFolder) {
		if (fileUploads == null || fileUploads.size() == 0)
			return;
		List<File> files = new ArrayList<File>();
		List<String> names = new ArrayList<String>();
		for (FileUpload fileUpload : fileUploads) {
			File file = fileUpload.getUpload();
			String name = file.getName();
			if (!StringUtil.isBlank(fileUpload.getUploadFileName())) {
				name = fileUpload.getUploadFileName();
			}
			files.add(file);
			names.add(name);
		}
		upload(files, names, transFolder, destFolder);
	}

	/**
	 * Children are removed before their parent because rmdir needs an empty directory. With
	 * checkPwd set, the channel first returns home so that a relative folder resolves from there.
	 * Every caller here passes false.
	 */
	protected void cleanRemoteFolder(String folder, ChannelSftp sftp, boolean checkPwd) throws SftpException {
		folder = appendFileSeparator(folder);
		if (checkPwd && !sftp.pwd().equals(sftp.getHome())) {
			sftp.cd(sftp.getHome());
		}
		Vector<?> vec = sftp.ls(folder);
		for (Object obj : vec) {
			if (!(obj instanceof ChannelSftp.LsEntry))
				continue;
			ChannelSftp.LsEntry le = (ChannelSftp.LsEntry) obj;
			String name = le.getFilename();
			String path = folder + name;
			if (le.getLongname().startsWith("d")) {
				if (!(".".equals(name)) && !("..".equals(name))) {
					cleanRemoteFolder(path, sftp, false);
					sftp.rmdir(path);
				}
			} else {
				sftp.rm(path);
			}
		}
	}

	/**
	 * Uploads the files into the transfer folder first, then moves them into the destination folder.
	 */
	protected void upload(List<File> files, List<String> fileNames, String transFolder, String destFolder) {
		// Without a transfer folder the files are put straight into destFolder.
		if (transFolder == null) {
			transFolder = destFolder;
		}
		transFolder = appendFileSeparator(transFolder);
		destFolder = appendFileSeparator(destFolder);

		ChannelSftp sftp = connect();
		try {
			sftp.setFilenameEncoding(fileNameEncoding);
			// A directory in the transfer folder that has an incoming name is removed so that put
			// can create a file at that path.
			Vector<?> transEntries = sftp.ls(transFolder);
			for (Object obj : transEntries) {
				if (!(obj instanceof ChannelSftp.LsEntry))
					continue;
				ChannelSftp.LsEntry le = (ChannelSftp.LsEntry) obj;
				String name = le.getFilename();
				if (!le.getLongname().startsWith("d") || !fileNames.contains(name))
					continue;
				String path = transFolder + name;
				cleanRemoteFolder(path, sftp, false);
				sftp.rmdir(path);
			}

			int i = 0;
			// fileNames must have at least as many entries as files, because the name is taken by
			// the same index.
			sftp.cd(transFolder);
			for (File file : files) {
				String fileName = fileNames.get(i);
				try (FileInputStream in = new FileInputStream(file)) {
					sftp.put(in, fileName);
				}
				i++;
			}

			// The channel returns home so that a relative destFolder, and the relative rename
			// paths below, resolve from the same base as the first listing, rather than from
			// inside transFolder.
			sftp.cd(sftp.getHome());
			Vector<?> destEntries = sftp.ls(destFolder);
			for (Object obj : destEntries) {
				if (!(obj instanceof ChannelSftp.LsEntry))
					continue;
				ChannelSftp.LsEntry le = (ChannelSftp.LsEntry) obj;
				String name = le.getFilename();
				// Existing entries in destFolder with an incoming name are deleted, directories
				// recursively, because rename fails when the target exists. Without a transfer
				// folder those entries are the files just put, so they stay.
				if (!fileNames.contains(name) || transFolder.equals(destFolder))
					continue;
				String path = destFolder + name;
				if (le.getLongname().startsWith("d")) {
					cleanRemoteFolder(path, sftp, false);
					sftp.rmdir(path);
				} else {
					sftp.rm(path);
				}
			}

			for (String fileName : fileNames) {
				sftp.rename(transFolder + fileName, destFolder + fileName);
			}
		} catch (Exception e) {
			String msg = "ファイルアップロードに失敗しました。";
			log.error(msg, e);
			if (e instanceof FtpException) {
				throw (FtpException) e;
			} else {
				throw new FtpException(msg, e);
			}
		} finally {
			disconnect(sftp);
		}
	}

	protected ChannelSftp connect() {
		ChannelSftp sftp = null;
		Session sshSession = null;
		log.info("start ChannelSftp connect: " + host);
		try {
			JSch jsch = new JSch();
			// The server's host key is checked against the known_hosts file in the running user's
			// home directory.
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			sshSession = jsch.getSession(user, host, port);
			sshSession.setPassword(password);
			sshSession.connect();
			Channel channel = sshSession.openChannel("sftp");
			channel.connect();
			sftp = (ChannelSftp) channel;
			log.info("ChannelSftp connect ok.");
		} catch (JSchException e) {
			String msg = "FTPサーバ接続に失敗しました。";
			log.error(msg, e);
			// A session that connected before the channel failed is closed here.
			if (sshSession != null)
				sshSession.disconnect();
			throw new FtpException(msg, e);
		}
		// The returned channel belongs to the caller, who must call disconnect on it.
		return sftp;
	}

	/**
	 * Quits the channel and disconnects the session that connect opened for it.
	 */
	protected void disconnect(ChannelSftp sftp) {
		// The channel is closed before its session. A JSchException from getSession is ignored, so
		// disconnect never throws it.
		sftp.quit();
		try {
			sftp.getSession().disconnect();
		} catch (JSchException e) {
		}
	}

	/**
	 * Moves the channel into destFolder and creates any missing levels. If the direct cd fails,
	 * the current directory prefix is stripped and the remaining segments are entered one by one.
	 * For example, with pwd /home/u and destFolder /home/u/a/b where only a exists, the remainder
	 * /a/b splits into "", a, b: the empty segment is skipped, cd a succeeds, and b is made and
	 * then entered.
	 */
	protected void openDestFolder(String destFolder, ChannelSftp sftp) {
		try {
			String pwd = sftp.pwd();
			if (pwd.equals(destFolder))
				return;
			try {
				sftp.cd(destFolder);
			} catch (SftpException e) {
				if (destFolder.startsWith(pwd)) {
					destFolder = destFolder.replaceFirst(pwd, "");
				}
				String[] dirList = destFolder.split("/");
				for (String dir : dirList) {
					if (StringUtil.isEmpty(dir)) {
						continue;
					}
					try {
						sftp.cd(dir);
					} catch (SftpException e1) {
						sftp.mkdir(dir);
						sftp.cd(dir);
					}
				}
			}
		} catch (SftpException e) {
			String msg = "フォルダを開くことができません。「" + destFolder + "」";
			log.error(msg, e);
			// Unlike the other methods, this one closes the caller's channel itself before
			// throwing.
			disconnect(sftp);
			throw new FtpException(msg, e);
		}
	}

	/**
	 * A trailing slash or backslash counts as a separator, so "in" becomes "in/" while "in/" and
	 * "in\" are returned unchanged.
	 */
	private String appendFileSeparator(String folder) {
		if (!folder.endsWith("/") && !folder.endsWith("\\")) {
			folder = folder + "/";
		}
		return folder;
	}
}
