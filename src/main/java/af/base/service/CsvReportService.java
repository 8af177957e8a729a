/*
 * Reads and writes delimited text files whose layout comes from template resources found under
 * templateFolder. A CsvTemplate is built from a template the first time its name is requested and
 * kept in templateMap, except for names starting with "tmp/". Each template holds an optional
 * title line, an optional header line, a required data line and options such as encoding,
 * separators, quote mode, row limit and a query id. Import reads lines with a custom line reader
 * and skips one line each for the title and header. It joins physical lines until quotes close,
 * then maps each field back to fake-word keys through MessageFormat patterns built from the data
 * line. Export fills fake words from caller maps, DAO rows or a row counter, quotes each item per
 * the quote mode, and writes to a file or a byte array.
 */
package af.base.service;

import af.base.dao.BaseDao;
import af.base.exception.ReportException;
import af.base.report.poi.util.FileUtil;
import af.base.util.ApplicationContextUtil;
import af.base.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.arnx.jsonic.JSON;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * CSV Import and Export Service
 */
@Service
public class CsvReportService {

	protected static Log log = LogFactory.getLog(CsvReportService.class);

	// 模板文件保存路径
	protected String templateFolder;

	// 报表输出路径
	protected String exportFolder;

	public String getTemplateFolder(){
		return templateFolder;
	}

	/**
	 * CsvTemplate reads this folder only while it is being built, so changing it does not affect
	 * templates already cached in templateMap.
	 */
	public void setTemplateFolder(String templateFolder){
		this.templateFolder = templateFolder;
	}

	/**
	 * exportToFile passes this folder to FileUtil.GetOutputFilePath when it has to choose an
	 * output path.
	 */
	public void setExportFolder(String exportFolder){
		this.exportFolder = exportFolder;
	}

	/**
	 * Cache of built templates keyed by name; getCsvTemplate builds a new template for any name
	 * missing here, so removing an entry makes the next call rebuild it.
	 */
	public Map<String, CsvTemplate> templateMap = new ConcurrentHashMap<String, CsvTemplate>();

	//把文件转换成 Map 列表返回
	public List<CsvRow> importFromFile(String templateName, String csvFilePath) {
		// The template is loaded outside the try block, so template errors reach the caller as the
		// constructor's ReportException before the file is opened.
		CsvTemplate template = this.getCsvTemplate(templateName);

		List<CsvRow> res = new ArrayList<CsvRow>();

		InputStream inputStream = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		try {
			inputStream = new FileInputStream(csvFilePath);
			// Decoded with the template's file.encoding option, or the JVM's file.encoding
			// property when the template has none.
			inputReader = new InputStreamReader(inputStream, template.encoding);
			reader = new BufferedReader(inputReader);

			// Every quote mode except "none", including an unset one, turns on quote-aware
			// splitting.
			boolean maybeQuoted = !"none".equalsIgnoreCase(template.itemQuote);
			char delimiter = template.itemSeparator.charAt(0);
			// Each logical row must split into exactly this many fields, one per item of the data
			// line.
			int csvItemLength = template.dataCsvItems.size();
			String line = null;

			// The title and the header each take exactly one line, which is skipped unchecked; a
			// file that ends there gives an empty list.
			if (template.titleBand != null){
				line = readLine(reader, template.lineSeparators);
				if (line == null)
					return res;
			}

			if (template.headerBand != null){
				line = readLine(reader, template.lineSeparators);
				if (line == null)
					return res;
			}

			// idx counts logical rows from 0 after the skipped lines and is used only in messages.
			int idx = 0;
			while ((line = readLine(reader, template.lineSeparators)) != null) {
				String rowIndex = idx + "";
				String rowText = line;

				try{
					// split returns null while a quote is still open. The loop then appends the
					// next physical line, rejoined with template.lineSeparator because readLine
					// strips it, and splits the whole text again. For example, with line.separator
					// "\n", the lines `"a` and `b"` become `"a\nb"`, which yields the single item
					// "a\nb".
					List<String> items = split(rowText, delimiter, maybeQuoted, true, rowIndex);
					while(items==null){
						line = readLine(reader, template.lineSeparators);
						// Reaching end of file inside a quote fails this row; the catch below
						// treats it like any other row error.
						if (line == null)
							throw new ReportException("failed to parse last row: " + rowText);

						rowText += template.lineSeparator + line;

						items = split(rowText, delimiter, maybeQuoted, true, rowIndex);
					}

					if (items.size() != csvItemLength){
						throw new ReportException("wrong item count of row#" + rowIndex + ": " + rowText);
					}

					// One field can hold several fake words, so parseData may put more than one
					// key for a single field.
					Map<String,Object> data = new HashMap<String,Object>();
					for(int i=0; i<csvItemLength; i++){
						CsvItem ci = template.dataCsvItems.get(i);
						ci.parseData(items.get(i), data, rowIndex);
					}

					CsvRow row = new CsvRow(rowText, data);
					res.add(row);
				} catch (Exception e) {
					if (template.continueOnParseError){
						CsvRow row = new CsvRow(rowText, e);
						res.add(row);
						log.error(e.getMessage(), e);
					} else {
						throw e;
					}
				}

				idx++;
			}

			return res;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (e instanceof ReportException)
				throw (ReportException)e;
			throw new ReportException(e);
		} finally {
			// Streams are closed innermost first and close errors are swallowed, so cleanup never
			// replaces the exception being thrown.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
			if (inputReader != null) {
				try {
					inputReader.close();
				} catch (Exception e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	//把文件转换成 String[] 列表返回
	public List<CsvRowS> importFromFileSimply(String templateName, String csvFilePath) {
		// Same reading loop as importFromFile, but it keeps the raw split strings: there is no
		// field-count check and no fake-word parsing, so rows may differ in length.
		CsvTemplate template = this.getCsvTemplate(templateName);

		List<CsvRowS> res = new ArrayList<CsvRowS>();

		InputStream inputStream = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;
		try {
			inputStream = new FileInputStream(csvFilePath);
			inputReader = new InputStreamReader(inputStream, template.encoding);
			reader = new BufferedReader(inputReader);

			boolean maybeQuoted = !"none".equalsIgnoreCase(template.itemQuote);
			char delimiter = template.itemSeparator.charAt(0);
			String line = null;

			if (template.titleBand != null){
				line = readLine(reader, template.lineSeparators);
				if (line == null)
					return res;
			}

			if (template.headerBand != null){
				line = readLine(reader, template.lineSeparators);
				if (line == null)
					return res;
			}

			int idx = 0;
			while ((line = readLine(reader, template.lineSeparators)) != null) {
				String rowIndex = idx + "";
				String rowText = line;

				try{
					List<String> items = split(rowText, delimiter, maybeQuoted, true, rowIndex);
					while(items==null){
						line = readLine(reader, template.lineSeparators);
						if (line == null)
							throw new ReportException("failed to parse last row: " + rowText);

						rowText += template.lineSeparator + line;

						items = split(rowText, delimiter, maybeQuoted, true, rowIndex);
					}

					// Quoted fields arrive here without their outer quotes and with doubled quotes
					// collapsed.
					String[] data = items.toArray(new String[0]);

					CsvRowS row = new CsvRowS(rowText, data);
					res.add(row);
				} catch (Exception e) {
					if (template.continueOnParseError){
						CsvRowS row = new CsvRowS(rowText, e);
						res.add(row);
						log.error(e.getMessage(), e);
					} else {
						throw e;
					}
				}

				idx++;
			}

			return res;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (e instanceof ReportException)
				throw (ReportException)e;
			throw new ReportException(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
			if (inputReader != null) {
				try {
					inputReader.close();
				} catch (Exception e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}


	public void exportToFile(String templateName, Map<String, Object> headerMap, List<Map<String, Object>> dataMapList, BaseDao dao, String[] outPutPaths) {
		String outPutPath = null;
		// outPutPaths works as an in/out argument: a null first element makes a new path under
		// exportFolder, which is written back so the caller learns it; otherwise the given path is
		// used. The array must have at least one element.
		if (outPutPaths[0] == null) {
			outPutPath = FileUtil.GetOutputFilePath(exportFolder, templateName);
			outPutPaths[0] = outPutPath;
		} else {
			outPutPath = outPutPaths[0];
		}

		// A template error is raised here before the output file is created, although
		// outPutPaths[0] may already hold the new path.
		CsvTemplate template = this.getCsvTemplate(templateName);

		FileOutputStream outputStream = null;
		OutputStreamWriter outputWriter = null;
		PrintWriter printWriter = null;
		try {
			// FileOutputStream replaces any existing file at this path.
			outputStream = new FileOutputStream(outPutPath);
			outputWriter = new OutputStreamWriter(outputStream, template.encoding);
			printWriter = new PrintWriter(outputWriter);

			exportToWriter(template, headerMap, dataMapList, dao, printWriter);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (e instanceof ReportException) throw (ReportException)e;
			throw new ReportException(e);
		} finally {
			if (printWriter != null) {
				try {
					printWriter.close();
				} catch (Exception e) {
				}
			}
			if (outputWriter != null) {
				try {
					outputWriter.close();
				} catch (Exception e) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Like the overload above, but it always makes a new path under exportFolder and returns it.
	 */
	public String exportToFile(String templateName, Map<String, Object> headerMap, List<Map<String, Object>> dataMapList, BaseDao dao) {
		CsvTemplate template = this.getCsvTemplate(templateName);
		String outPutPath = FileUtil.GetOutputFilePath(exportFolder, templateName);

		FileOutputStream outputStream = null;
		OutputStreamWriter outputWriter = null;
		PrintWriter printWriter = null;
		try {
			outputStream = new FileOutputStream(outPutPath);
			outputWriter = new OutputStreamWriter(outputStream, template.encoding);
			printWriter = new PrintWriter(outputWriter);

			exportToWriter(template, headerMap, dataMapList, dao, printWriter);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (e instanceof ReportException) throw (ReportException)e;
			throw new ReportException(e);
		} finally {
			if (printWriter != null) {
				try {
					printWriter.close();
				} catch (Exception e) {
				}
			}
			if (outputWriter != null) {
				try {
					outputWriter.close();
				} catch (Exception e) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}

		return outPutPath;
	}

	/**
	 * Builds the same text as exportToFile in memory, encoded with the template's encoding.
	 */
	public byte[] exportToBytes(String templateName, Map<String, Object> headerMap, List<Map<String, Object>> dataMapList, BaseDao dao) {
		CsvTemplate template = this.getCsvTemplate(templateName);

		byte[] bytes = null;

		ByteArrayOutputStream outputStream = null;
		OutputStreamWriter outputWriter = null;
		PrintWriter printWriter = null;
		try {
			outputStream = new ByteArrayOutputStream();
			outputWriter = new OutputStreamWriter(outputStream, template.encoding);
    		printWriter = new PrintWriter(outputWriter);

    		exportToWriter(template, headerMap, dataMapList, dao, printWriter);

			// Taken only after exportToWriter has flushed the PrintWriter; that flush pushes text
			// through the OutputStreamWriter's encoder, so without it trailing bytes could be
			// missing from the array.
			bytes = outputStream.toByteArray();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (e instanceof ReportException) throw (ReportException)e;
			throw new ReportException(e);
		} finally {
			if (printWriter != null) {
				try {
					printWriter.close();
				} catch (Exception e) {
				}
			}
			if (outputWriter != null) {
				try {
					outputWriter.close();
				} catch (Exception e) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}

		return bytes;

	}

	/**
	 * Joins the arrays with the separator between them and not after the last one. For example,
	 * separator "\n" with arrays of 3 and 2 bytes gives 3+1+2 = 6 bytes. No arrays give an empty
	 * result, and a null element throws NullPointerException when its length is read.
	 */
	public byte[] combineBytes(String separator, byte[] ...bytes){
		// getBytes() uses the platform default charset, not any template encoding.
		byte[] separators = separator.getBytes();

		int length = 0;
		for(int i=0; i<bytes.length; i++){
			if (i != 0){
				length += separators.length;
			}
			length += bytes[i].length;
		}

		byte[] res = new byte[length];

		// length is reused here as the write offset into res.
		length = 0;
		for(int i=0; i<bytes.length; i++){
			if (i != 0){
				System.arraycopy(separators, 0, res, length, separators.length);
				length += separators.length;
			}

			System.arraycopy(bytes[i], 0, res, length, bytes[i].length);
			length += bytes[i].length;
		}

		return res;
	}

	/*
	输出到指定流
	*/
    private void exportToWriter(CsvTemplate tpl, Map<String, Object> headerMap, List<Map<String, Object>> inputDataMapList, BaseDao dao, PrintWriter writer) throws IOException{

		// Rows come from two sources, the caller's list and a DAO query. Row i merges element i of
		// each, and the caller's value wins per key (see FakeItem.getRealString). The row count is
		// the longer of the two lists, each capped by data.limit when it is positive.
		int inputDataSize = 0;
		if (inputDataMapList != null) {
			inputDataSize = inputDataMapList.size();
			if (tpl.dataLimit>0 && inputDataSize > tpl.dataLimit) inputDataSize = tpl.dataLimit;
		}

		int daoDataSize = 0;
		List<Map<String, Object>> daoDataMapList = null;
		// The query runs only when both a DAO and data.sql.id are given; with a positive limit the
		// overload taking 0 and the limit is called, and the size is capped again below.
		if (dao != null && tpl.sqlId != null) {
			if (tpl.dataLimit>0){
				daoDataMapList = dao.selectList(tpl.sqlId, tpl.sqlParameters, 0, tpl.dataLimit, null);
			} else {
				daoDataMapList = dao.selectList(tpl.sqlId, tpl.sqlParameters, null);
			}

			daoDataSize = daoDataMapList.size();
			if (tpl.dataLimit>0 && daoDataSize>tpl.dataLimit) daoDataSize = tpl.dataLimit;
		}

		// One map is reused for every line and cleared first, so values from one row never leak
		// into the next.
		Map<String, String> fakeMap = new HashMap<String, String>();

		// The whole title line is written as a single item and quoted as one value; title and
		// header words take values only from headerMap.
		if (tpl.titleBand != null){

			fakeMap.clear();
			for(FakeItem fi : tpl.titleFakeItems){
				fakeMap.put(fi.fakeWord, fi.getRealString(headerMap, null));
			}

			writer.write(tpl.titleCsvItem.getCsvString(fakeMap));
			writer.write(tpl.lineSeparator);
		}

		if (tpl.headerBand != null){

			fakeMap.clear();
			for(FakeItem fi : tpl.headerFakeItems){
				fakeMap.put(fi.fakeWord, fi.getRealString(headerMap, null));
			}

			boolean isFirst = true;
			for(CsvItem ci : tpl.headerCsvItems){
				if (isFirst){
					isFirst = false;
				} else {
					writer.write(tpl.itemSeparator);
				}

				writer.write(ci.getCsvString(fakeMap));
			}

			writer.write(tpl.lineSeparator);
		}

		// The sentinel makes the first @ROWNUM equal start, and each later row adds step. For
		// example, start 1 and step 2 give 1, 3, 5.
		int rowNum = FakeItem.ROWNUM_READY;
		int dataSize = Math.max(inputDataSize, daoDataSize);
		for(int i=0; i<dataSize; i++){
			Map<String, Object> inputDataMap = null;
			Map<String, Object> daoDataMap = null;

			if (i<inputDataSize){
				inputDataMap = inputDataMapList.get(i);
			}

			if (i<daoDataSize){
				daoDataMap = daoDataMapList.get(i);
			}

			fakeMap.clear();
			for(FakeItem fi : tpl.dataFakeItems){
				// @ROWNUM is filled from the counter and never looked up in the data maps.
				if ("@ROWNUM".equals(fi.fakeWord)){
					rowNum = fi.getCurrRowNum(rowNum);
					fakeMap.put(fi.fakeWord, fi.getRealString(rowNum));
				} else {
					fakeMap.put(fi.fakeWord, fi.getRealString(inputDataMap, daoDataMap));
				}
			}

			boolean isFirst = true;
			for(CsvItem ci : tpl.dataCsvItems){
				if (isFirst){
					isFirst = false;
				} else {
					writer.write(tpl.itemSeparator);
				}

				writer.write(ci.getCsvString(fakeMap));
			}

			writer.write(tpl.lineSeparator);
		}

		// Flushing makes sure every buffered character reaches the underlying stream before the
		// callers read bytes or close.
		writer.flush();
    }

	/**
	 * Templates whose names start with "tmp/" are rebuilt on every call, so edits to their files
	 * take effect at once; all other names are read once and reused.
	 */
	private CsvTemplate getCsvTemplate(String templateName){
		CsvTemplate template = this.templateMap.get(templateName);
		if (template == null) {
			template = new CsvTemplate(templateName);
			//临时模板不缓存
			if (!templateName.startsWith("tmp/"))
				this.templateMap.put(templateName, template);
		}

		return template;
	}

	/**
	 * Quoted mode follows these rules: a quote opens a field only at the start of the line or
	 * right after the delimiter; inside a field "" stands for one quote; a closing quote must be
	 * followed by the delimiter or the end of the line. For example, `a,"b,c",d` gives [a, b,c,
	 * d]. An open quote at the end returns null when maybeAppend is set and throws otherwise; null
	 * src gives an empty list.
	 */
	private List<String> split(String src, char delimiter, boolean maybeQuoted, boolean maybeAppend, String rowIdx){

		List<String> items = new ArrayList<String>();

		if (src == null) return items;

		if (maybeQuoted){
			boolean inQuote = false;
			int lastIndex = -1;
			StringBuffer sb = new StringBuffer();

			// An empty string never enters the loop, so it gives zero items rather than one empty
			// item.
			char chrs[] = src.toCharArray();
			for(int i=0; i<chrs.length; i++){
				if (inQuote){
					if (chrs[i] == '"'){
						if (i>=chrs.length-1 || chrs[i+1]!='"'){
							if (i==chrs.length-1 || chrs[i+1]==delimiter){
								items.add(sb.toString());
								sb.setLength(0);
								inQuote = false;
								lastIndex = i+1;
							} else {
								String msg = "failed to parse row#"+ rowIdx +"["+src+"] at "+i;
								log.error(msg);
								throw new ReportException(msg);
							}
						} else {
							// A doubled quote inside a quoted field adds one quote and skips the
							// second character.
							sb.append(chrs[i]);
							i++;
						}
					} else
						sb.append(chrs[i]);
				} else {
					if (chrs[i] == '"'){
						// A quote in the middle of an unquoted field, as in `ab"c`, is rejected.
						if (i>0 && chrs[i-1]!=delimiter){
							String msg = "failed to parse row#"+ rowIdx + "[" + src + "] at " + i;
							log.error(msg);
							throw new ReportException(msg);
						} else {
							inQuote = true;
						}
					} else if (chrs[i] == delimiter && lastIndex != i){
						items.add(new String(chrs, lastIndex+1, i-lastIndex-1));
						lastIndex = i;
					}

					// The last unquoted item is added at the final character, so a trailing
					// delimiter yields an empty item: "a," gives ["a", ""].
					if (i==chrs.length-1){
						items.add(new String(chrs, lastIndex+1, i-lastIndex));
					}
				}
			}

			if (inQuote){
				if (maybeAppend){
					return null;
				} else {
					String msg = "failed to parse row#"+ rowIdx + "["+src+"]: quote unclosed.";
					log.error(msg);
					throw new ReportException(msg);
				}
			}

		} else {
			// With quoting off, the text is split at the literal separator; the limit keeps
			// trailing empty items (up to 10000 parts), e.g. "a,," gives ["a","",""].
			return Arrays.asList(src.split(Pattern.quote(delimiter + ""), 10000));
		}

		return items;
	}

	/**
	 * Reads one character at a time until the whole lineSeperaters sequence has been seen and
	 * strips it, so any multi-character separator such as "\r\n" works on every platform. It
	 * returns null only when end of file comes before any character, returns a final unterminated
	 * line as it stands, and returns "" for an empty line.
	 */
	private String readLine(BufferedReader reader, char[] lineSeperaters) throws IOException {
		int chr = reader.read();
		if (chr == -1) return null;

		int matchLength = 0;
		StringBuffer sb = new StringBuffer();

		while(chr != -1){
			if (chr == lineSeperaters[matchLength]){
				if (matchLength==lineSeperaters.length-1) {
					// The current character has not been appended yet, so only the matchLength
					// characters matched before it are removed. For example, "ab\r\n" holds "ab\r"
					// when '\n' arrives and is cut back to "ab".
					sb.setLength(sb.length()-matchLength);
					break;
				} else {
					matchLength++;
				}
			} else {
				matchLength = 0;
			}

			sb.append((char)chr);
			chr = reader.read();
		}

		return sb.toString();
	}

	private class FakeItem {
		public String fakeWord;
		public int start = 1;
		public int step = 1;
		public String format;
		public String format2;
		/**
		 * Written for a missing or null value on export and turned back into null on import.
		 */
		public String nullStr = "null";

		public FakeItem(String prefix, String fakeWord, Map<String, String> opts, Map<String, String> backOpts){
			this.fakeWord = fakeWord;

			String key = null;

			if ("data.".equals(prefix) && "@ROWNUM".equals(fakeWord)){
				key = prefix + fakeWord + ".start";
				if (opts.containsKey(key)){
					backOpts.remove(key);
					try{
						start = Integer.parseInt(opts.get(key));
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						throw new ReportException(e);
					}
				}

				key = prefix + fakeWord + ".step";
				if (opts.containsKey(key)){
					backOpts.remove(key);
					try{
						step = Integer.parseInt(opts.get(key));
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						throw new ReportException(e);
					}
				}
			}

			key = prefix + fakeWord + ".format";
			if (opts.containsKey(key)){
				backOpts.remove(key);
				// The option becomes a MessageFormat element: "number,#,##0" gives
				// "{0,number,#,##0}". format2 adds "{1}" to catch text left over after the typed
				// part when parsing.
				this.format =  "{0,"+opts.get(key)+"}";
				this.format2 = "{0,"+opts.get(key)+"}{1}";
			}

			key = prefix + fakeWord + ".null";
			if (opts.containsKey(key)){
				backOpts.remove(key);
				this.nullStr = opts.get(key);
			}
		}

		/**
		 * Integer.MIN_VALUE marks that no row number has been issued yet.
		 */
		public final static int ROWNUM_READY = Integer.MIN_VALUE;

		public int getCurrRowNum(int prevRowNum){
			int rowNum;
			if (prevRowNum == ROWNUM_READY){
				rowNum = start;
			} else {
				rowNum = prevRowNum + step;
			}

			return rowNum;
		}

		/**
		 * The format also applies to the row number; for example, "{0,number,000}" turns row 7
		 * into "007".
		 */
		public String getRealString(int rowNum){
			Object obj = rowNum;
			if (format == null) {
				return obj.toString();
			}

			return MessageFormat.format(format, obj);
		}

		/**
		 * The caller map is checked first and the DAO map second, so a key that is missing or null
		 * in the caller map falls through to the DAO row. With "{0,number,#,##0}", 1234567 becomes
		 * "1,234,567" in an English locale.
		 */
		public String getRealString(Map<String, Object> inputDataMap, Map<String, Object> daoDataMap){
			Object obj = null;
			if (inputDataMap != null){
				obj = inputDataMap.get(fakeWord);
			}
			if (obj == null && daoDataMap != null){
				obj = daoDataMap.get(fakeWord);
			}

			if (obj == null){
				return nullStr;
			}

			if (format == null) {
				return obj.toString();
			}

			return MessageFormat.format(format, obj);
		}
	}

	/**
	 * One item of a band: export uses getCsvString, and import uses parseData with patterns built
	 * lazily by prepareParse.
	 */
	private class CsvItem {
		public CsvTemplate tpl;
		public String itemStr;
		public List<FakeItem> fakeItems = new ArrayList<FakeItem>();

		/**
		 * format4Str is itemStr with each fake word replaced by {i}. format4Obj does the same
		 * using each word's typed format and adds a trailing {n} to catch leftover text. It is
		 * volatile and written last, so a non-null value shows that setup is complete.
		 */
		public String format4Str = null;
		public volatile String format4Obj = null;

		public CsvItem(CsvTemplate tpl, String itemStr){
			this.tpl = tpl;
			this.itemStr = itemStr;
		}

		/**
		 * Three quote modes are handled here. "always" quotes every item and doubles inner quotes;
		 * "none" writes the text exactly as filled. An unset mode or "default" quotes only text
		 * that contains the separator, CR, LF or a quote. For example, `say "hi"` is written as
		 * `"say ""hi"""`.
		 */
		public String getCsvString(Map<String, String> fakeMap){
			String str = StringUtil.replace(this.itemStr, fakeMap);

			boolean toQuote = false;

			if (!StringUtil.isEmpty(tpl.itemQuote) && !"default".equalsIgnoreCase(tpl.itemQuote)){
				if ("always".equalsIgnoreCase(tpl.itemQuote)){
					if (str.indexOf('"') >= 0){
						str = str.replace("\"", "\"\"");
					}

					toQuote = true;
				}
			} else {

				toQuote = str.indexOf(tpl.itemSeparator) >= 0
					|| str.indexOf('\r') >= 0
					|| str.indexOf('\n') >= 0;

				if (str.indexOf('\"') >= 0){
					str = str.replace("\"", "\"\"");
					toQuote = true;
				}

			}

			if (toQuote){
				str = '"' + str + '"';
			}

			return str;
		}

		/**
		 * Fills data with one value per placeholder in this item. An empty item sets them all to
		 * null, and so does a value equal to its nullStr. Parsing first tries the typed formats; if
		 * that fails it parses as strings and then applies nullStr and each format separately.
		 */
		public void parseData(String item, Map<String, Object> data, String rowIdx){

			// Lazy one-time setup; prepareParse sets fakeItems and format4Str before format4Obj, and
			// its own check makes a concurrent second call return early.
			if (this.format4Obj == null){
				this.prepareParse();
			}

			// An empty field, including an empty quoted field, sets every word of this item to
			// null.
			if (item.length() == 0){
				for(FakeItem fi : fakeItems){
					data.put(fi.fakeWord, null);
				}
				return;
			}

			// parse with the typed formats first

			try{
				// The pattern has one more element than there are words, and that last element
				// takes any text left after the typed parts. For example, "{0,number}{1}" applied
				// to "12kg" gives 12 and "kg", and the non-empty rest sends the item to the
				// fallback below.
				MessageFormat mf = new MessageFormat(this.format4Obj);
				Object[] objs = mf.parse(item);
				if (!"".equals(objs[objs.length-1])){
					throw new Exception();
				}

				for(int i=0; i<objs.length-1; i++){
					FakeItem fi = fakeItems.get(i);
					// A value without a format parses as its text, so its null marker is checked here too.
					data.put(fi.fakeWord, fi.nullStr.equals(objs[i]) ? null : objs[i]);
				}

				return;
			} catch (Exception e){
				//failed, continue
			}

			// fall back to plain strings, then apply null markers and formats per value

			Object[] objs = null;
			try{
				MessageFormat mf = new MessageFormat(this.format4Str);
				objs = mf.parse(item);
			} catch (Exception e) {
				throw new ReportException("Failed to parse row#"+rowIdx+" item: "+item, e);
			}

			// Every format built by FakeItem contains a comma, so this branch runs whenever a word
			// has a format and parses that one value again with format2, to report the exact word
			// and any leftover text.
			for(int i=0; i<objs.length; i++){
				FakeItem fi = fakeItems.get(i);
				if (fi.nullStr.equals(objs[i])){
					data.put(fi.fakeWord, null);
				} else if (fi.format != null && fi.format.indexOf(',')!=-1){
					try{
						MessageFormat mf = new MessageFormat(fi.format2);
						Object[] objs1 = mf.parse(objs[i].toString());
						if ("".equals(objs1[1])){
							data.put(fi.fakeWord, objs1[0]);
						} else {
							throw new ReportException("Failed to parse row#"+rowIdx+" string ["+objs[i]+"] with key ["+fi.fakeWord+"]. Unnecessary: " + objs1[1]);
						}
					} catch (Exception e) {
						if (e instanceof ReportException){
							throw (ReportException)e;
						} else {
							throw new ReportException("Failed to parse row#"+rowIdx+" string ["+objs[i]+"] with key ["+fi.fakeWord+"]", e);
						}
					}
				} else {
					// Words without a format keep the matched text as a String.
					data.put(fi.fakeWord, objs[i]);
				}
			}
		}

		/**
		 * synchronized together with the format4Str check, so the patterns are built at most once
		 * per item. Fake words are numbered in the order getFakeWords returns them. For example,
		 * an item with words A and B, where B has format "number", gives format4Str "{0}-{1}" and
		 * format4Obj "{0}-{1,number}{2}".
		 */
		private synchronized void prepareParse(){
			if (this.format4Str != null) return;

			Collection<String> fakeWords = StringUtil.getFakeWords(this.itemStr);

			Map<String, String> replaceMap4Str = new HashMap<String, String>();
			Map<String, String> replaceMap4Obj = new HashMap<String, String>();
			int i = 0;
			List<FakeItem> fakeItemList = new ArrayList<FakeItem>();
			for(String word : fakeWords){
				FakeItem fi = this.tpl.dataFakeItemMap.get(word);
				fakeItemList.add(fi);
				replaceMap4Str.put(word, "{"+i+"}");
				if (fi.format == null){
					replaceMap4Obj.put(word, "{"+i+"}");
				} else {
					// Every format starts with "{0,", so the first "0," is the argument index and
					// gets renumbered, as "{0,number}" becomes "{1,number}" for index 1.
					replaceMap4Obj.put(word, fi.format.replaceFirst("0,", i + ","));
				}
				i++;
			}
			this.fakeItems = fakeItemList;
			this.format4Str = StringUtil.replace(this.itemStr, replaceMap4Str);
			// Assigned last, after fakeItems and format4Str, because parseData uses this field to
			// decide whether setup has run.
			this.format4Obj = StringUtil.replace(this.itemStr, replaceMap4Obj) + "{" + i + "}";

		}
	}

	/**
	 * Parses a template resource in two passes: the first reads with the platform default charset
	 * only to find file.encoding, and the second re-reads the file with that encoding. A
	 * "[title]", "[header]" or "[data]" line makes the next non-comment line that band's text; all
	 * other lines are read as key=value options.
	 */
	private class CsvTemplate {

		public String titleBand = null;
		public String headerBand = null;
		public String dataBand = null;

		public List<FakeItem> titleFakeItems = new ArrayList<FakeItem>();
		public List<FakeItem> headerFakeItems = new ArrayList<FakeItem>();
		public List<FakeItem> dataFakeItems = new ArrayList<FakeItem>();
		public Map<String, FakeItem> dataFakeItemMap = new HashMap<String, FakeItem>();

		public CsvItem titleCsvItem = null;
		public List<CsvItem> headerCsvItems = new ArrayList<CsvItem>();
		public List<CsvItem> dataCsvItems = new ArrayList<CsvItem>();

		public String encoding = null;
		public boolean continueOnParseError;
		public String lineSeparator = null;
		public char[] lineSeparators = null;
		public String itemSeparator = null;
		public String itemQuote = null;

		public int dataLimit = 0;

		public String sqlId = null;
		public Map<String, Object> sqlParameters = null;

		public CsvTemplate(String templateName){
			log.info("CsvTemplate init start: " + templateName);

			String templatePath = null;

			// A "/" is inserted unless the folder already ends with "/", "\" or ".";
			// templateFolder must be set before the first template is built.
			boolean endsWithSeparator = CsvReportService.this.templateFolder.endsWith("/") || CsvReportService.this.templateFolder.endsWith(".") || CsvReportService.this.templateFolder.endsWith("\\");
			if (endsWithSeparator) {
				templatePath = CsvReportService.this.templateFolder + templateName;
			} else {
				templatePath = CsvReportService.this.templateFolder + "/" + templateName;
			}

			//encoding
			InputStream inputStream = null;
			InputStreamReader inputReader = null;
			BufferedReader reader = null;
			try {
				// The path is resolved through the application context's getResource, so any
				// location string that context accepts can be used.
				inputStream = ApplicationContextUtil.getContext().getResource(templatePath).getInputStream();
				inputReader = new InputStreamReader(inputStream);
				reader = new BufferedReader(inputReader);

				String line;
				// The first pass stops at the first file.encoding line; that line needs exactly
				// one '='.
				while ((line = reader.readLine()) != null) {
    				if (line.length()>0 && !line.startsWith("#")) {
    					String[] items = line.split("=");
    					if (items.length == 2 && "file.encoding".equals(items[0].trim())){

    						this.encoding = items[1].trim();
    						break;
    					}
                	}

				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new ReportException(e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
				if (inputReader != null) {
					try {
						inputReader.close();
					} catch (Exception e) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}

			//encoding
			if (this.encoding == null)
				this.encoding = System.getProperty("file.encoding");

			Map<String, String> opts = new HashMap<String, String>();

			//advanced
			inputStream = null;
			inputReader = null;
			reader = null;
			try {
				inputStream = ApplicationContextUtil.getContext().getResource(templatePath).getInputStream();
				inputReader = new InputStreamReader(inputStream, this.encoding);
				reader = new BufferedReader(inputReader);

				String bandFlagLine = null;
				String currLine = null;
				while ((currLine = reader.readLine()) != null) {
					if (currLine.length() == 0 || currLine.startsWith("#")) {
						continue;
					}

					// Spaces are removed only to recognise section markers; band text keeps its
					// spaces.
					String tmp = currLine.replace(" ", "");
					if (tmp.startsWith("[")) {
						if ("[title]".equals(tmp) || "[header]".equals(tmp) || "[data]".equals(tmp)) {
							bandFlagLine = tmp;
							continue;
						} else if ("[option]".equals(tmp)) {
							bandFlagLine = null;
							continue;
						}
					}

					// A band takes exactly one line, after which reading returns to option mode.
					// The escapes \r, \n and \t become real characters, and a repeated section
					// replaces the earlier band.
					if (bandFlagLine != null) {
						if ("[title]".equals(bandFlagLine)) {
							currLine = currLine.replace("\\r", "\r");
							currLine = currLine.replace("\\n", "\n");
							currLine = currLine.replace("\\t", "\t");
							this.titleBand = currLine;
							bandFlagLine = null;
		    				continue;
						} else if ("[header]".equals(bandFlagLine)) {
							currLine = currLine.replace("\\r", "\r");
							currLine = currLine.replace("\\n", "\n");
							currLine = currLine.replace("\\t", "\t");
							this.headerBand = currLine;
							bandFlagLine = null;
		    				continue;
						} else if ("[data]".equals(bandFlagLine)) {
							currLine = currLine.replace("\\r", "\r");
							currLine = currLine.replace("\\n", "\n");
							currLine = currLine.replace("\\t", "\t");
							this.dataBand = currLine;
							bandFlagLine = null;
	    					continue;
						}
					}

					// A line with more than one '=' splits into more than two parts and is logged
					// as ignored.
					String[] items = currLine.split("=");
					if (items.length == 2) {
						String key = items[0].trim();
						String value = items[1];
						// Values for keys containing ".separator" or ".null" are not trimmed, so
						// "item.separator= " keeps a space separator and null markers can contain
						// spaces.
						if (!(key.indexOf(".separator")>=4) && !(key.indexOf(".null") >=6)) {
							value = value.trim();
						}

						value = value.replace("\\r", "\r");
						value = value.replace("\\n", "\n");
						value = value.replace("\\t", "\t");
						opts.put(key, value);
					} else if (items.length == 1 && items[0].indexOf(".null") > 5) {
						opts.put(items[0].trim(), "");
					} else {
						log.warn("csv config row ignore: " + currLine);
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new ReportException(e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
				if (inputReader != null) {
					try {
						inputReader.close();
					} catch (Exception e) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}

			String msg = null;

			if (this.dataBand == null){
				msg = "no [data] specified.";
				log.error(msg);
				throw new ReportException(msg);
			}

			// backOpts is a copy from which every recognised key is removed, so what is left can
			// be warned about at the end; opts stays complete for FakeItem lookups.
			Map<String, String> backOpts = new HashMap<String, String>(opts);

			backOpts.remove("file.encoding");

			// Only "true" or "yes", in any case, turn the option on; otherwise it stays false.
			String continueOnError = backOpts.remove("line.continueOnParseError");
			if (continueOnError != null){
				this.continueOnParseError = continueOnError.equalsIgnoreCase("true") || continueOnError.equalsIgnoreCase("yes");
			}

			// The same sequence is written after each exported line and matched by readLine on
			// import; an escaped "\r\n" in the file gives a two-character separator.
			this.lineSeparator = backOpts.remove("line.separator");
			if (this.lineSeparator == null){
				this.lineSeparator = System.getProperty("line.separator");
			}
			this.lineSeparators = this.lineSeparator.toCharArray();

			this.itemSeparator = backOpts.remove("item.separator");
			if (StringUtil.isEmpty(this.itemSeparator)){
				// Without item.separator, it is inferred by comparing item counts in header and
				// data bands; comma wins unless tab splits the header into more items, so a
				// single-column template gets comma. With no header band both counts stay 0,
				// so inference always fails.
				int headerCommaCount = 0;
				int headerTabCount = 0;
				int dataCommaCount = 0;
				int dataTabCount = 0;
				if (!StringUtil.isEmpty(this.headerBand)){
					headerCommaCount = this.headerBand.split(",").length;
					headerTabCount = this.headerBand.split("\t").length;
				}
				if (!StringUtil.isEmpty(this.dataBand)){
					dataCommaCount = this.dataBand.split(",").length;
					dataTabCount = this.dataBand.split("\t").length;
				}

				// Header "A,B" with data "x,y" gives 2 parts each for comma and 1 each for tab, so
				// comma is chosen. "A\tB" with "x\ty" gives comma counts 1 and tab counts 2, so
				// the first test fails and tab is chosen.
				if (headerCommaCount>0 && headerCommaCount>=headerTabCount && headerCommaCount==dataCommaCount){
					this.itemSeparator = ",";
				} else if (headerTabCount>0 && headerTabCount==dataTabCount){
					this.itemSeparator = "\t";
				} else {
					msg = "failed to parse item.separator.";
					log.error(msg);
					throw new ReportException(msg);
				}
			} else {
				// Any single character is allowed, because splitting and parsing use only
				// charAt(0).
				if (this.itemSeparator.length()>1){
					msg = "item.separator length error: " + this.itemSeparator.length();
					log.error(msg);
					throw new ReportException(msg);
				}
			}

			this.itemQuote = backOpts.remove("item.quote");
			if (!StringUtil.isEmpty(this.itemQuote)){
				if (!("always".equalsIgnoreCase(this.itemQuote) || "none".equalsIgnoreCase(this.itemQuote) || "default".equalsIgnoreCase(this.itemQuote))){
					msg = "item.quote error: " + this.itemQuote;
					log.error(msg);
					throw new ReportException(msg);
				}
			}

			// data.limit must be an integer; 0 or a negative value means no limit.
			if (backOpts.containsKey("data.limit")){
				try {
					this.dataLimit = Integer.parseInt(backOpts.remove("data.limit"));
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					throw new ReportException(e);
				}
			}

			// Parameter names and values are JSON arrays paired by position. For example, names
			// ["id","type"] with values [5,"A"] give id=5 and type=A. Empty arrays leave
			// sqlParameters null, and without data.sql.id these keys stay in backOpts and are
			// logged as ignored.
			this.sqlId = backOpts.remove("data.sql.id");
			if (!StringUtil.isEmpty(this.sqlId)){
				String sqlParameterNames = backOpts.remove("data.sql.parameter.names");
				if (!StringUtil.isEmpty(sqlParameterNames)) {
					String sqlParameterValues = backOpts.remove("data.sql.parameter.values");
					if (StringUtil.isEmpty(sqlParameterValues)){
						msg = "no data.sql.parameter.values specified.";
						log.error(msg);
						throw new ReportException(msg);
					}

					JSON json = new JSON();
					List<String> names = null;
					List<Object> values = null;
					try {
						names = json.parse(sqlParameterNames);
						values = json.parse(sqlParameterValues);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						throw new ReportException(e);
					}
					if (names.size() != values.size()){
						msg = "parameter names and values mismatch.";
						log.error(msg);
						throw new ReportException(msg);
					}

					if (names.size()>0){
						this.sqlParameters = new HashMap<String, Object>();
						for(int i=0; i<names.size(); i++){
							this.sqlParameters.put(names.get(i), values.get(i));
						}
					}
				}
			}

			// The separator and quote mode also split the header and data lines, so band text
			// follows the same quoting rules as file lines.
			char delimiter = this.itemSeparator.charAt(0);
			boolean maybeQuoted = !"none".equalsIgnoreCase(this.itemQuote);

			Collection<String> fakeTitleWords = StringUtil.getFakeWords(this.titleBand);
			for(String titleWord : fakeTitleWords){
				backOpts.remove(titleWord);

				// Title words use the "header." option prefix, just like header words.
				FakeItem fakeItem = new FakeItem("header.", titleWord, opts, backOpts);
				this.titleFakeItems.add(fakeItem);
			}
			if (this.titleBand != null){
				// A title wrapped entirely in quotes is unwrapped and its doubled quotes
				// collapsed, because getCsvString quotes it again on output; for example, `"Report
				// ""A"""` becomes `Report "A"`.
				if (maybeQuoted){
					String tmp = this.titleBand.trim();
					if (tmp.indexOf('"')==0 && tmp.lastIndexOf('"')==tmp.length()-1){
						tmp = tmp.substring(1, tmp.length()-1);
						tmp = tmp.replace("\"\"", "\"");
						this.titleBand = tmp;
					}
				}
				this.titleCsvItem = new CsvItem(this, this.titleBand);
			}

			Collection<String> fakeHeaderWords = StringUtil.getFakeWords(this.headerBand);
			for(String word : fakeHeaderWords){
				backOpts.remove(word);

				FakeItem fakeItem = new FakeItem("header.", word, opts, backOpts);
				this.headerFakeItems.add(fakeItem);
			}

			// maybeAppend is false here, so an unclosed quote in a band throws instead of
			// returning null; a missing header band gives no items.
			List<String> headerItems = split(this.headerBand, delimiter, maybeQuoted, false, "headerDef");
			for(String item : headerItems){
				this.headerCsvItems.add(new CsvItem(this, item));
			}

			Collection<String> fakeDataWords = StringUtil.getFakeWords(this.dataBand);
			for(String word : fakeDataWords){
				backOpts.remove(word);

				FakeItem fakeItem = new FakeItem("data.", word, opts, backOpts);
				this.dataFakeItems.add(fakeItem);
				// CsvItem.prepareParse looks up each data word's FakeItem in this map to get its
				// format.
				this.dataFakeItemMap.put(word, fakeItem);
			}

			List<String> dataItems = split(this.dataBand, delimiter, maybeQuoted, false, "dataDef");
			for(String item : dataItems){
				this.dataCsvItems.add(new CsvItem(this, item));
			}
			// Any option that no step above consumed is logged as ignored.
			for(Map.Entry<String,String> kv : backOpts.entrySet()){
				log.warn("csv config row ignore: " + kv.getKey() + "=" + kv.getValue());
			}

			log.info("CsvTemplate init end: " + templateName);
		}
	}

	/**
	 * One imported row: data holds the parsed values, or exp holds the failure when
	 * continueOnParseError kept the row; raw is always the joined row text.
	 */
	public static class CsvRow {
		private String raw;
		private Exception exp;
		private Map<String,Object> data;

		public String getRaw(){ return this.raw; }
		public Exception getExp(){ return this.exp; }
		public Map<String,Object> getData(){ return this.data; }

		public CsvRow(String raw, Map<String,Object> data){
			this.raw = raw;
			this.data = data;
		}

		public CsvRow(String raw, Exception exp){
			this.raw = raw;
			this.exp = exp;
		}

	}

	/**
	 * The import result of importFromFileSimply: the split strings or the exception, together with
	 * the joined row text, exposed both as public fields and through getters.
	 */
	public static class CsvRowS {
		public String raw;
		public Exception exp;
		public String[] data;

		public String getRaw(){ return this.raw; }
		public Exception getExp(){ return this.exp; }
		public String[] getData(){ return this.data; }

		public CsvRowS(String raw, String[] data){
			this.raw = raw;
			this.data = data;
		}

		public CsvRowS(String raw, Exception exp){
			this.raw = raw;
			this.exp = exp;
		}
	}

}
