/*
 * Concrete BaseException subtype whose constructors only pass their arguments up, so the open flag
 * is set explicitly, copied from a BaseException cause, or left false.
 */
package af.base.exception;

public class EntityCrudException extends BaseException {

	private static final long serialVersionUID = 8184174848169710123L;

	public EntityCrudException(String msg) {
		super(msg);
	}
	
	public EntityCrudException(String msg, boolean open) {
		super(msg, open);
	}
	
	public EntityCrudException(Throwable cause) {
		super(cause);
	}
	
	public EntityCrudException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public EntityCrudException(String msg, Throwable cause, boolean open) {
		super(msg, cause, open);
	}
}
