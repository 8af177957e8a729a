package af.base.util;

import java.util.ResourceBundle;

/**
 * Message texts of the library, from af/base/messages.properties.
 */
public class MessageUtil {

	/**
	 * Loaded once when the class initializes. A missing key throws MissingResourceException.
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("af.base.messages");

	public static String getMessage(String key) {
		return MESSAGES.getString(key);
	}
}
