/*
 * Turns .xls and .xlsx workbooks into plain nested collections and offers helpers for building
 * sheets. The read methods pick a POI workbook class by file extension through getWorkbook, then
 * readSheet, readRow and getCellValue flatten each sheet into a list of rows, each a list of cell
 * values, keyed by sheet name. The writing helpers work on an already open workbook: copyRow calls
 * copyCell for every cell present in a row and can also copy merged regions, while mergeCells and
 * autoSizeColumn adjust layout.
 */
package com.jalderia.upm.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtil {
	private static Logger logger = Logger.getLogger(ExcelUtil.class);
	
	/**
	 * Compared with everything from the last dot of the file name onward, dot included and
	 * case-sensitive, so a name ending in ".XLS" falls to the error branch.
	 */
	private static final String PREFIX_XLS = ".xls";
	private static final String PREFIX_XLSX = ".xlsx";
	
	/**
	 * Maps each sheet name to the row list built by readSheet; being a HashMap, the result does
	 * not keep the workbook's sheet order.
	 */
	public static Map<String, Object> read(File excelFile) {
		Map<String, Object> sheetMap = new HashMap<String, Object>();
		
		Workbook wb = getWorkbook(excelFile);
		int sheetCnt = wb.getNumberOfSheets();
		for (int i=0; i<sheetCnt; i++) {
			Sheet sheet = wb.getSheetAt(i);
			String sheetName = sheet.getSheetName();
			sheetMap.put(sheetName, readSheet(sheet));
		}
		
		return sheetMap;
	}
	
	/**
	 * Same as the File variant, but the format comes from fileName while the bytes come from is;
	 * the stream is not closed here.
	 */
	public static Map<String, Object> read(InputStream is, String fileName) {
		Map<String, Object> sheetMap = new HashMap<String, Object>();
		
		Workbook wb = getWorkbook(is, fileName);
		int sheetCnt = wb.getNumberOfSheets();
		for (int i=0; i<sheetCnt; i++) {
			Sheet sheet = wb.getSheetAt(i);
			String sheetName = sheet.getSheetName();
			sheetMap.put(sheetName, readSheet(sheet));
		}
		
		return sheetMap;
	}
	
	/**
	 * Chooses HSSF for .xls and XSSF for .xlsx. Any failure, including an unknown extension or a
	 * name with no dot (substring(-1) throws), is logged and yields null. The stream can be closed
	 * in finally because both workbook constructors have read it in full by then.
	 */
	public static Workbook getWorkbook(File excelFile) {
		Workbook workbook = null;
		InputStream fis = null;
		
		try {
			fis = new FileInputStream(excelFile);
			
			String fileName = excelFile.getName();
			String prefix = fileName.substring(fileName.lastIndexOf("."));
			switch (prefix) {
			case PREFIX_XLS :
				workbook = new HSSFWorkbook(fis);
				break;
			case PREFIX_XLSX :
				workbook = new XSSFWorkbook(fis);
				break;
			default :
				throw new Exception("文件类型错误");
			}
			
		} catch (Exception e) {
			logger.error(e.toString());
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		return workbook;
	}

	private static List<Object> readSheet(Sheet sheet) {
		// getLastRowNum is zero-based, so adding one gives the number of row slots: a sheet whose
		// only rows are 0 and 2 gives rowCnt 3.
		int rowCnt = sheet.getLastRowNum()+1;
		List<Object> dataRowList = new ArrayList<Object>(rowCnt);
		
		for (int i=0; i<rowCnt; i++) {
			Row row = sheet.getRow(i);
			// Undefined rows become empty lists so a row's list index always equals its sheet row
			// index; in the example above, index 1 is an empty list.
			dataRowList.add(row == null ? new ArrayList<Object>() : readRow(row));
		}
		
		return dataRowList;
	}
	
	private static List<Object> readRow(Row row) {
		// getLastCellNum is the last cell index plus one, or -1 for a row with no cells; Math.max
		// keeps the capacity legal, and the loop then does not run.
		int cellCnt = row.getLastCellNum();
		List<Object> cellList = new ArrayList<Object>(Math.max(cellCnt, 0));
		
		for (int i=0; i<cellCnt;i++) {
			// Gaps inside the row give null entries, which keeps every value at its column
			// position.
			Cell cell = row.getCell(i);
			cellList.add(getCellValue(cell));
		}
		
		return cellList;
	}
	
	private static Object getCellValue(Cell cell) {
		Object cellValue = null;		
		
		// undefined cells come back from getCell as null
		if (cell == null) {
			return cellValue;
		}
		
		// Results are a trimmed String, a java.util.Date for date-formatted numbers, a Double for
		// other numbers, or a Boolean; formula, blank and error cells fall to the default and
		// yield null.
		switch (cell.getCellTypeEnum()) {
		case STRING :
			cellValue = StringUtils.trim(cell.getStringCellValue());
			break;
			
		case NUMERIC :
			if (DateUtil.isCellDateFormatted(cell)) {
				cellValue = cell.getDateCellValue();
			} else {
				cellValue = cell.getNumericCellValue();
			}
			break;
			
		case BOOLEAN :
			cellValue = cell.getBooleanCellValue();
			break;
			
		default: 
			break;
		}

		return cellValue;
	}
	
	/**
	 * Stream-based twin of getWorkbook(File): same extension rule and null on any failure, but the
	 * caller keeps ownership of is.
	 */
	private static Workbook getWorkbook(InputStream is, String fileName) {
		Workbook workbook = null;
		
		try {			
			String prefix = fileName.substring(fileName.lastIndexOf("."));
			switch (prefix) {
			case PREFIX_XLS :
				workbook = new HSSFWorkbook(is);
				break;
			case PREFIX_XLSX :
				workbook = new XSSFWorkbook(is);
				break;
			default :
				throw new Exception("文件类型错误");
			}
			
		} catch (Exception e) {
			logger.error(e.toString());
			e.printStackTrace();
		} finally {
			if (workbook != null) {
				try {
					workbook.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		return workbook;
	}
	
	public static void mergeCells(Sheet sheet, int startRowNO, int endRowNO, int startCellNO, int endCellNO) {
		// Indexes are zero-based and inclusive; a one-cell range is skipped, so (2,2,1,1) adds
		// nothing while (2,3,1,1) merges two rows of column 1.
		if (startRowNO != endRowNO || startCellNO != endCellNO) {
			CellRangeAddress cra =new CellRangeAddress(startRowNO, endRowNO, startCellNO, endCellNO);
	        sheet.addMergedRegion(cra);
		}
	}
	
	/**
	 * Copies height, styles, comments and cell types only, with neither values nor merged regions.
	 */
	public static void copyRow(Workbook wb, Row fromRow, Row toRow) {
		copyRow(wb, fromRow, toRow,Boolean.valueOf(false), false);
	}
	
	public static void copyRow(Workbook wb, Row fromRow, Row toRow, Boolean copyMergeCell, boolean copyValueFlag) {
		toRow.setHeight(fromRow.getHeight());
		
		// cellIterator visits only physically present cells, so gaps in fromRow stay gaps in
		// toRow; each copy keeps its source column index.
		Iterator<?> cellIt = fromRow.cellIterator();
		while(cellIt.hasNext()) {
			Cell tmpCell = (Cell)cellIt.next();
			Cell newCell = toRow.createCell(tmpCell.getColumnIndex());
			copyCell(wb, tmpCell, newCell, copyValueFlag);
		}
		
		if(copyMergeCell.booleanValue()) { 
			Sheet worksheet = fromRow.getSheet();
			  
			// A merged region starting on fromRow is re-created at toRow with the same row span
			// and columns: rows 3–4, columns 0–2 copied to row 10 become rows 10–11, columns 0–2.
			// The new region goes on fromRow's sheet, and addMergedRegionUnsafe skips POI's
			// overlap check.
			for(int i = 0; i < worksheet.getNumMergedRegions(); i++) {
				CellRangeAddress cellRangeAddress = worksheet.getMergedRegion(i);
				if(cellRangeAddress.getFirstRow() == fromRow.getRowNum()) {
					CellRangeAddress newCellRangeAddress = new CellRangeAddress(toRow.getRowNum(), 
							(toRow.getRowNum() + 
							(cellRangeAddress.getLastRow() - cellRangeAddress
							.getFirstRow())), 
							cellRangeAddress.getFirstColumn(), 
							cellRangeAddress.getLastColumn());
					worksheet.addMergedRegionUnsafe(newCellRangeAddress); 
				}
			}  
		}
	}
	
	public static void copyCell(Workbook wb, Cell srcCell, Cell distCell, boolean copyValueFlag) {		
		distCell.setCellStyle(srcCell.getCellStyle());
		
		if(srcCell.getCellComment() != null){
			Comment srcComment = srcCell.getCellComment();
			ClientAnchor srcAnchor = srcComment.getClientAnchor();
			// The comment anchor is moved by the offset between the two cells, so it keeps its
			// place relative to the cell: a source at row 2 and destination at row 5 move anchor
			// rows 2–4 to 5–7.
			int rowShift = distCell.getRowIndex() - srcCell.getRowIndex();
			int colShift = distCell.getColumnIndex() - srcCell.getColumnIndex();
			ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
			anchor.setDx1(srcAnchor.getDx1());
			anchor.setDy1(srcAnchor.getDy1());
			anchor.setDx2(srcAnchor.getDx2());
			anchor.setDy2(srcAnchor.getDy2());
			anchor.setRow1(srcAnchor.getRow1() + rowShift);
			anchor.setRow2(srcAnchor.getRow2() + rowShift);
			anchor.setCol1(srcAnchor.getCol1() + colShift);
			anchor.setCol2(srcAnchor.getCol2() + colShift);
			Comment newComment = distCell.getSheet().createDrawingPatriarch().createCellComment(anchor);
			newComment.setString(srcComment.getString());
			newComment.setAuthor(srcComment.getAuthor());
			newComment.setVisible(srcComment.isVisible());
			distCell.setCellComment(newComment);
		}
		CellType srcCellType = srcCell.getCellTypeEnum();
		// The cell type is copied even when copyValueFlag is false, so the two-argument copyRow
		// still gives cells of the source types.
		distCell.setCellType(srcCellType);
		
		if(copyValueFlag){
			// Date-formatted numbers go through Date, strings keep their rich-text runs, and
			// formulas copy only their text, not the cached result.
			switch(srcCellType){
			case NUMERIC:
				if(DateUtil.isCellDateFormatted(srcCell)){
					distCell.setCellValue(srcCell.getDateCellValue());
				}else{
					distCell.setCellValue(srcCell.getNumericCellValue());
				}
				break;
			case STRING:
				distCell.setCellValue(srcCell.getRichStringCellValue());
				break;
			case FORMULA:
				distCell.setCellFormula(srcCell.getCellFormula());
				break;
			case BOOLEAN:
				distCell.setCellValue(srcCell.getBooleanCellValue());
				break;
			case ERROR:
				distCell.setCellErrorValue(srcCell.getErrorCellValue());
				break;
			default:
				break;
			}
		}
	}
	
	public static void autoSizeColumn(final Sheet sheet) throws UnsupportedEncodingException{
		// The column count comes from the physical cells of row 0, which must exist.
		int coloumNum = sheet.getRow(0).getPhysicalNumberOfCells();
		
		for (int columnIndex = 0; columnIndex < coloumNum; columnIndex++) {
            // First pass lets POI size each column, taking merged cells into account.
            sheet.autoSizeColumn(columnIndex, true);
        }
		
        for (int columnIndex = 0; columnIndex < coloumNum; columnIndex++) {
            // Widths are in 1/256 of a character, hence the division; each cell's GBK byte length
            // plus one can only widen the column, and two-byte CJK characters count double.
            // Example: POI width 2560 gives 10, a 14-byte cell raises it to 15, and the stored
            // width is (15+4)*256 = 4864.
            int columnWidth = sheet.getColumnWidth(columnIndex)/256;
            for (int rowNum = 0; rowNum <= sheet.getLastRowNum(); rowNum++) {
                Row row = sheet.getRow(rowNum);
                if (row != null) {
                    Cell cell = row.getCell(columnIndex);
                    if (cell != null) {                        
                        int length = cell.toString().getBytes("GBK").length;
                        if (columnWidth < length+1) {
                            columnWidth = length+1;
                        }
                    }
                }
            }
            sheet.setColumnWidth(columnIndex,(columnWidth+4)*256);
        }
	}

}
