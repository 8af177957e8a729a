/*
 * BaseException subtype with pass-through constructors only. Its own type lets callers catch it
 * apart, while the open flag follows the base class rules.
 */
package af.base.exception;

public class JsonException extends BaseException {

	private static final long serialVersionUID = 7825607377174179195L;

	public JsonException(String msg) {
		super(msg);
	}
	
	public JsonException(String msg, boolean open) {
		super(msg, open);
	}
	
	public JsonException(Throwable cause) {
		super(cause);
	}
	
	public JsonException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public JsonException(String msg, Throwable cause, boolean open) {
		super(msg, cause, open);
	}
}
