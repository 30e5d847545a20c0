/*
 * Turns an Excel workbook into a list of group–path–permission triples. The stream reader picks
 * the parser, reads the "Groups" sheet with a "GROUP_" prefix and the "Users" sheet with no
 * prefix, and falls back to the first sheet, prefixed as groups, when neither sheet exists. Each
 * row gives a name from its first cell, then permission/path pairs from the cells after it.
 * normalizeAndAdd merges each triple into one shared result list.
 */
package cz.solvozo.alfresco.repository.poi;

import cz.solvozo.alfresco.repository.acls.GroupPathPermission;
import cz.solvozo.alfresco.repository.acls.PathRelator;
import cz.solvozo.alfresco.repository.acls.PermissionType;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AclExcelReader {

    private static Logger log = LoggerFactory.getLogger(AclExcelReader.class);

    /**
     * reads group - path - permission triples from excel stream.
     * <p/>
     * sheets Groups, Users are read, first sheet if both are not found
     */
    public static List<GroupPathPermission> readAclsFromStream(InputStream is, boolean isXlsx) throws Exception {
        log.debug("reading acl groups from input stream");
        List<GroupPathPermission> result = new ArrayList<>();
        try {
            Workbook workbook;
            if (isXlsx) {
                // isXlsx picks the parser: XSSF reads the zipped .xlsx format and HSSF the binary
                // .xls format.
                workbook = new XSSFWorkbook(is);
            } else {
                workbook = new HSSFWorkbook(is);
            }

            // Both sheets append to one list, so user triples are merged against group triples
            // already read.
            boolean readGroups = readAclsFromSheet(result, "Groups", workbook, "GROUP_");
            boolean readUsers = readAclsFromSheet(result, "Users", workbook, "");

            if (!readGroups && !readUsers) {
                // fall back to first sheet
                readGroups = readAclsFromSheet(result, null, workbook, "GROUP_");
                // readAclsFromSheet returns false only when no sheet is found, so this is reached
                // only when the first-sheet lookup also finds none.
                if (!readGroups) {
                    throw new Exception("cannot read ACLs from sheet (no sheet defined)");
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("acl groups and path successfully read from stream:\n{}",result);
            }

        } catch (Exception e) {
            log.error("cannot read ACLs from stream", e);
            throw e;
        } finally {
            // The stream is closed on every path, including the one that readAclsFromFile opens
            // and passes in.
            IOUtils.closeQuietly(is);
        }
        return result;
    }

    /**
     * reads group - path - permission triples from excel-file.
     * <p/>
     * sheets Groups, Users are read, first sheet if both are not found
     */
    public static List<GroupPathPermission> readAclsFromFile(String filePath) throws Exception {
        log.debug("reading acl groups from file '{}'", filePath);
        List<GroupPathPermission> result = new ArrayList<>();
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // The format is chosen by name alone: "ACL.XLSX" uses XSSF, while any other ending,
            // such as ".xlsm", goes to HSSF.
            result = readAclsFromStream(fis, filePath.toLowerCase().endsWith("xlsx"));

            if (log.isDebugEnabled()) {
                log.debug("acl groups and path successfully read from file {}:\n{}",filePath,result);
            }

        } catch (Exception e) {
            String msg = String.format("cannot read ACLs from excel file '%1$s'", filePath);
            log.error(msg,e);
            throw e;
        }
        return result;
    }

    private static boolean readAclsFromSheet(List<GroupPathPermission> list,
                                             String sheetName, Workbook workbook,
                                             String groupPrefix) throws Exception {
        Sheet sheet = sheetName == null ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);

        if (sheet == null) {
            log.info("sheet '{}' is not defined", sheetName);
            return false;
        }

        Iterator<Row> rowIterator = sheet.iterator();
        while (rowIterator.hasNext()) {
            // Each row starts its name from the prefix; if the first cell is not text, group stays
            // equal to the prefix and the row yields nothing.
            String group = groupPrefix;
            int colNum=0;
            Row row = rowIterator.next();
            Iterator<Cell> cellIterator = row.cellIterator();
            while (cellIterator.hasNext()) {
                // colNum counts cells the iterator returns, and the iterator skips undefined
                // cells, so "column 1" is the row's first defined cell, not necessarily column A.
                colNum++;
                Cell cell = cellIterator.next();

                if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                    String cellValue = cell.getStringCellValue().trim();

                    if (colNum == 1) {
                        group += cellValue;
                        continue;
                    }

                    // Example: the Groups row "admins | READ | /sites/a | WRITE | /sites/b" gives
                    // GROUP_admins with (READ, /sites/a) and (WRITE, /sites/b). A Users row with
                    // an empty first cell gives nothing, because group is then empty.
                    if (!groupPrefix.equals(group) && StringUtils.isNotEmpty(group) && StringUtils.isNotEmpty(cellValue)) {
                        // permission cell is followed by path cell; a permission without a text
                        // path is skipped
                        if (!cellIterator.hasNext()) {
                            break;
                        }
                        cell = cellIterator.next();
                        if (cell.getCellType() != Cell.CELL_TYPE_STRING) {
                            // The non-text path cell has already been consumed, so scanning
                            // resumes at the cell after it.
                            continue;
                        }
                        String path = cell.getStringCellValue().trim();
                        GroupPathPermission gpp = new GroupPathPermission(group,path, PermissionType.parse(cellValue));
                        normalizeAndAdd(list, gpp);
                        colNum++;
                    }

                }
            }
        }

	    // true only means the sheet exists; a sheet with no usable rows still blocks the
	    // first-sheet fallback.
	    return true;
    }

    /**
     * if new PathPermission overlaps with some
     * other PathPermission in list - normalize them to single.
     */
    private static void normalizeAndAdd(List<GroupPathPermission> list, GroupPathPermission newRecord) {
        // The scan stops at the first entry that relate reports as IDENTICAL, SUPER_PATH or
        // SUB_PATH. The new record is appended only if no entry matches.
        for (GroupPathPermission gpp : list) {

            PathRelator.PathRelation rel = newRecord.relate(gpp);

            switch (rel) {
                case IDENTICAL:
                    log.warn("normalization: found duplicit triple {}", newRecord);
                    return;

                case SUPER_PATH:
                    log.warn("normalization: triple {} already composed in {} -> ignoring", gpp, newRecord);
                    // The existing entry stays at its position but takes the new record's path,
                    // and the new record is not added.
                    gpp.setPath(newRecord.getPath());
                    return;

                case SUB_PATH:
                    log.warn("normalization: triple {} already composed in {} -> ignoring", newRecord, gpp);
                    return;

                default:
                    continue;
            }
        }

        // no problem
        list.add(newRecord);
    }
}
