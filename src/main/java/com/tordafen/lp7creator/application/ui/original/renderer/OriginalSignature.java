/*
 * Renders one original-signature node as a transparent panel holding an icon button and a
 * read-only HTML pane. The constructor sets up formats for the digest and three time properties,
 * parses the short or the detail template according to the mode, and creates a resolver over the
 * current decorator. setDecorator stores the decorator, renders the template into the pane through
 * that resolver, and then shows the icon or collapses the button. That order matters because the
 * resolver reads the stored field.
 */
package com.tordafen.lp7creator.application.ui.original.renderer;

import com.tordafen.lp7creator.application.ui.format.IdFormat;
import com.tordafen.lp7creator.application.ui.original.OriginalTreeView;
import com.tordafen.lp7creator.application.ui.original.model.LP7OriginalSignatureDecorator;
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
// class OriginalSignature
//=============================================================================
public final class OriginalSignature extends LP7Renderer implements LP7Form
{
	//bundle
	private static final ResourceBundle bundle = LPResourceBundle.getLPBundle("com.tordafen.lp7creator.application.ui.original.renderer.OriginalSignature");

	//-------------------------------------------------------------------------
	// OriginalSignature::Members
	//-------------------------------------------------------------------------
	//common variables
	private Template TEMPLATE;

	//common components
	private final JButton image;
	/**
	 * Its HTML content is fully replaced on each setDecorator call.
	 */
	private final JEditorPane text;

	//variable instances
	private LP7OriginalSignatureDecorator decorator;

	//common instances
	private final Resolver resolver;
	/**
	 * Property key to Format, looked up with the same key that resolveObject passes to
	 * getProperty.
	 */
	private final Map formats;

	//-------------------------------------------------------------------------
	// OriginalSignature::OriginalSignature()
	//-------------------------------------------------------------------------
	public OriginalSignature(int mode)
	{
		//super
		super();

		// Overrides the BoxLayout chosen by the LP7Renderer constructor.
		setLayout(new LP7LayoutManager());
		// A non-focusable, transparent panel, so no background fill covers the highlight that
		// LP7Renderer paints when the panel is selected.
		setFocusable(false);
		setRequestFocusEnabled(false);
		setVerifyInputWhenFocusTarget(false);
		setOpaque(false);

		//-----------------------------------------------------------------------
		// create components
		//-----------------------------------------------------------------------

		//image button
		image = new JButton();
		// The button serves only as an icon holder: borderless, unfilled, without focus painting
		// and never focusable.
		image.setBorderPainted(false);
		image.setContentAreaFilled(false);
		image.setEnabled(true);
		image.setFocusPainted(false);
		image.setFocusable(false);
		image.setRequestFocusEnabled(false);
		add(image);

		//text
		text = new JEditorPane();
		// A transparent pane lets the highlight show through the text; unlike the
		// counter-signature pane, this one verifies input when it becomes a focus target.
		text.setContentType("text/html");
		text.setDoubleBuffered(true);
		text.setEditable(false);
		text.setFocusCycleRoot(false);
		text.setFocusable(true);
		text.setOpaque(false);
		text.setRequestFocusEnabled(true);
		text.setVerifyInputWhenFocusTarget(true);
		add(text);

		//-----------------------------------------------------------------------
		// create common instances
		//-----------------------------------------------------------------------

		//formats
		formats = new HashMap();
		// The digest goes through IdFormat, and each time pattern is read from the bundle under
		// the key it is registered with.
		formats.put("original.digest", new IdFormat());
		formats.put("original.signature.signing.time", new SimpleDateFormat(bundle.getString("original.signature.signing.time")));
		formats.put("original.signature.timestamped.on", new SimpleDateFormat(bundle.getString("original.signature.timestamped.on")));
		formats.put("original.signature.witnessed.on", new SimpleDateFormat(bundle.getString("original.signature.witnessed.on")));

		//template: the short view mode has the short description, any other mode the details
		if(mode == OriginalTreeView.SIGNATURE_VIEW_SHORT)
			TEMPLATE = TemplateFactory.parse(bundle.getString("tordafen.original.short.description"));
		else
			TEMPLATE = TemplateFactory.parse(bundle.getString("tordafen.original.details.description"));
		// The template is bound once here, with every tag resolved to itself.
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
				// OriginalSignature::resolveTag()
				//---------------------------------------------------------------------
				public Object resolveTag(String value)
				{
					//return value
					return value;
				}

				//---------------------------------------------------------------------
				// OriginalSignature::resolveObject()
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
					// An absent property renders as an empty string and skips formatting; for
					// original.signature.signing.time a present value goes through its
					// SimpleDateFormat, and a key with no entry passes through raw.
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
	// OriginalSignature::setDecorator()
	//-------------------------------------------------------------------------
	public final void setDecorator(LP7PropertyDecorator decorator)
	{
		// The argument must be a non-null LP7OriginalSignatureDecorator, since the cast rejects
		// other types and getIcon is called on it; it is stored before rendering because the
		// resolver reads this field.
		this.decorator = (LP7OriginalSignatureDecorator)decorator;

		//set text
		text.setText(TEMPLATE.render(resolver).toString());

		//set icon
		Icon icon = this.decorator.getIcon();

		// Without an icon, a zero preferred and maximum size keeps the button from taking space.
		if(icon==null)
		{
			image.setIcon(null);
			image.setPreferredSize(new Dimension(0, 0));
			image.setMaximumSize(new Dimension(0, 0));
		}
		else
		{
			// Null sizes hand sizing back to the button so the icon shows at its natural size
			// again.
			image.setPreferredSize(null);
			image.setMaximumSize(null);
			image.setIcon(this.decorator.getIcon());
		}
	}
}
