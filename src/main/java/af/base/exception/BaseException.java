/*
 * Abstract unchecked exception that carries an open flag besides the message and cause. When a
 * constructor gets a cause but no flag, it copies the flag from a BaseException cause, so the flag
 * survives wrapping.
 */
package af.base.exception;

public abstract class BaseException extends RuntimeException {
    private static final long serialVersionUID = 8881887716663101970L;
    
    /**
     * Stays false unless a constructor or setOpen sets it; a cause that is not a BaseException
     * leaves it false.
     */
    protected boolean open = false;
    
    public boolean isOpen() {
        return this.open;
    }
    
    public void setOpen(boolean open) {
        this.open = open;
    }
    
    public BaseException(String msg) {
        super(msg);
    }
    
    public BaseException(String msg, boolean open) {
        super(msg);
        this.open = open;
    }
    
    public BaseException(Throwable cause) {
        super(cause);
        if (cause instanceof BaseException)
            this.open = ((BaseException) cause).open;
    }
    
    public BaseException(String msg, Throwable cause) {
        super(msg, cause);
        if (cause instanceof BaseException)
            this.open = ((BaseException) cause).open;
    }
    
    public BaseException(String msg, Throwable cause, boolean open) {
        super(msg, cause);
        this.open = open;
    }
}
