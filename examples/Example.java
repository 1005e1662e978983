import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.seldelor.util.Group;

/**
 * Makes a book, enters numbers and formulas, recalculates and prints the values, then changes a
 * number and does it again.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		BookImpl book = new BookImpl(new Group());
		book.initBook();
		SheetImpl sheet = book.sheets[0];
		sheet.setEntry(0, 0, "1");
		sheet.setEntry(1, 0, "2");
		sheet.setEntry(2, 0, "3");
		sheet.setEntry(3, 0, "=SUM(A1:A3)");
		sheet.setEntry(3, 1, "=A4*2");
		sheet.setEntry(4, 0, "=IF(B4>20,\"big\",\"small\")");
		book.getCalcEngine().recalc(book, false, true);
		print(sheet);
		sheet.setEntry(1, 0, "20");
		book.getCalcEngine().recalc(book, false, true);
		print(sheet);
	}

	private static void print(SheetImpl sheet)
	{
		System.out.println("A2=" + sheet.getText(1, 0) + "  A4=" + sheet.getText(3, 0) + "  B4=" + sheet.getText(3, 1) + "  A5=" + sheet.getText(4, 0));
	}
}
