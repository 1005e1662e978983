package com.f1j.swing;

import com.elrevia.chart.ChartEngine;
import com.elrevia.chart.DragState;
import com.f1j.mvc.Adapter;
import com.f1j.paint.DrawContext;
import com.f1j.spreadsheet.GRChart;
import com.f1j.ui.ChartComponent;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The Swing component that shows a chart in a sheet window: it draws the chart of an engine
 * through a ChartPainter at its size, and is the engine's view. While its controller is in mode
 * 1 a press selects the part of the chart under it; in mode 0 the mouse goes on to the sheet.
 */
public class ChartView extends JComponent implements ChartComponent
{
	private SheetAdapter adapter;
	private ChartEngine engine;
	private DragState view;
	private Object viewData;

	public ChartView(SheetAdapter adapter, ChartEngine engine)
	{
		this.adapter = adapter;
		this.engine = engine;
		this.view = new DragState(adapter.getGroup())
		{
			public void repaintAll()
			{
				ChartView.this.repaint();
			}
		};
		engine.setView(view);
		MouseAdapter mouse = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (view.getController().getMode() == 1)
					view.select(e.getX(), e.getY());
				else
					toSheet(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				toSheet(e);
			}

			public void mouseDragged(MouseEvent e)
			{
				toSheet(e);
			}

			public void mouseMoved(MouseEvent e)
			{
				toSheet(e);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/**
	* Give a mouse event to the sheet window, unless the chart takes the mouse.
	*/
	void toSheet(MouseEvent e)
	{
		if (view.getController().getMode() != 1)
			getParent().dispatchEvent(SwingUtilities.convertMouseEvent(this, e, getParent()));
	}

	public DragState getView()
	{
		return view;
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	public Object getViewData()
	{
		return viewData;
	}

	public void setViewData(Object data)
	{
		viewData = data;
	}

	public void launchWizard(GRChart chart)
	{
		new ChartWizard(chart).setVisible(true);
	}

	/**
	* Draw the chart through a painter whose host is the view, with the view's selection. The
	* view keeps a graphics of this component while it is shown, for the chart's repaints and
	* drags between paints.
	*/
	protected void paintComponent(Graphics g)
	{
		if (view.graphics != null)
			adapter.release(view.graphics);
		view.graphics = adapter.getDC(this, getGraphics(), true);
		DrawContext dc = adapter.getDC(this, g, false);
		try
		{
			view.paint(engine, dc, getWidth(), getHeight());
		}
		finally
		{
			adapter.release(dc);
		}
	}

	public void removeNotify()
	{
		if (view.graphics != null)
			adapter.release(view.graphics);
		view.graphics = null;
		super.removeNotify();
	}
}
