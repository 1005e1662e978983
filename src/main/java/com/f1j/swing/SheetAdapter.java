package com.f1j.swing;

import com.elrevia.chart.ChartEngine;
import com.f1j.mvc.Controller;
import com.f1j.mvc.SheetView;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Palette;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.PaneLayout;
import com.f1j.spreadsheet.PropRecord;
import com.f1j.spreadsheet.View;
import com.f1j.spreadsheet.ViewContext;
import com.f1j.ui.ChartComponent;
import com.f1j.ui.ComponentHandle;
import com.f1j.ui.MultiFontTextArea;
import com.f1j.ui.RadioComponent;
import com.f1j.ui.ViewContainer;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

/**
 * The Swing adapter between a book and the component that shows it: it paints the book's sheet
 * view into the component and hands the component's mouse and keys to the view's controller,
 * holding the book's lock. Esc cancels a drag, the arrow keys move what is being dragged by a
 * pixel, and Ctrl+Z undoes.
 */
public class SheetAdapter extends com.f1j.awt.Adapter
{
	private BookImpl book;
	private View view;
	private boolean destroyed;

	public SheetAdapter()
	{
	}

	/**
	 * Shows a book: its group and palette become this adapter's.
	 */
	void setBook(BookImpl book)
	{
		this.book = book;
		group = book.getGroup();
		view = new View(this, book);
	}

	/**
	 * Runs the pending repaint of the view.
	 */
	public void run()
	{
		if (container != null)
		{
			container.invalidate();
			container.repaint();
		}
	}

	public RadioComponent createRadioButton()
	{
		return new RadioButton(view);
	}

	public MultiFontTextArea createMultiFontTextArea(int bkColorIdx)
	{
		return new MFTextArea(this, bkColorIdx);
	}

	public ChartComponent createChart(ChartEngine engine)
	{
		return new ChartView(this, engine);
	}

	public Palette getPalette()
	{
		return book.getPalette();
	}

	/**
	 * Takes the lock of the book.
	 */
	public void getLock()
	{
		book.getLock();
	}

	public void releaseLock()
	{
		book.releaseLock();
	}

	public void destroy()
	{
		destroyed = true;
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}

	/**
	 * Whether the view is painted: there is a book to show and the adapter is not destroyed.
	 */
	public boolean isRepaint()
	{
		return view != null && !destroyed;
	}

	public Controller getController()
	{
		return view != null ? (Controller) view.getViewContext() : null;
	}

	public SheetView getView()
	{
		return view;
	}

	/**
	 * Lays out the view at the size of the container, and the option buttons over their boxes.
	 */
	public void doLayout()
	{
		if (view != null)
		{
			view.setSize(container.getWidth(), container.getHeight());
			PaneLayout pane = view.getPane(63);
			for (PropRecord p = pane.firstObject; p != null; p = p.next)
			{
				ComponentHandle c = view.linkOf(p.object).component;
				if (c instanceof RadioButton)
				{
					((RadioButton) c).setBoundsWithClip(p.rect.left, p.rect.top, p.getWidth(), p.getHeight(),
						pane.cols.paneStart, pane.rows.paneStart, pane.cols.paneEnd - pane.cols.paneStart, pane.rows.paneEnd - pane.rows.paneStart);
				}
			}
		}
	}

	/**
	 * Shows the view in a container, which passes its mouse and keys on to the controller.
	 */
	public void setContainer(ViewContainer viewContainer)
	{
		container = (java.awt.Container) viewContainer;
		java.awt.event.MouseAdapter mouse = new java.awt.event.MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				container.requestFocusInWindow();
				getLock();
				try
				{
					if (view != null)
						getController().mousePressed(e.getX(), e.getY(), e.getClickCount(), e.isShiftDown(), e.isControlDown());
				}
				finally
				{
					releaseLock();
				}
			}

			public void mouseDragged(MouseEvent e)
			{
				getLock();
				try
				{
					if (view != null)
						getController().mouseDragged(e.getX(), e.getY(), e.isShiftDown(), e.isControlDown());
				}
				finally
				{
					releaseLock();
				}
			}

			public void mouseMoved(MouseEvent e)
			{
				getLock();
				try
				{
					if (view != null)
						getController().mouseMoved(e.getX(), e.getY());
				}
				finally
				{
					releaseLock();
				}
			}

			public void mouseReleased(MouseEvent e)
			{
				getLock();
				try
				{
					if (view != null)
						getController().mouseReleased(e.getX(), e.getY(), e.isShiftDown(), e.isControlDown());
				}
				finally
				{
					releaseLock();
				}
			}
		};
		container.addMouseListener(mouse);
		container.addMouseMotionListener(mouse);
		container.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (view == null)
					return;
				getLock();
				try
				{
					Controller controller = getController();
					switch (e.getKeyCode())
					{
						case KeyEvent.VK_ESCAPE: controller.cancel(); break;
						case KeyEvent.VK_LEFT: controller.moveBy(-1, 0); break;
						case KeyEvent.VK_RIGHT: controller.moveBy(1, 0); break;
						case KeyEvent.VK_UP: controller.moveBy(0, -1); break;
						case KeyEvent.VK_DOWN: controller.moveBy(0, 1); break;
						case KeyEvent.VK_Z:
							if (e.isControlDown())
								((ViewContext) controller).undo();
							break;
					}
				}
				catch (Exception ex)
				{
					showError(ex);
				}
				finally
				{
					releaseLock();
				}
			}
		});
	}

	/**
	 * Paints the sheet, holding the book's lock.
	 */
	public void paint(Graphics g)
	{
		getLock();
		try
		{
			// a book that recalculates automatically shows the values of its last changes
			if (book.isAutoRecalc())
				book.checkRecalc();
			initColors();
			doLayout();
			DrawContext dc = getDC(container, g, false);
			view.paint(dc);
			release(dc);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Paints the selection over the sheet and its objects.
	 */
	public void paintSelections(Graphics g)
	{
		getLock();
		try
		{
			DrawContext dc = getDC(container, g, false);
			view.paintSelections(dc);
			release(dc);
		}
		finally
		{
			releaseLock();
		}
	}

	public void showError(Exception e)
	{
		JOptionPane.showMessageDialog(container, e.getMessage() != null ? e.getMessage() : e.toString());
	}
}
