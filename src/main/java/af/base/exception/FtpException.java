package af.base.exception;

/**
 * Unchecked FTP / SFTP transfer error; wrapping a BaseException keeps that exception's open value.
 */
public class FtpException extends BaseException {

	/**
	 * Kept fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 5312497711094136902L;

	public FtpException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
