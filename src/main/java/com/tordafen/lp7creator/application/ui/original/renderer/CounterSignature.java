/*
 * Renders one counter-signature node as a transparent panel with an icon button and a read-only
 * HTML pane. The constructor registers formats for the digest and three time properties, parses
 * the short or the detail template depending on the mode, and builds a resolver over the current
 * decorator. setDecorator stores the decorator, renders the template into the pane through that
 * resolver, and then shows or collapses the icon; the resolver only produces text after a
 * decorator has been stored.
 */
package com.tordafen.lp7creator.application.ui.original.renderer;

import com.tordafen.lp7creator.application.ui.format.IdFormat;
import com.tordafen.lp7creator.application.ui.original.OriginalTreeView;
import com.tordafen.lp7creator.application.ui.original.model.LP7CounterSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.lp7creator.utility.template.BindResolver;
import com.tordafen.lp7creator.utility.template.Resolver;
import com.tordafen.lp7creator.utility.template.TemplateFactory;
import com.tordafen.lp7creator.utility.template.cluster.Template;
import com.tordafen.util.LPResourceBundle;

import java.awt.Dimension;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;

//=============================================================================
// class CounterSignature
//=============================================================================
public final class CounterSignature extends LP7Renderer implements LP7Form
{
	//bundle
	private static final ResourceBundle BUNDLE = LPResourceBundle.getLPBundle("com.tordafen.lp7creator.application.ui.original.renderer.CounterSignature");

	//-------------------------------------------------------------------------
	// CounterSignature::Members
	//-------------------------------------------------------------------------
	//common variables
	private Template TEMPLATE;

	//common components
	private final JButton image;
	/**
	 * Receives the freshly rendered HTML on every setDecorator call.
	 */
	private final JEditorPane text;

	//variable instances
	private LP7CounterSignatureDecorator decorator;

	//common instances
	private final Resolver resolver;
	/**
	 * Property key to Format; a key absent here leaves the property value unformatted.
	 */
	private final Map formats;

	//-------------------------------------------------------------------------
	// CounterSignature::CounterSignature()
	//-------------------------------------------------------------------------
	public CounterSignature(int mode)
	{
		//super
		super();

		// Swaps out the BoxLayout that LP7Renderer set in its constructor.
		setLayout(new LP7LayoutManager());
		// The panel neither takes focus nor is opaque, so Swing does not fill its background over
		// the selection highlight that LP7Renderer.paint draws.
		setFocusable(false);
		setRequestFocusEnabled(false);
		setVerifyInputWhenFocusTarget(false);
		setOpaque(false);

		//-----------------------------------------------------------------------
		// create components
		//-----------------------------------------------------------------------

		//image button
		image = new JButton();
		// The button only shows an icon: no border, no fill, no focus ring, and it is never
		// focusable.
		image.setBorderPainted(false);
		image.setContentAreaFilled(false);
		image.setEnabled(true);
		image.setFocusPainted(false);
		image.setFocusable(false);
		image.setRequestFocusEnabled(false);
		add(image);

		//text
		text = new JEditorPane();
		text.setContentType("text/html");
		text.setDoubleBuffered(true);
		text.setEditable(false);
		text.setFocusCycleRoot(false);
		text.setFocusable(true);
		// A transparent text pane lets the panel's highlight show behind the text, while the pane
		// itself can still take focus.
		text.setOpaque(false);
		text.setRequestFocusEnabled(true);
		text.setVerifyInputWhenFocusTarget(false);
		add(text);

		//-----------------------------------------------------------------------
		// create common instances
		//-----------------------------------------------------------------------

		//formats
		formats = new HashMap();
		// The digest is shown through IdFormat; the time patterns are bundle entries stored under
		// the same key names they are registered with.
		formats.put("counter.signature.digest", new IdFormat());
		formats.put("counter.signature.signing.time", new SimpleDateFormat(BUNDLE.getString("counter.signature.signing.time")));
		formats.put("counter.signature.timestamped.on", new SimpleDateFormat(BUNDLE.getString("counter.signature.timestamped.on")));
		formats.put("counter.signature.witnessed.on", new SimpleDateFormat(BUNDLE.getString("counter.signature.witnessed.on")));

		//template: the short view mode has the short description, any other mode the details
		if(mode == OriginalTreeView.SIGNATURE_VIEW_SHORT)
			TEMPLATE = TemplateFactory.parse(BUNDLE.getString("tordafen.counter.signature.short.description"));
		else
			TEMPLATE = TemplateFactory.parse(BUNDLE.getString("tordafen.counter.signature.details.description"));
		// Bound once per instance, with every tag resolving to itself.
		TEMPLATE.bind(
			new BindResolver()
			{
				public Object resolveTag(String value)
				{
					return value;
				}
			} );

		//resolver
		resolver =
			new Resolver()
			{
				//---------------------------------------------------------------------
				// CounterSignature::resolveTag()
				//---------------------------------------------------------------------
				public Object resolveTag(String value)
				{
					//return value
					return value;
				}

				//---------------------------------------------------------------------
				// CounterSignature::resolveObject()
				//---------------------------------------------------------------------
				public Object resolveObject(Object key)
				{
					//set resolved to null
					Object resolved = null;

					//check decorator		
					if(null==decorator)
						return null;

					//set resolved to the appropriate content and apply format if available
					resolved = decorator.getProperty((String)key);
					// A missing property renders as an empty string and is never passed to a
					// format; a present value is formatted only when this key has an entry, for
					// example counter.signature.signing.time through its SimpleDateFormat.
					Format format = (Format)formats.get(key);

					//check resolved
					if(null==resolved)
						resolved = "";
					else if(null!=format)
						resolved = format.format(resolved);

					//return resolved
					return resolved;
				}
			};
	}

	//-------------------------------------------------------------------------
	// CounterSignature::setDecorator()
	//-------------------------------------------------------------------------
	public final void setDecorator(LP7PropertyDecorator decorator)
	{
		// Requires a non-null LP7CounterSignatureDecorator: the cast rejects other types and
		// getIcon is called on it below, and the resolver reads this field during the render that
		// follows.
		this.decorator = (LP7CounterSignatureDecorator)decorator;

		//set text
		text.setText(TEMPLATE.render(resolver).toString());

		//set icon
		Icon icon = this.decorator.getIcon();

		// No icon: the button is shrunk to zero preferred and maximum size so the text takes the
		// full width.
		if(icon==null)
		{
			image.setIcon(null);
			image.setPreferredSize(new Dimension(0, 0));
			image.setMaximumSize(new Dimension(0, 0));
		}
		else
		{
			// Null sizes restore the button's own icon-based sizing after a previous collapse.
			image.setPreferredSize(null);
			image.setMaximumSize(null);
			image.setIcon(this.decorator.getIcon());
		}
	}
}
