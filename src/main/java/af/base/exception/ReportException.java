/*
 * Another pass-through BaseException subtype. Its five constructors mirror the base ones, so each
 * combination of message, cause and open flag gets the base behaviour.
 */
package af.base.exception;

public class ReportException extends BaseException {

	private static final long serialVersionUID = 818417234569710123L;

	public ReportException(String msg) {
		super(msg);
	}
	
	public ReportException(String msg, boolean open) {
		super(msg, open);
	}
	
	public ReportException(Throwable cause) {
		super(cause);
	}
	
	public ReportException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public ReportException(String msg, Throwable cause, boolean open) {
		super(msg, cause, open);
	}
}
