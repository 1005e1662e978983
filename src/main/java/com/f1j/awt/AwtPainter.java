package com.f1j.awt;

import com.f1j.paint.PaintRequest;
import com.f1j.paint.Painter;
import com.seldelor.util.Group;

/**
 * Paints a request on a component, or on the pages of a PrintJob.
 */
public class AwtPainter extends Painter
{
	PaintRequest request;
	Object component;
	com.f1j.mvc.Adapter adapter;
	Group group;
	Object printJob;

	/**
	 * @param printJob the PrintJob to print on, or null to paint on the component
	 */
	public AwtPainter(PaintRequest request, Object component,
		com.f1j.mvc.Adapter adapter, Group group, Object printJob)
	{
		this.request = request;
		this.component = component;
		this.adapter = adapter;
		this.group = group;
		this.printJob = printJob;
	}
}
