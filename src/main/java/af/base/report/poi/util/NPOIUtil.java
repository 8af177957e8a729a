package af.base.report.poi.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Cell and range helpers of the Excel reports, on POI.
 */
public class NPOIUtil {

	/**
	 * The cell's value: String, Double, Date (date formats), Boolean, or "=" and the formula; null for
	 * a blank or error cell.
	 */
	public static Object GetCellValue(Cell cell) {
		// A FORMULA cell returns its text, not its cached result, so CopyRange can set the formula
		// again.
		switch (cell.getCellType()) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : (Object) cell.getNumericCellValue();
		case BOOLEAN:
			return cell.getBooleanCellValue();
		case FORMULA:
			return "=" + cell.getCellFormula();
		default:
			return null;
		}
	}

	/**
	 * Sets the value by its type: numbers, booleans, dates and calendars as such, anything else as text.
	 */
	public static void SetCellValue(Cell cell, Object value) {
		if (value == null) {
			// Null blanks the cell and keeps its style.
			cell.setBlank();
		} else if (value instanceof Number) {
			// Excel holds numbers as doubles, so every Number is stored as its double value.
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else if (value instanceof Calendar) {
			cell.setCellValue((Calendar) value);
		} else {
			cell.setCellValue(value.toString());
		}
	}

	/**
	 * The merged region that holds the cell, or null.
	 */
	public static CellRangeAddress GetCellRangeAddress(Cell cell) {
		// Returns the first region that contains the cell.
		for (CellRangeAddress address : cell.getSheet().getMergedRegions()) {
			if (address.isInRange(cell)) {
				return address;
			}
		}
		return null;
	}

	/**
	 * Empties the cells of the area; their styles stay.
	 */
	public static void ClearRange(Sheet sheet, CellRangeAddress range) {
		for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
			Row row = sheet.getRow(r);
			// A missing row has nothing to clear. No cells are created.
			for (int c = range.getFirstColumn(); row != null && c <= range.getLastColumn(); c++) {
				Cell cell = row.getCell(c);
				if (cell != null) {
					cell.setBlank();
				}
			}
		}
	}

	/**
	 * The last row that has a cell within columns firstCol .. lastCol; -1 when none.
	 */
	public static int GetLastRowNum(Sheet sheet, int firstCol, int lastCol) {
		// The scan runs from the bottom up, so the first hit is the answer. getLastRowNum alone
		// may count rows with no cell in these columns.
		for (int r = sheet.getLastRowNum(); r >= 0; r--) {
			Row row = sheet.getRow(r);
			for (int c = firstCol; row != null && c <= lastCol; c++) {
				if (row.getCell(c) != null) {
					return r;
				}
			}
		}
		return -1;
	}

	/**
	 * The last column that has a cell in any row; -1 when none.
	 */
	public static int GetLastColNum(Sheet sheet) {
		int last = -1;
		for (Row row : sheet) {
			// getLastCellNum is one past the last cell and -1 for an empty row, so an empty row
			// never raises last.
			last = Math.max(last, row.getLastCellNum() - 1);
		}
		return last;
	}

	/**
	 * Copies the area's values, styles and merged regions to toRow / toCol of dest. With cut the area
	 * is emptied first, so the block moves, also onto an area that overlaps it.
	 */
	public static void CopyRange(Sheet src, CellRangeAddress range, Sheet dest, int toRow, int toCol, boolean cut) {
		// Offsets from source to target. Cells and merged regions share them.
		int rowShift = toRow - range.getFirstRow();
		int colShift = toCol - range.getFirstColumn();
		// Everything is read before anything is written. An overlapping target therefore cannot
		// overwrite cells not yet read.
		List<Cell> cells = new ArrayList<Cell>();
		List<int[]> positions = new ArrayList<int[]>();
		List<Object> values = new ArrayList<Object>();
		List<CellStyle> styles = new ArrayList<CellStyle>();
		for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
			Row row = src.getRow(r);
			for (int c = range.getFirstColumn(); row != null && c <= range.getLastColumn(); c++) {
				Cell cell = row.getCell(c);
				if (cell != null) {
					cells.add(cell);
					// The third slot is 1 for a formula, whose text is set again instead of a
					// value.
					positions.add(new int[] { r + rowShift, c + colShift, cell.getCellType() == CellType.FORMULA ? 1 : 0 });
					values.add(GetCellValue(cell));
					styles.add(cell.getCellStyle());
				}
			}
		}
		// Taken before the cut, which removes these regions from src.
		List<CellRangeAddress> merged = GetMergedAddress(src, range);
		if (cut) {
			// Clearing the source first lets the block land on an area that overlaps it.
			for (Cell cell : cells) {
				cell.getRow().removeCell(cell);
			}
			// Runs backwards because removing a region shifts the indexes of those after it.
			for (int i = src.getNumMergedRegions() - 1; i >= 0; i--) {
				if (merged.contains(src.getMergedRegion(i))) {
					src.removeMergedRegion(i);
				}
			}
		}
		for (int i = 0; i < positions.size(); i++) {
			int[] position = positions.get(i);
			Row row = dest.getRow(position[0]) == null ? dest.createRow(position[0]) : dest.getRow(position[0]);
			Cell cell = row.createCell(position[1]);
			cell.setCellStyle(styles.get(i));
			if (position[2] == 1) {
				// Drops the leading "=" that GetCellValue added. The formula text is otherwise set
				// as read.
				cell.setCellFormula(values.get(i).toString().substring(1));
			} else {
				SetCellValue(cell, values.get(i));
			}
		}
		// Merged regions move by the same shift. Without cut, the source regions stay as well.
		for (CellRangeAddress address : merged) {
			dest.addMergedRegion(new CellRangeAddress(address.getFirstRow() + rowShift, address.getLastRow() + rowShift,
					address.getFirstColumn() + colShift, address.getLastColumn() + colShift));
		}
	}

	/**
	 * The merged regions that lie wholly inside the area.
	 */
	public static List<CellRangeAddress> GetMergedAddress(Sheet sheet, CellRangeAddress range) {
		List<CellRangeAddress> list = new ArrayList<CellRangeAddress>();
		for (CellRangeAddress address : sheet.getMergedRegions()) {
			// A region only partly inside the area is left out, so it is neither copied nor
			// removed.
			if (range.isInRange(address.getFirstRow(), address.getFirstColumn())
					&& range.isInRange(address.getLastRow(), address.getLastColumn())) {
				list.add(address);
			}
		}
		return list;
	}
}
