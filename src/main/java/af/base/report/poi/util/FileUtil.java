package af.base.report.poi.util;

import java.io.File;
import java.util.UUID;

public class FileUtil {

	/**
	 * A new file path in folder (created when missing) for one export of templateName: its base name,
	 * a unique part and its extension, for example "list_3f2a….xlsx".
	 */
	public static String GetOutputFilePath(String folder, String templateName) {
		File dir = new File(folder);
		// mkdirs returns false when the folder already exists, and that is not treated as an
		// error.
		dir.mkdirs();
		String name = new File(templateName).getName();
		// Only the last dot counts: "a.b.xlsx" gives the base "a.b" and the extension ".xlsx".
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String extension = dot < 0 ? "" : name.substring(dot);
		// The random UUID keeps concurrent exports of one template from sharing a file.
		return new File(dir, base + "_" + UUID.randomUUID() + extension).getPath();
	}

	/**
	 * Column letters to a 0-based index: "A" gives 0, "Z" 25, "AA" 26.
	 */
	public static int ColumnToIndex(String column) {
		int index = 0;
		for (char c : column.toUpperCase().toCharArray()) {
			// Bijective base 26: "AB" gives 1 * 26 + 2 = 28, so the index is 27. An empty string
			// gives -1.
			index = index * 26 + (c - 'A' + 1);
		}
		return index - 1;
	}

	/**
	 * A 0-based column index to its letters: 0 gives "A", 26 "AA".
	 */
	public static String IndexToColumn(int index) {
		StringBuilder column = new StringBuilder();
		// The digits run from 1 to 26. Index 27 gives i = 28, which yields "B", then i = 1 yields
		// "A", giving "AB". A negative index gives "".
		for (int i = index + 1; i > 0; i = (i - 1) / 26) {
			column.insert(0, (char) ('A' + (i - 1) % 26));
		}
		return column.toString();
	}
}
