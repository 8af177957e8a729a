package af.base.util;

/**
 * Common base of the services (BaseService extends it); it holds no members of its own.
 */
public class Easy {
}
