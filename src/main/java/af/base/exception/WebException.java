package af.base.exception;

/**
 * Unchecked error of a web request's input, such as a value StringUtil rejects as an injection.
 */
public class WebException extends BaseException {

	/**
	 * Kept fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 2953826401561437717L;

	public WebException(String msg) {
		super(msg);
	}
}
