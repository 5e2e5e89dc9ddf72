/*
 * Base panel for the signature renderers: it lays children along the x axis and stores the
 * selected and focus flags that callers set through the LP7Form methods. While the panel is
 * selected, it paints a rounded, shadowed highlight beneath its children. Insets are fixed at five
 * pixels on each side.
 */
package com.tordafen.lp7creator.application.ui.original.renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.UIManager;

//=============================================================================
// abstract class LP7Renderer
//=============================================================================
public abstract class LP7Renderer extends JPanel implements LP7Form
{
	//rendering hints
	private static final HashMap HINTS =
		new HashMap()
		{
			{
				// Antialiasing for shapes and text; paint hands this whole map to
				// setRenderingHints, which replaces the hints already on the Graphics.
				put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
		};

	//-------------------------------------------------------------------------
	// LP7Renderer::LP7Renderer()
	//-------------------------------------------------------------------------
	public LP7Renderer()
	{
		//super
		super();

		//customize renderer
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	}

	//-------------------------------------------------------------------------
	// LP7Renderer::Members
	//-------------------------------------------------------------------------
	//common colors
	private final Color SELECTED_COLOR = UIManager.getColor("Background.selected.color");
	/**
	 * Both colors are read from UIManager once, when the instance is constructed.
	 */
	private final Color SHADOW_COLOR = UIManager.getColor("Background.shadow.color");

	//variables
	private boolean _selected;
	private boolean _hasFocus;
	/**
	 * getInsets returns this same object on every call, so layout sees five pixels per side
	 * whatever border a subclass sets.
	 */
	private final java.awt.Insets _insets = new Insets(5, 5, 5, 5);

	//-------------------------------------------------------------------------
	// LP7Renderer::setSelected()
	//-------------------------------------------------------------------------
	public final void setSelected(boolean value)
	{
		// Only records the flag; the highlight appears or disappears on the next paint.
		_selected = value;
	}

	//-------------------------------------------------------------------------
	// LP7Renderer::hasFocus()
	//-------------------------------------------------------------------------
	public final void hasFocus(boolean value)
	{
		_hasFocus = value;
	}

	//-------------------------------------------------------------------------
	// LP7Renderer::paint()
	//-------------------------------------------------------------------------
	public void paint(Graphics g)
	{
		//set graphics to hints
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHints(HINTS);

		//get size
		int width = getWidth();
		int height = getHeight();

		//check for _selected
		if(_selected)
		{
			//draw shadow
			g2.setColor(SHADOW_COLOR);
			// Example for a 100 by 40 panel: the shadow covers pixels 1 to 99 across and 1 to 39
			// down, the highlight covers 0 to 98 and 0 to 38, so a one-pixel shadow edge shows on
			// the right and bottom; both shapes use 15-pixel arcs.
			g2.fillRoundRect(1, 1, width-1, height-1, 15, 15);

			//draw selected background
			g2.setColor(SELECTED_COLOR);
			// Drawn before super.paint, so the panel's own background, border and children are
			// painted on top of the highlight.
			g2.fillRoundRect(0, 0, width-1, height-1, 15, 15);
		}

		//super
		super.paint(g);
	}

	//-------------------------------------------------------------------------
	// LP7Renderer::getInsets()
	//-------------------------------------------------------------------------
	public final java.awt.Insets getInsets()
	{
		//return insets
		return _insets;
	}
}
