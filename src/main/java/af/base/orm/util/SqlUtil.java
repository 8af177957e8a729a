package af.base.orm.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.session.SqlSession;

/**
 * Static helpers only.
 */
public class SqlUtil {
	protected static Log log = LogFactory.getLog(SqlUtil.class);

	/**
	 * Logs which session, and which connection behind it, a statement runs on.
	 */
	public static void logSession(SqlSession sqlSession) {
		// The message string is built even when debug logging is off.
		log.debug("SqlSession: " + sqlSession + ", connection: " + sqlSession.getConnection());
	}
}
