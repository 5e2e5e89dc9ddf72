/*
 * Renders one appellation node as a panel holding an icon button and a read-only HTML pane. The
 * constructor builds a map of formats from the bundle, parses one template chosen by the view
 * mode, and creates a resolver that reads properties from whichever decorator is current. Each
 * setDecorator call first stores the decorator, then renders the template through that resolver
 * into the pane, and then shows or collapses the icon. The decorator field is therefore the state
 * that the resolver and setDecorator share, and it must be set before rendering.
 */
package com.tordafen.lp7creator.application.ui.original.renderer;

import com.tordafen.lp7creator.application.ui.format.IdFormat;
import com.tordafen.lp7creator.application.ui.original.OriginalTreeView;
import com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.lp7creator.utility.template.BindResolver;
import com.tordafen.lp7creator.utility.template.Resolver;
import com.tordafen.lp7creator.utility.template.TemplateFactory;
import com.tordafen.lp7creator.utility.template.cluster.Template;
import com.tordafen.util.LPResourceBundle;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

//=============================================================================
// class AppellationSignature
//=============================================================================
public final class AppellationSignature extends LP7Renderer implements LP7Form
{
	/**
	 * The format patterns and both template texts come from this bundle; ResourceBundle.getString
	 * throws if a key is absent, so a missing entry makes the constructor fail.
	 */
	private static final ResourceBundle bundle = LPResourceBundle.getLPBundle("com.tordafen.lp7creator.application.ui.original.renderer.AppellationSignature");

	//-------------------------------------------------------------------------
	// AppellationSignature::Members
	//-------------------------------------------------------------------------
	//common static variables
	private static final int BACKGROUND_COLOR = 0xFFD700;

	//common variables
	private Template TEMPLATE;

	//common components
	private final JButton image;
	/**
	 * Holds the rendered HTML, which setDecorator replaces wholesale on each call.
	 */
	private final JEditorPane text;

	//variable instances
	private LP7AppellationDecorator decorator;

	//common instances
	private final Resolver resolver;
	/**
	 * Maps a property key to the Format for its value; resolveObject uses one key for both the
	 * property and the format lookup, so entries only take effect when their key matches a
	 * property name the template asks for.
	 */
	private final Map formats;

	//-------------------------------------------------------------------------
	// AppellationSignature::AppellationSignature()
	//-------------------------------------------------------------------------
	public AppellationSignature(int mode)
	{
		//super
		super();

		// Replaces the BoxLayout installed by the LP7Renderer constructor.
		setLayout(new LP7LayoutManager());
		// Unlike the other signature renderers, this panel can take focus and paints itself
		// opaque.
		setFocusable(true);
		setRequestFocusEnabled(true);
		setVerifyInputWhenFocusTarget(true);
		setOpaque(true);

		//-----------------------------------------------------------------------
		// create components
		//-----------------------------------------------------------------------

		//image button
		image = new JButton();
		// Border, content fill and focus ring are all switched off so only the icon shows, and the
		// button never takes focus away from the text.
		image.setBorderPainted(false);
		image.setContentAreaFilled(false);
		image.setEnabled(true);
		image.setFocusPainted(false);
		image.setFocusable(false);
		image.setRequestFocusEnabled(false);
		add(image);

		//text
		text = new JEditorPane();
		text.setCaretPosition(0);
		text.setContentType("text/html");
		text.setDoubleBuffered(true);
		text.setEditable(false);
		text.setFocusCycleRoot(true);
		text.setFocusable(true);
		text.setOpaque(true);
		text.setRequestFocusEnabled(true);
		text.setVerifyInputWhenFocusTarget(true);
		text.setBorder(new EmptyBorder(3, 3, 3, 3));
		add(text);

		//-----------------------------------------------------------------------
		// customize components
		//-----------------------------------------------------------------------
		this.setBorder(new BevelBorder(BevelBorder.RAISED));
		// Color(int) reads BACKGROUND_COLOR as a packed 0xRRGGBB value with full alpha.
		setBackground(new Color(BACKGROUND_COLOR));

		//-----------------------------------------------------------------------
		// create common instances
		//-----------------------------------------------------------------------

		//formats
		formats = new HashMap();
		// Each pattern is read from the bundle under the same key the format is registered with;
		// the size uses a DecimalFormat and the dates a SimpleDateFormat.
		formats.put("appellation.file.size", new DecimalFormat(bundle.getString("appellation.file.size")));
		formats.put("appellation.file.last.modified", new SimpleDateFormat(bundle.getString("appellation.file.last.modified")));
		formats.put("appellation.signing.time", new SimpleDateFormat(bundle.getString("appellation.signing.time")));
		formats.put("appellation.timestamped.on", new SimpleDateFormat(bundle.getString("appellation.timestamped.on")));
		formats.put("appellation.witnessed.on", new SimpleDateFormat(bundle.getString("appellation.witnessed.on")));
		formats.put("appellation.original.number", new IdFormat());

		//template: the short view mode has the short description, any other mode the details
		if(mode == OriginalTreeView.SIGNATURE_VIEW_SHORT)
			TEMPLATE = TemplateFactory.parse(bundle.getString("tordafen.appellation.short.description"));
		else
			TEMPLATE = TemplateFactory.parse(bundle.getString("tordafen.appellation.details.description"));
		// The parsed template is bound once, with a resolver that hands every tag back unchanged.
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
				// AppellationSignature::resolveTag()
				//---------------------------------------------------------------------
				public Object resolveTag(String value)
				{
					//return value
					return value;
				}

				//---------------------------------------------------------------------
				// AppellationSignature::resolveObject()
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
					// Worked path for key appellation.file.size: a present value goes through the
					// DecimalFormat, a missing one becomes an empty string without formatting, and
					// a key with no map entry returns the raw property object. A null decorator
					// returns null before any lookup.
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
	// AppellationSignature::setDecorator()
	//-------------------------------------------------------------------------
	public final void setDecorator(LP7PropertyDecorator decorator)
	{
		// The argument must be a non-null LP7AppellationDecorator, because the cast rejects other
		// types and getIcon is called on it below; it is stored before rendering because the
		// resolver reads this field.
		this.decorator = (LP7AppellationDecorator)decorator;

		//set text
		text.setText(TEMPLATE.render(resolver).toString());

		//set icon
		Icon icon = this.decorator.getIcon();

		// With no icon, the button is forced to a zero preferred and maximum size so it takes no
		// room in the layout.
		if(icon==null)
		{
			image.setIcon(null);
			image.setPreferredSize(new Dimension(0, 0));
			image.setMaximumSize(new Dimension(0, 0));
		}
		else
		{
			// Resetting both sizes to null lets the button size itself from the icon again after
			// an earlier call collapsed it.
			image.setPreferredSize(null);
			image.setMaximumSize(null);
			image.setIcon(this.decorator.getIcon());
		}
	}
}
