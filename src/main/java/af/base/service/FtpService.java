/*
 * Wraps the Apache Commons Net FTP client to list, delete and download remote files, with
 * connection settings injected through setters. Each public operation opens its own session
 * through connect, works on it and closes it through disconnect in a finally block, so no
 * connection is kept between calls. connect picks a plain or an HTTP-proxied client depending on
 * proxyHost, logs in and switches to binary transfers. On any failure it returns null, which the
 * callers turn into null or false. Filters decide which entries a listing yields: the default
 * keeps plain files, and MBA100LogFileFilter also checks the name pattern and a time window.
 */
package af.base.service;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.springframework.stereotype.Service;

@Service
public class FtpService {

  protected static Log log = LogFactory.getLog(FtpService.class);

  /**
   * 缺省文件过滤器（只择文件）
   */
  protected final static FTPFileFilter defaultFilter = new FTPFileFilter() {
    // Directories and other non-file entries are rejected, so listing and bulk deletion act on
    // regular files only.
    public boolean accept(FTPFile file) {
      return file.isFile();
    }
  };

  protected String host; // FTP服务器IP地址
  protected int port; // FTP服务器 Port
  protected String user; // FTP用户名
  protected String password; // 用户密码
  protected String encoding; // 默认编码

  protected String proxyHost; // 代理服务器IP地址
  protected int proxyPort; // 代理服务器Port
  protected String proxyUser; // 代理服务器用户名
  protected String proxyPassword; // 代理服务器密码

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

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setProxyUser(String proxyUser) {
    this.proxyUser = proxyUser;
  }

  public void setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  /**
   * MBA机日志文件名：MBA100-YYYYmmdd_HHMMSS.tgz
   */
  public static class MBA100LogFileFilter implements FTPFileFilter {

    private String from; // 起始时间字符串（YYYYmmdd_HHMMSS）
    private String to; // 结束时间字符串（YYYYmmdd_HHMMSS）

    /**
     * 构造函数
     * 
     * @param from 起始日时（含此时点）
     * @param to 结束日时（含此时点）
     */
    public MBA100LogFileFilter(Date from, Date to) {
      // A null bound stays null and turns off that side of the time check in accept; with both
      // null, every well-formed name passes.
      if (from != null || to != null) {
        // Same fixed-width digit pattern as the timestamp inside the file name, which lets accept
        // compare times as plain strings.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
        if (from != null) {
          this.from = fmt.format(from);
        }
        if (to != null) {
          this.to = fmt.format(to);
        }
      }
    }

    public boolean accept(FTPFile file) {
      if (!file.isFile()) {
        return false;
      }
      // The expected length is 7 for "MBA100-", 15 for the timestamp and 4 for ".tgz": 7 + 15 + 4
      // = 26.
      String name = file.getName();
      // 名称长度不对
      if (name.length() != 26) {
        return false;
      }
      // 起始字符串有问题
      if (!name.startsWith("MBA100-")) {
        return false;
      }
      // 结束字符串有问题
      if (!name.endsWith(".tgz")) {
        return false;
      }
      // Characters 7 to 21 are the timestamp. Both sides are zero-padded digits of equal width, so
      // string order matches time order. A time equal to from or to gives compareTo 0 and passes,
      // which makes both bounds inclusive.
      if (from != null || to != null) {
        // 日时部分有问题
        String time = name.substring(7, 22);
        if (from != null && from.compareTo(time) > 0) {
          return false;
        }
        if (to != null && to.compareTo(time) < 0) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * 获取文件列表
   * 
   * @param remoteFolder 远程文件夹
   * @param filter 文件名择
   * @return 文件列表数组
   */
  public FTPFile[] listFiles(String remoteFolder, FTPFileFilter filter) {
    FTPClient ftp = connect();
    if (ftp == null) {
      return null;
    }
    try {
      // A null filter falls back to the regular-files-only default.
      if (filter == null) {
        filter = defaultFilter;
      }
      return ftp.listFiles(remoteFolder, filter);
    } catch (Exception e) {
      String msg = "Failed to list files: " + remoteFolder;
      log.error(msg, e);
      return null;
    } finally {
      disconnect(ftp);
    }
  }

  /**
   * 删除多个文件
   * 
   * @param remoteFolder 远程文件夹
   * @param filter 文件名择
   * @return 成功文件数与总文件数
   */
  public int[] deleteFiles(String remoteFolder, FTPFileFilter filter) {
    // ttlCount stays -1 until the listing succeeds, so the final return can tell a failed listing
    // from an empty folder.
    int okCount = 0;
    int ttlCount = -1;
    FTPClient ftp = connect();
    if (ftp == null) {
      return null;
    }
    String filePath = null;
    try {
      if (filter == null) {
        filter = defaultFilter;
      }
      FTPFile[] files = ftp.listFiles(remoteFolder, filter);
      ttlCount = files.length;
      for (FTPFile file : files) {
        // Names are joined to the folder with "/", so a folder that already ends in a slash
        // produces a double slash.
        filePath = remoteFolder + "/" + file.getName();
        // A false reply only leaves okCount unchanged and the loop goes on; an exception ends the
        // loop and keeps the counts reached so far.
        if (ftp.deleteFile(filePath)) {
          okCount++;
        }
      }
    } catch (Exception e) {
      String msg = null;
      // filePath is still null only when the listing itself failed.
      if (filePath == null) {
        msg = "Failed to delete files in " + remoteFolder;
      } else {
        msg = "Failed to delete file: " + filePath;
      }
      log.error(msg, e);
    } finally {
      disconnect(ftp);
    }
    // Example: 5 files listed and 3 deleted before an exception gives {3, 5}; a failed connect or
    // listing gives null.
    return (ttlCount == -1) ? null : new int[] {okCount, ttlCount};
  }

  /**
   * 删除文件
   * 
   * @param remoteFilePath 远程文件完整路径（含文件名）
   * @return 成功/失败
   */
  public boolean deleteFile(String remoteFilePath) {
    FTPClient ftp = connect();
    if (ftp == null) {
      return false;
    }
    try {
      return ftp.deleteFile(remoteFilePath);
    } catch (Exception e) {
      String msg = "Failed to delete file: " + remoteFilePath;
      log.error(msg, e);
      return false;
    } finally {
      disconnect(ftp);
    }
  }

  /**
   * 下载文件
   * 
   * @param remoteFilePath 远程文件的完整路径（含文件名）
   * @param os 流对象（流打开在Ftp连接前）
   * @return 成功/失败
   */
  public boolean downloadFile(String remoteFilePath, OutputStream os) {
    // The caller's stream is written to but left open; the caller owns it.
    FTPClient ftp = connect();
    if (ftp == null) {
      return false;
    }
    try {
      return ftp.retrieveFile(remoteFilePath, os);
    } catch (Exception e) {
      String msg = "Failed to download file: " + remoteFilePath;
      log.error(msg, e);
      return false;
    } finally {
      disconnect(ftp);
    }
  }

  protected FTPClient connect() {
    log.info("Connect ftp server: " + this.host);
    FTPClient ftp = null;
    try {
      // Any non-null proxyHost selects the proxied client, and the proxy credentials are passed on
      // as they are, even when null.
      if (this.proxyHost != null) {
        log.info("Using HTTP proxy server: " + this.proxyHost);
        ftp = new FTPHTTPClient(this.proxyHost, this.proxyPort, this.proxyUser, this.proxyPassword);
      } else {
        ftp = new FTPClient();
      }
      String msg;

      // Without an encoding, the client keeps its default control encoding. It is set before
      // connecting, since the client fixes the encoding of the command channel when it connects.
      if (this.encoding != null) {
        ftp.setControlEncoding(this.encoding);
      }
      ftp.connect(this.host, this.port);
      // connect does not fail on a negative greeting, so the reply code is checked here.
      int replyCode = ftp.getReplyCode();
      if (!FTPReply.isPositiveCompletion(replyCode)) {
        msg = "Connect failed.";
        log.error(msg);
        disconnect(ftp);
        return null;
      }
      boolean success = ftp.login(this.user, this.password);
      if (!success) {
        log.error("Failed to login.");
        disconnect(ftp);
        return null;
      }
      // Binary mode keeps archive bytes unchanged during retrieveFile.
      ftp.setFileType(FTP.BINARY_FILE_TYPE);
      // The proxied client can open data connections only in passive mode.
      if (this.proxyHost != null) {
        ftp.enterLocalPassiveMode();
      }
      log.info("Ftp connect ok.");
      return ftp;
    } catch (Exception e) {
      String msg = "Failed to connent ftp server: " + this.host;
      log.error(msg, e);
      // disconnect accepts null, as when creating the client threw.
      disconnect(ftp);
      return null;
    }
  }

  /**
   * Tries logout first; disconnect runs even if logout throws. Any exception is swallowed, so
   * closing never changes the result of the caller's operation.
   */
  protected void disconnect(FTPClient ftp) {
    log.info("Disconnect ftp: " + this.host);
    try {
      if (ftp != null && ftp.isConnected()) {
        try {
          ftp.logout();
        } finally {
          ftp.disconnect();
        }
      }
      log.info("Ftp disconnect ok.");
    } catch (Exception e) {
    }
  }
}
