/*
 * Checks that AclExcelReader turns a workbook into GroupPathPermission rules for both XLSX and XLS
 * input. Each row holds a name followed by pairs of a permission letter and a path. Letters f, r
 * and d map to FULL, READ and DISABLED, and names read as groups gain the GROUP_ prefix. Workbooks
 * are built with sheet(), serialized with bytes() and read back through readAclsFromStream.
 */
package cz.solvozo.alfresco.repository.poi;

import static org.junit.Assert.assertEquals;

import cz.solvozo.alfresco.repository.acls.GroupPathPermission;
import cz.solvozo.alfresco.repository.acls.PermissionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class AclExcelReaderTest {

	/**
	 * Row r and column c get the string rows[r][c], so rows may differ in length.
	 */
	public static void sheet(Workbook workbook, String name, String[]... rows) {
		Sheet sheet = workbook.createSheet(name);
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
	}

	public static byte[] bytes(Workbook workbook) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		return out.toByteArray();
	}

	/**
	 * The isXlsx flag must match the workbook type that bytes() serialized.
	 */
	private static List<GroupPathPermission> read(Workbook workbook, boolean isXlsx) throws Exception {
		return AclExcelReader.readAclsFromStream(new ByteArrayInputStream(bytes(workbook)), isXlsx);
	}

	private static List<GroupPathPermission> expected() {
		return Arrays.asList(
				new GroupPathPermission("GROUP_SALES", "Sales/Team", PermissionType.FULL),
				new GroupPathPermission("GROUP_SALES", "Sales/Reports", PermissionType.READ),
				new GroupPathPermission("GROUP_HR", "Sales", PermissionType.DISABLED),
				new GroupPathPermission("bob", "Sales/Reports", PermissionType.READ));
	}

	@Test
	public void readsGroupsAndUsersSheetsOfXlsxAndXls() throws Exception {
		for (boolean isXlsx : new boolean[] { true, false }) {
			Workbook workbook = isXlsx ? new XSSFWorkbook() : new HSSFWorkbook();
			// Once a Groups or Users sheet is present, this sheet yields nothing, and the expected
			// list puts the Groups rules before the Users rules.
			sheet(workbook, "Other", new String[] { "IGNORED", "f", "Other" });
			// One row with two letter and path pairs yields two rules for SALES.
			sheet(workbook, "Groups", new String[] { "SALES", "f", "Sales/Team", "r", "Sales/Reports" }, new String[] { "HR", "d", "Sales" });
			// Names from the Users sheet keep their text without the GROUP_ prefix.
			sheet(workbook, "Users", new String[] { "bob", "r", "Sales/Reports" });
			assertEquals(expected(), read(workbook, isXlsx));
		}
	}

	@Test
	public void readsTheFirstSheetWithoutGroupsAndUsersAndNormalizesOverlaps() throws Exception {
		Workbook workbook = new XSSFWorkbook();
		// Without Groups or Users the first sheet is read as groups; FULL on Sub and Other lie
		// under FULL on Sales/Team and are dropped, the repeated FULL collapses to one, and READ
		// on the same path stays as a separate rule.
		sheet(workbook, "Acls",
				new String[] { "SALES", "f", "Sales/Team/Sub" },
				new String[] { "SALES", "f", "Sales/Team" },
				new String[] { "SALES", "f", "Sales/Team/Other" },
				new String[] { "SALES", "f", "Sales/Team" },
				new String[] { "SALES", "r", "Sales/Team" });
		assertEquals(Arrays.asList(
				new GroupPathPermission("GROUP_SALES", "Sales/Team", PermissionType.FULL),
				new GroupPathPermission("GROUP_SALES", "Sales/Team", PermissionType.READ)), read(workbook, true));
	}
}
