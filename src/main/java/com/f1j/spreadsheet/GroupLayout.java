package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;

/**
 * A group as a view shows it: its box, and a link for each child with the child's box in the
 * same view.
 */
public class GroupLayout extends ObjectLink
{
	RadioGroup group;

	public GroupLayout(DrawContext dc, RadioGroup group, int x, int y, int w, int h)
	{
		this.group = group;
		setBounds(x, y, x + w, y + h);
		for (int i = 0; i < group.getNumObjects(); i++)
		{
			GRObject child = group.getObject(i);
			ObjectLink link = new ObjectLink();
			Insets2 b = new Insets2();
			RadioGroup.posToBounds(dc, child.getPos(), b);
			link.setBounds(b.left, b.top, b.right, b.bottom);
			link.nextLink = child.links;
			child.links = link;
		}
	}
} // class GroupLayout
