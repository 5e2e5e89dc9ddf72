/*
 * Sizes a container as its insets plus the sum of its children's preferred widths and the tallest
 * preferred height. It then places each child at its own preferred size in component order, so the
 * row it lays out fills exactly the size it reports.
 */
package com.tordafen.lp7creator.application.ui.original.renderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

//=============================================================================
// class LP7LayoutManager
//=============================================================================
// Lays out a renderer's components, its icon button then its HTML text, left
// to right at their preferred sizes inside the container's insets.
public final class LP7LayoutManager implements LayoutManager
{
	/**
	 * Children are read from the parent on every call, so nothing needs to be registered or
	 * forgotten here.
	 */
	public void addLayoutComponent(String name, Component component)
	{
	}

	public void removeLayoutComponent(Component component)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		for(int i = 0; i < parent.getComponentCount(); i++)
		{
			Dimension size = parent.getComponent(i).getPreferredSize();
			width += size.width;
			height = Math.max(height, size.height);
		}
		// For example, children of 16x16 and 120x20 with insets of 2 on every side give 140x24.
		return new Dimension(insets.left + width + insets.right, insets.top + height + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent)
	{
		Insets insets = parent.getInsets();
		int x = insets.left;
		for(int i = 0; i < parent.getComponentCount(); i++)
		{
			Component component = parent.getComponent(i);
			Dimension size = component.getPreferredSize();
			// Every child is top-aligned at insets.top, so a shorter child leaves empty space
			// below it.
			component.setBounds(x, insets.top, size.width, size.height);
			x += size.width;
		}
	}
}
