package com.f1j.awt;

import com.f1j.paint.DrawContext;
import com.f1j.paint.PaintRequest;
import com.f1j.paint.Painter;
import com.seldelor.util.Group;
import com.seldelor.util.Obj;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;

/**
 * The default instance of this class is able to create instances of classes
 * used for painting (e.g., Painter, DrawContext).
 */
public class AwtFactory extends Obj
{
	/**
	 * Singleton instance.
	 */
	private static AwtFactory instance;

	UpdateGUIComponent updateComponent;
	EventQueue eventQueue;
	static volatile boolean initialized;

	private DrawContext cachedContext;

	/**
	 * The font list is read from the toolkit once per factory and then shared with every context.
	 */
	private String[] fontList =
		Toolkit.getDefaultToolkit().getFontList();

	/**
	 * On Java 2 or later, the mapped subclass is tried first. Any failure, including a linkage
	 * error, falls back to a plain AwtFactory.
	 */
	static
	{
		if (Obj.isJava2orBetter())
		{
			try
			{
				instance = (AwtFactory) Obj
					.getMapperInstance((short) 1);
			}
			catch (Throwable err)
			{
				instance = new AwtFactory();
			}
		}
		else
		{
			instance = new AwtFactory();
		}
	}

	/**
	 * Creates an instance of a class that does a paint operation.
	 * Returns null when the context is neither null nor a PrintJob.
	 */
	public Painter createPainter(PaintRequest request, Object component,
		com.f1j.mvc.Adapter adapter, Group group, Object context)
	{
		// Only a null context or a PrintJob yields a painter.
		if (context != null && !(context instanceof PrintJob))
		{
			return null;
		}
		return new AwtPainter(request, component, adapter, group, context);
	}

	/**
	 * Gets an array of strings representing the list of fonts
	 * supported by this system.
	 * @return the list of the platform's fonts as an array of strings
	 */
	public String[] getFontList2()
	{
		return fontList;
	}

	/**
	 * Creates an instance of a DrawContext.  For AWT, this is a GraphicsContext.
	 * Released contexts are reused.
	 */
	public DrawContext acquireContext(java.awt.Component component, Graphics context,
		com.f1j.mvc.Adapter adapter, boolean printing, Group group)
	{
		DrawContext result = null;

		// A null Graphics returns null and leaves the pool untouched. Otherwise the head of the
		// pool is reused, or a new context is created when the pool is empty.
		if (context != null)
		{
			result = cachedContext;
			if (result != null)
			{
				cachedContext = result.nextPooled;
				result.nextPooled = null;
			}
			else
			{
				result = new GraphicsContext();
			}
			result.attach(component, context, adapter, printing, group);
		}
		return result;
	}

	/**
	 * Returns a Graphics object for the given component.  This
	 * implementation returns null.
	 * @param component the component for which a suitable graphics
	 *                  context is desired
	 */
	public java.awt.Graphics createGraphics(java.awt.Component component)
	{
		return null;
	}

	/**
	 * Gets the AwtFactory singleton.
	 * @return AwtFactory instance.
	 **/
	public static AwtFactory getInstance()
	{
		return instance;
	}

	/**
	 * initialized is set even when getting the event queue fails, so it is never retried. Without
	 * a queue, each adapter instead gets its own child component and is repainted through it.
	 */
	public void attachUpdate(Adapter adapter)
	{
		if (!initialized)
		{
			synchronized (this)
			{
				if (!initialized)
				{
					try
					{
						eventQueue = adapter.container.getToolkit().
							getSystemEventQueue();
						updateComponent = new UpdateGUIComponent(null);
					}
					catch (Throwable t)
					{}
					initialized = true;
				}
			}
		}
		if (eventQueue != null)
		{
			adapter.updateEvent = new UpdateEvent(updateComponent, adapter);
			return;
		}
		adapter.container.add(adapter.guiComponent = new UpdateGUIComponent(adapter));
	}

	/**
	 * Requires attachUpdate to have been called for this adapter first.
	 */
	public void requestRepaint(Adapter adapter)
	{
		if (eventQueue != null)
		{
			eventQueue.postEvent(adapter.updateEvent);
			return;
		}
		adapter.guiComponent.repaint();
	}

	/**
	 * Tells whether the current thread is the GUI event dispatch thread.
	 * @return true if the current thread is the GUI display thread.
	 */
	public boolean isEventDispatchThread()
	{
        // Decides by the name of the thread's class.
        String t = Thread.currentThread().getClass().getName();

        if (t.indexOf("EventDispatchThread") >= 0)
        {
                return true;
        }
        else if (t.indexOf("JMEventQueue") >= 0)
        {
                return true;
        }
        return false;
	}

	/**
	 * By default, this method returns false.
	 *
	 * @return true if offscreen drawing is supported.
	 */
	public boolean supportsOffscreen()
	{
		return false;
	}

	/**
	 * Releases the context and keeps it for reuse.
	 */
	public void releaseContext(DrawContext context)
	{
		context.release();
		context.nextPooled = cachedContext;
		cachedContext = context;
	}
}
