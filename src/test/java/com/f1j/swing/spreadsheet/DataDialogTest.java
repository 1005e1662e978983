/*
 * Drives the data dialog of a real JBook with synthetic mouse and key events on the event thread,
 * against an in-memory H2 database that each test gets for itself. A test opens the modal dialog
 * with open(), types into fields found by their labels, presses buttons found by their captions
 * and then checks what the dialog wrote into the book's DataSourceCollection, the JDBC source, its
 * queries and their parameters. Helpers read the current page (the visible ConfigPage) and its red
 * error label. tearDown disposes every open window and then closes the database.
 */
package com.f1j.swing.spreadsheet;

import static org.junit.Assert.*;

import com.f1j.data.DataRange;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ListBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The data dialog on a real book, driven by mouse and key events dispatched on the event thread,
 * against an in-memory H2 database. Needs a display (README).
 */
public class DataDialogTest
{
    /**
     * Driver class name, used both in the connection string built by source() and as the text
     * typed into the Driver field.
     */
    private static final String DRIVER = "org.h2.Driver";
    /**
     * Static, so it counts across instances; JUnit 4 makes one instance per test method, giving
     * URLs stock1, stock2 and so on.
     */
    private static int count;
    /** A database of each test's own, as the sources' connections keep it open */
    private final String URL = "jdbc:h2:mem:stock" + ++count;

    /**
     * Held open for the whole test, since an H2 in-memory database is dropped when its last
     * connection closes; tearDown closes it.
     */
    private Connection db;
    private JBook view;
    private SheetImpl sheet;
    private DataSourceCollection sources;
    private DataDialog dialog;

    @Before
    public void setUp() throws Exception
    {
        db = DriverManager.getConnection(URL, "sa", "secret");
        // Three rows with qty 1, 3 and 5, so the parameter test's filter qty > 2 keeps nut and
        // gear.
        db.createStatement().execute("create table items (name varchar(20), qty int);"
            + "insert into items values ('bolt', 1), ('nut', 3), ('gear', 5)");
        // The JBook is built on the event thread; invokeAndWait returns only after view is set, so
        // the next lines can read it.
        SwingUtilities.invokeAndWait(() -> view = new JBook());
        sheet = (SheetImpl) view.getBook().getSheet(0);
        sources = view.getBook().getDataSourceCollection();
    }

    @After
    public void tearDown() throws Exception
    {
        // Disposing every window also closes dialogs a failed test left open, such as an
        // OptionsDialog.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
        db.close();
    }

    private JDBC source() throws Exception
    {
        // The source is named Stock in the collection, and its connection parameters are one
        // string of driver;url;user;password, the same form the dialog is checked to store.
        JDBC src = (JDBC) sources.factory("Stock", DataSourceCollection.kJDBC);
        src.setConnectionParameters(DRIVER + ";" + URL + ";sa;secret");
        return src;
    }

    /** Opens the modal dialog; it runs until a button closes it. */
    private void open(int mode, Source src, DataQuery query) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> dialog = new DataDialog(view, mode, src, query));
        // Showing a modal dialog blocks its caller until it closes, so it is posted with
        // invokeLater; invokeAndWait would hang the test thread.
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        waitFor(dialog, true);
    }

    private static void waitFor(Window w, boolean showing) throws Exception
    {
        // Polls up to 500 times at 10 ms, about five seconds, then fails the assertion if the
        // window never reached the wanted state.
        for (int i = 0; i < 500 && w.isShowing() != showing; i++)
            Thread.sleep(10);
        assertEquals(showing, w.isShowing());
    }

    private static void press(AbstractButton b)
    {
        // A press followed by a release at the button's centre is what makes a Swing button fire
        // its action; callers run this on the event thread.
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
            b.dispatchEvent(new MouseEvent(b, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                b.getWidth() / 2, b.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
    }

    private void click(String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> press(button(dialog, text)));
    }

    private void type(String label, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            JTextComponent c = field(label);
            // Each KEY_TYPED event inserts its character at the caret, so existing text stays
            // unless it was selected first.
            for (char ch : text.toCharArray())
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
        });
    }

    private static AbstractButton button(Container c, String text)
    {
        for (Component k : c.getComponents())
        {
            // Only a showing button matches, so a button with the same caption on a hidden page is
            // skipped.
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) && k.isShowing())
                return (AbstractButton) k;
            // Depth-first search; on a hit the nested search runs a second time to return the
            // button, and null comes back when no container holds it.
            if (k instanceof Container && button((Container) k, text) != null)
                return button((Container) k, text);
        }
        return null;
    }

    private ConfigPage page()
    {
        // The first child of the content pane holds one ConfigPage per step, and only the current
        // one is visible; null if none is.
        for (Component k : ((Container) dialog.getContentPane().getComponent(0)).getComponents())
            if (k.isVisible())
                return (ConfigPage) k;
        return null;
    }

    /** The text component after the label, or the password field for null */
    private JTextComponent field(String label)
    {
        Component[] ks = page().getComponents();
        for (int i = 0; i < ks.length; i++)
        {
            // A null label picks the first password field, since that field is looked up by type,
            // not by its label.
            if (label == null && ks[i] instanceof JPasswordField)
                return (JTextComponent) ks[i];
            // Relies on each field directly following its label; a scroll pane, as around the SQL
            // query area, is unwrapped to the text component it shows.
            if (ks[i] instanceof JLabel && ((JLabel) ks[i]).getText().equals(label))
                return (JTextComponent) (ks[i + 1] instanceof JScrollPane ? ((JScrollPane) ks[i + 1]).getViewport().getView() : ks[i + 1]);
        }
        return null;
    }

    private String error()
    {
        // The error line is the label drawn in red; its text is trimmed before it is compared.
        for (Component k : page().getComponents())
            if (k instanceof JLabel && Color.RED.equals(k.getForeground()))
                return ((JLabel) k).getText().trim();
        return null;
    }

    private void fillSourcePage(String name) throws Exception
    {
        type("Name:", name);
        type("Driver:", DRIVER);
        type("Database:", URL);
        type("User name:", "sa");
        // Null targets the password field.
        type(null, "secret");
    }

    @Test
    public void newSourceFromItsPage() throws Exception
    {
        open(8, null, null);
        assertEquals("Data Source", dialog.getTitle());
        // Next on the empty page is refused: the page stays, the error reads "error 31" and no
        // source exists, getNames giving null.
        click("Next >");
        assertEquals("error 31", error());
        assertEquals("Data Source", dialog.getTitle());
        assertNull(sources.getNames());

        fillSourcePage("Stock");
        click("Next >");
        assertEquals("Query", dialog.getTitle());
        // The Next that succeeded added the source, with the typed driver, URL, user and password
        // joined as in source().
        JDBC src = (JDBC) sources.find("Stock");
        assertEquals(DRIVER + ";" + URL + ";sa;secret", src.getConnectionParameters());

        SwingUtilities.invokeAndWait(() -> dialog.dispose());
        open(8, null, null);
        // STOCK differs from Stock only in case; it is refused with "error 57" and the collection
        // still holds one name.
        type("Name:", "STOCK");
        click("Next >");
        assertEquals("error 57", error());
        assertEquals("Data Source", dialog.getTitle());
        assertEquals(1, sources.getNames().length);
    }

    @Test
    public void queryWithAParameterRefreshesIntoTheSheet() throws Exception
    {
        JDBC src = source();
        open(4, src, null);
        // A new query is offered the default name Query_1.
        assertEquals("Query_1", field("Query name:").getText());
        type("SQL query:", "SELECT name, qty FROM items WHERE qty > ?");
        // Finish is disabled here; Next leads to the parameters page, which lists one row,
        // Parameter1, for the single placeholder.
        assertFalse(button(dialog, "Finish").isEnabled());
        click("Next >");
        assertEquals("Query Parameters", dialog.getTitle());
        ListBox rows = null;
        for (Component k : page().getComponents())
            if (k instanceof ListBox)
                rows = (ListBox) k;
        assertEquals(1, rows.getItemCount());
        assertEquals("Parameter1", rows.getList().getModel().getElementAt(0));
        click("Expression");
        type("Expression:", "A1");	// a formula as the engine reads it, without "="
        // Expression takes the value from cell A1; Number gives the parameter the type
        // Types.NUMERIC asserted below.
        click("Number");
        click("Finish");
        waitFor(dialog, false);

        DatabaseQuery query = (DatabaseQuery) src.getDataQueryCollection().find("Query_1");
        assertEquals("SELECT name, qty FROM items WHERE qty > ?", query.getQuery());
        assertEquals(1, query.getParameterCollection().getInputParameterCount());
        DatabaseQueryParameter p = query.getParameterCollection().getParameter(0);
        assertEquals(Types.NUMERIC, p.getType());
        assertEquals("A1", p.getValue());

        // A1 holds 2, so the query keeps the rows with qty 3 and 5 and leaves out bolt.
        sheet.setNumber(0, 0, 2);
        DataRange range = sheet.getDataRangeCollection().factory("Items", 1, 2);
        sheet.getDataRangeCollection().setDataQuery(range, (DataQuery) query);
        sources.refresh(src);
        // H2 upper-cases unquoted column names, hence the heading NAME QTY; the two data rows
        // follow it and the row after them is empty.
        assertEquals("NAME QTY", sheet.getText(2, 1) + " " + sheet.getText(2, 2));
        assertEquals("nut", sheet.getText(3, 1));
        assertEquals(3, sheet.getCell(3, 2).value, 0);
        assertEquals("gear", sheet.getText(4, 1));
        assertNull(sheet.getCell(5, 1));
    }

    @Test
    public void backKeepsTheTextAndCancelRestoresSourceAndQuery() throws Exception
    {
        JDBC src = source();
        src.setQuery("SELECT name FROM items");
        DataQuery first = src.getDataQuery(false);

        // editing the source: its new query is dropped and its settings come back
        open(5, src, null);
        // Selecting all makes the typed name replace Stock rather than be inserted into it.
        SwingUtilities.invokeAndWait(() -> field("Name:").selectAll());
        type("Name:", "Parts");
        click("Next >");
        // Leaving the page renames the source at once, which is why Cancel below must rename it
        // back.
        assertEquals("Parts", src.getName());
        type("SQL query:", "SELECT name FROM items WHERE qty > ?");
        click("Next >");
        assertEquals("Query Parameters", dialog.getTitle());
        click("< Back");
        assertEquals("Query", dialog.getTitle());
        assertEquals("SELECT name FROM items WHERE qty > ?", field("SQL query:").getText());
        click("Cancel");
        waitFor(dialog, false);
        assertEquals("Stock", src.getName());
        // Cancel restored the name Stock and dropped the query added on the way, leaving only the
        // original one.
        assertEquals(1, src.getDataQueryCollection().get().length);

        // editing the query: its text comes back
        open(3, src, first);
        // The typed clause is added to the existing query text; Cancel afterwards puts the
        // source's query back to the text without it.
        type("SQL query:", " WHERE qty > ?");
        click("Next >");
        click("< Back");
        assertEquals("SELECT name FROM items WHERE qty > ?", field("SQL query:").getText());
        click("Cancel");
        waitFor(dialog, false);
        assertEquals("SELECT name FROM items", src.getQuery());
    }

    @Test
    public void cancelOnTheQueryPageKeepsTheSourcesQuery() throws Exception
    {
        JDBC src = source();
        src.setQuery("SELECT name FROM items");
        DataQuery query = src.getDataQuery(false);
        open(5, src, query);
        click("Next >");
        assertEquals("Query", dialog.getTitle());
        click("Cancel");
        waitFor(dialog, false);
        // Cancel on the query page leaves the very same query object on the source, not a copy.
        assertSame(query, src.getDataQuery(false));
        assertEquals("SELECT name FROM items", src.getQuery());
    }

    @Test
    public void optionsAreStoredOnTheSource() throws Exception
    {
        open(8, null, null);
        fillSourcePage("Stock");
        // The options dialog is modal too, so the press is posted and the test thread polls below
        // for the dialog to show.
        SwingUtilities.invokeLater(() -> press(button(dialog, "Options...")));	// modal: returns on OK
        Window options = null;
        // The loop update both counts and sleeps, giving up after about five seconds with options
        // still null.
        for (int i = 0; i < 500 && options == null; i++, Thread.sleep(10))
            for (Window w : Window.getWindows())
                if (w instanceof OptionsDialog && w.isShowing())
                    options = w;
        // A final copy, as the lambda below cannot capture the loop variable.
        final Window o = options;
        SwingUtilities.invokeAndWait(() -> {
            // Each press toggles its box; the asserts after Finish show removal before save on and
            // refresh on open off, so refresh on open started checked.
            press(button(o, "Refresh on open"));
            press(button(o, "Remove source before save"));
            press(button(o, "OK"));
        });
        waitFor(o, false);
        click("Next >");
        type("SQL query:", "SELECT name FROM items");
        click("Finish");
        waitFor(dialog, false);
        Source src = sources.find("Stock");
        assertTrue(src.isEnableSourceRemovalBeforeSave());
        assertFalse(src.isEnableRefreshOnFileOpen());
    }

    /** Selects the tab and replaces its field's text with a typed character */
    private static JTextField typeInTab(JTabbedPane tabs, int tab, char ch) throws Exception
    {
        // The tab's field is taken as its second child, index 1.
        JTextField f = (JTextField) ((Container) tabs.getComponentAt(tab)).getComponent(1);
        SwingUtilities.invokeAndWait(() -> {
            tabs.setSelectedIndex(tab);
            f.selectAll();
            // After selectAll the typed character replaces the whole text, so each call leaves
            // exactly one character in the field.
            f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
        });
        return f;
    }

    @Test
    public void optionTabsEditTheQuerysTextHandler() throws Exception
    {
        JDBC src = source();
        src.setQuery("SELECT name FROM items");
        src.setDataHandler(Handler.kDelimitedText);
        open(3, src, src.getDataQuery(false));
        JTabbedPane tabs = null;
        for (Component k : page().getComponents())
            if (k instanceof JTabbedPane)
                tabs = (JTabbedPane) k;
        typeInTab(tabs, 0, ';');
        typeInTab(tabs, 2, '2');
        assertFalse(typeInTab(tabs, 4, '7').isEnabled());	// not a positional text handler
        DelimitedText handler = (DelimitedText) src.getDataHandler();
        // Typing in the tabs changed the source's text handler directly, before any Finish: tab 0
        // holds the delimiters and tab 2 the start row.
        assertEquals(";", handler.getDelimiters());
        assertEquals(2, handler.getStartRow());
        typeInTab(tabs, 0, ' ');	// space-separated text
        // A single space is accepted as the delimiter as well.
        assertEquals(" ", handler.getDelimiters());
    }
}
