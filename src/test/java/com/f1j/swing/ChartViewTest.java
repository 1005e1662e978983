package com.f1j.swing;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import com.elrevia.chart.ChartController;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.View;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * A chart object in a sheet window: its component shows the chart and follows the selection.
 */
public class ChartViewTest
{
	JFrame frame;
	JBook jbook;
	View view;
	Robot robot;

	@After
	public void close() throws Exception
	{
		if (frame != null)
			SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	/**
	 * Show a sheet in a window with the values of North for Jan to Mar in A1:B4 and a chart of
	 * a type over them.
	 */
	GRChart show(String[] values, int type) throws Exception
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		jbook = new JBook();
		SheetImpl sheet = jbook.getBook().sheets[0];
		String[][] cells = { { "", "North" }, { "Jan", values[0] }, { "Feb", values[1] }, { "Mar", values[2] } };
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 2; c++)
				sheet.setEntry(r, c, cells[r][c]);
		GRChart chart = (GRChart) sheet.addGRObject((short) 5, 3, 1, 8, 14);
		chart.setLinkRange("A1:B4", false);
		chart.setChartType((short) type);
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Chart");
			frame.add(jbook);
			frame.setBounds(20, 20, 640, 400);
			frame.setVisible(true);
		});
		robot = new Robot();
		robot.waitForIdle();
		view = (View) jbook.getView();
		return chart;
	}

	@Test
	public void theChartsComponentShowsItAndFollowsTheSelection() throws Exception
	{
		GRChart chart = show(new String[] { "1", "1", "2" }, 6);
		ChartView component = (ChartView) view.linkOf(chart).component;
		assertSame(jbook, component.getParent());
		robot.waitForIdle();
		Rectangle box = new Rectangle(component.getLocationOnScreen(), component.getSize());
		assertTrue(box.width > 100 && box.height > 100);
		BufferedImage img = robot.createScreenCapture(new Rectangle(jbook.getLocationOnScreen(), jbook.getSize()));
		javax.imageio.ImageIO.write(img, "png", new java.io.File("target/chart-view.png"));
		// the pie: three slice colours inside the component's box
		java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
		for (int x = component.getX(); x < component.getX() + component.getWidth(); x++)
			for (int y = component.getY(); y < component.getY() + component.getHeight(); y++)
				colours.add(img.getRGB(x, y) & 0xFFFFFF);
		assertTrue(colours.toString(), colours.size() >= 5);

		ChartController controller = component.getView().getController();
		view.getSelection().selectObject(chart);
		view.repaintSelection();
		assertEquals(1, controller.getMode());
		// selected, the chart takes a press: the slice under it is selected, the chart stays so
		java.awt.Point left = component.getLocationOnScreen();
		click(robot, left.x + component.getWidth() / 4, left.y + component.getHeight() / 2);
		assertEquals(11, component.getView().getHitTest().getResult().getKind());
		assertTrue(view.getSelection().isSelected(chart));
		view.getSelection().selectObject(null);
		view.repaintSelection();
		assertEquals(0, controller.getMode());
		// not selected, the mouse goes on to the sheet: a drag moves the chart object
		double x1 = chart.getPos().getX1();
		robot.mouseMove(left.x + 20, left.y + 20);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseMove(left.x + 60, left.y + 20);
		robot.mouseMove(left.x + 120, left.y + 20);
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		assertTrue(chart.getPos().getX1() + " " + x1, chart.getPos().getX1() > x1);

		// the wizard sets the type and the range through the chart's setters
		ChartWizard wizard = new ChartWizard(chart);
		assertEquals("Pie", wizard.type.getSelectedItem());
		wizard.type.setSelectedItem("Column");
		wizard.range.setText("=A1:B3");
		wizard.ok.doClick();
		assertEquals(3, chart.getChartType());
		assertEquals(2, chart.getPointCount(0));
	}

	@Test
	public void aClickSelectsTheChartThenABarWhichShowsItsHandles() throws Exception
	{
		GRChart chart = show(new String[] { "10", "20", "30" }, 3);
		BookImpl book = jbook.getBook();
		SheetImpl sheet = book.sheets[0];
		ChartView component = (ChartView) view.linkOf(chart).component;
		ChartController controller = component.getView().getController();
		java.awt.Point at = component.getLocationOnScreen();
		int w = component.getWidth(), h = component.getHeight();
		// a click on the chart selects it, and the chart takes the mouse
		click(robot, at.x + 4, at.y + 4);
		assertTrue(view.getSelection().isSelected(chart));
		assertEquals(1, controller.getMode());
		// the next click selects the bar under it, drawn with a handle at each corner and its centre
		int barTop = barTop(robot, component, w / 2 + 40);
		click(robot, at.x + w / 2 + 40, barTop + 10);
		com.elrevia.chart.ChartElement bar = component.getView().getHitTest().getResult();
		assertEquals(11, bar.getKind());
		assertEquals("Series 1 point 3 value 30", bar.getLabel());
		com.f1j.paint.PaintState state = new com.f1j.paint.PaintState();
		bar.paint(state);
		assertEquals(5, state.handles.count);
		robot.waitForIdle();
		BufferedImage img = robot.createScreenCapture(new Rectangle(at.x, at.y, w, h));
		for (int i = 0; i < 5; i++)
			assertEquals(0, img.getRGB(state.handles.x[i], state.handles.y[i]) & 0xFFFFFF);
		// the bar follows its cell when the book recalculates
		sheet.setEntry(3, 1, "15");
		book.getCalcEngine().recalc(book, false, true);
		robot.waitForIdle();
		assertTrue(barTop(robot, component, w / 2 + 40) > barTop + 20);
		// a click on a cell deselects the chart
		java.awt.Point origin = jbook.getLocationOnScreen();
		click(robot, origin.x + 60, origin.y + 30);
		assertFalse(view.getSelection().isSelected(chart));
		assertEquals(0, controller.getMode());

		// a refused range leaves the chart as it was
		ChartWizard wizard = new ChartWizard(chart);
		wizard.type.setSelectedItem("Pie");
		wizard.range.setText("a1:c");
		SwingUtilities.invokeLater(() -> wizard.ok.doClick());
		javax.swing.JOptionPane message = null;
		for (int tries = 0; message == null && tries < 50; tries++)
		{
			robot.delay(100);
			for (java.awt.Window window : java.awt.Window.getWindows())
				if (window.isShowing() && window instanceof javax.swing.JDialog && ((javax.swing.JDialog) window).getContentPane().getComponent(0) instanceof javax.swing.JOptionPane)
				{
					message = (javax.swing.JOptionPane) ((javax.swing.JDialog) window).getContentPane().getComponent(0);
					window.dispose();
				}
		}
		assertNotNull("no message", message);
		assertEquals("The range is not valid: error 4", message.getMessage());
		assertEquals(3, chart.getChartType());
		wizard.dispose();
	}

	/**
	 * Return the screen y of the top of the bar at x in a chart's component: the first pixel of
	 * the series' colour from the top.
	 */
	static int barTop(Robot robot, ChartView component, int x)
	{
		java.awt.Point at = component.getLocationOnScreen();
		BufferedImage img = robot.createScreenCapture(new Rectangle(at.x, at.y, component.getWidth(), component.getHeight()));
		for (int y = 0; y < img.getHeight(); y++)
			if ((img.getRGB(x, y) & 0xFFFFFF) == 0x9999FF)
				return at.y + y;
		return -1;
	}

	static void click(Robot robot, int x, int y)
	{
		robot.mouseMove(x, y);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}
}
