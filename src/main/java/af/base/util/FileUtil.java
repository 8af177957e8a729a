package af.base.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	/**
	 * Writes the stream into the file at path, creating its folders; the stream is closed.
	 */
	public static void inputStreamToFile(InputStream is, String path) throws IOException {
		// Commons IO creates missing parent folders and overwrites an existing file.
		FileUtils.copyInputStreamToFile(is, new File(path));
	}
}
