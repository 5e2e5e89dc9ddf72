/*
 * Writes the signature tree under a root node as one HTML document to a file. Three private
 * template holders each pair a parsed template with a map of formats and share one getText method,
 * which renders a decorator's properties through a resolver built for that call. save renders the
 * root with the appellation template, then walks the rest of the tree depth first using the stack
 * from LP7TreeWalker, writing each node as its own table indented by its depth. The finished
 * buffer is written to the file in one go. All markup fragments, format patterns and template
 * texts come from the bundle.
 */
package com.tordafen.lp7creator.application.ui.original.renderer;

import com.tordafen.lp7creator.application.ui.format.IdFormat;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.CounterSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.LP7TreeWalker;
import com.tordafen.lp7creator.application.ui.original.model.cluster.OriginalSignatureDecorator;
import com.tordafen.lp7creator.utility.template.BindResolver;
import com.tordafen.lp7creator.utility.template.Resolver;
import com.tordafen.lp7creator.utility.template.TemplateFactory;
import com.tordafen.lp7creator.utility.template.cluster.Template;
import com.tordafen.util.LPResourceBundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

//=============================================================================
// class ExportSignatures
//=============================================================================
public class ExportSignatures extends LP7TreeWalker
{
	//resource bundle
	private static final ResourceBundle BUNDLE = LPResourceBundle.getLPBundle("com.tordafen.lp7creator.application.ui.original.renderer.ExportSignatures");

	//-------------------------------------------------------------------------
	// SignatureTemplate
	//-------------------------------------------------------------------------
	private static abstract class SignatureTemplate
	{
		//template
		protected Template template;

		//formats
		protected Map formats;

		//-----------------------------------------------------------------------
		// getText()
		//-----------------------------------------------------------------------
		public String getText(final LP7PropertyDecorator decorator)
		{
			//create resolver
			final Resolver resolver =
				new Resolver()
				{
					//-------------------------------------------------------------------
					// ExportSignatures::resolveTag()
					//-------------------------------------------------------------------
					public Object resolveTag(String value)
					{
						//return value
						return value;
					}

					//-------------------------------------------------------------------
					// ExportSignatures::resolveObject()
					//-------------------------------------------------------------------
					public Object resolveObject(Object key)
					{
						//set resolved to null
						Object resolved = null;

						//check decorator		
						if(null==decorator)
							return null;

						//set resolved to the appropriate content and apply format if available
						resolved = decorator.getProperty((String)key);
						// Same lookup as the on-screen renderers: a null decorator yields null, a
						// property the decorator lacks yields an empty string, and a value is
						// formatted only when this holder's map has an entry for its key. Both
						// formats and template are read at render time, so each subclass must fill
						// them in its constructor before getText is called.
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

			//return the resolved
			return template.render(resolver).toString();
		}
	}

	//-------------------------------------------------------------------------
	// AppellationSignatureTemplate
	//-------------------------------------------------------------------------
	private static class AppellationSignatureTemplate extends SignatureTemplate
	{
		//---------------------------------------------------------------------
		// AppellationSignatureTemplate::AppellationSignatureTemplate()
		//---------------------------------------------------------------------
		public AppellationSignatureTemplate()
		{
			//super
			super();

			//formats
			formats = new HashMap();
			// The three time patterns come from bundle keys shared by all three holders, while the
			// size and last-modified patterns have their own appellation keys.
			formats.put("appellation.signing.time", new SimpleDateFormat(BUNDLE.getString("signing.time")));
			formats.put("appellation.timestamped.on", new SimpleDateFormat(BUNDLE.getString("timestamped.on")));
			formats.put("appellation.witnessed.on", new SimpleDateFormat(BUNDLE.getString("witnessed.on")));
			formats.put("appellation.file.size", new DecimalFormat(BUNDLE.getString("tordafen.appellation.signature.file.size")));
			formats.put("appellation.file.last.modified", new SimpleDateFormat(BUNDLE.getString("tordafen.appellation.signature.file.last.modified")));
			// The original number is shown through IdFormat rather than a bundle pattern.
			formats.put("appellation.original.number", new IdFormat());

			//template
			template = TemplateFactory.parse(BUNDLE.getString("tordafen.appellation.signature.description"));
			// Parsed and bound once per holder, with tags resolving to themselves; save creates
			// fresh holders on every call.
			template.bind(
				new BindResolver()
				{
					public Object resolveTag(String value)
					{
						return value;
					}
				} );
		}
	}

	//-------------------------------------------------------------------------
	// OriginalSignatureTemplate
	//-------------------------------------------------------------------------
	private static class OriginalSignatureTemplate extends SignatureTemplate
	{
		//---------------------------------------------------------------------
		// OriginalSignatureTemplate::OriginalSignatureTemplate()
		//---------------------------------------------------------------------
		public OriginalSignatureTemplate()
		{
			//super
			super();

			//formats
			formats = new HashMap();
			// Only the three time properties are formatted for original signatures; any other
			// property reaches the template as the raw object.
			formats.put("original.signature.signing.time", new SimpleDateFormat(BUNDLE.getString("signing.time")));
			formats.put("original.signature.timestamped.on", new SimpleDateFormat(BUNDLE.getString("timestamped.on")));
			formats.put("original.signature.witnessed.on", new SimpleDateFormat(BUNDLE.getString("witnessed.on")));

			//template
			template = TemplateFactory.parse(BUNDLE.getString("tordafen.original.signature.description"));
			// Binding mirrors the other holders, with each tag handed back as is.
			template.bind(
				new BindResolver()
				{
					public Object resolveTag(String value)
					{
						return value;
					}
				} );
		}
	}

	//-------------------------------------------------------------------------
	// CounterSignatureTemplate
	//-------------------------------------------------------------------------
	private static class CounterSignatureTemplate extends SignatureTemplate
	{
		//---------------------------------------------------------------------
		// CounterSignatureTemplate::CounterSignatureTemplate()
		//---------------------------------------------------------------------
		public CounterSignatureTemplate()
		{
			//super
			super();

			//formats
			formats = new HashMap();
			// These are the same shared time patterns, registered under counter.signature keys to
			// match the property names that counter-signature templates use.
			formats.put("counter.signature.signing.time", new SimpleDateFormat(BUNDLE.getString("signing.time")));
			formats.put("counter.signature.timestamped.on", new SimpleDateFormat(BUNDLE.getString("timestamped.on")));
			formats.put("counter.signature.witnessed.on", new SimpleDateFormat(BUNDLE.getString("witnessed.on")));

			//template
			template = TemplateFactory.parse(BUNDLE.getString("tordafen.counter.signature.description"));
			// The counter-signature template text comes from its own bundle key and is bound the
			// same way as the other two.
			template.bind(
				new BindResolver()
				{
					public Object resolveTag(String value)
					{
						return value;
					}
				} );
		}
	}

	//-------------------------------------------------------------------------
	// ExportSignatures::save()
	//-------------------------------------------------------------------------
	public static void save(File file, MutableTreeNode root, String title) throws FileNotFoundException, IOException
	{
		//appellation signature template
		SignatureTemplate appellationSignatureTemplate = new AppellationSignatureTemplate();

		//original signature template
		SignatureTemplate originalSignatureTemplate = new OriginalSignatureTemplate();

		//counter signature template
		SignatureTemplate counterSignatureTemplate = new CounterSignatureTemplate();

		//text buffer
		StringBuffer buffer = new StringBuffer();

		//-----------------------------------------------------------------------
		// open html
		//-----------------------------------------------------------------------
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.open"));

		//-----------------------------------------------------------------------
		// header
		//-----------------------------------------------------------------------
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.header.open"));
		// The title is appended as given, once inside the header's title element and again below
		// as the visible document title.
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.title.open"));
		buffer.append(title);
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.title.close"));
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.header.close"));

		//-----------------------------------------------------------------------
		// document title
		//-----------------------------------------------------------------------
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.document.title.open"));
		buffer.append(title);
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.document.title.close"));

		//-----------------------------------------------------------------------
		// body
		//-----------------------------------------------------------------------
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.body.open"));

		//declare node
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)root;

		//declare decorator
		LP7PropertyDecorator decorator = (LP7PropertyDecorator)node.getUserObject();

		//declare depth
		int depth = 0;

		//-----------------------------------------------------------------------
		// appellation signature
		//-----------------------------------------------------------------------
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.table.open"));
		// The root is written alone in a one-cell table with the appellation template, whatever
		// its decorator type; the depth 0 stored for it is what puts its children at depth 1.
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.tr.open"));
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.td.open"));
		buffer.append(appellationSignatureTemplate.getText(decorator));
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.td.close"));
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.tr.close"));
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.table.close"));

		//push root
		push(node, new Integer(depth));

		//-----------------------------------------------------------------------
		// walker
		//-----------------------------------------------------------------------
		while(!stack.isEmpty())
		{
			//peek frame
			LP7TreeWalker.Frame frame = (LP7TreeWalker.Frame)stack.peek();

			//pop on exhaust
			if(!frame.hasNextChild())
				stack.pop();
			else
			{
				//set node
				node = (DefaultMutableTreeNode)frame.nextChild();

				//set decorator
				decorator = (LP7PropertyDecorator)node.getUserObject();

				//set depth
				depth = ((Integer)frame.getObject()).intValue() + 1;

				//-------------------------------------------------------------------
				//begin output
				//-------------------------------------------------------------------
				buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.table.open"));
				// Each child gets its own table, and its depth is one more than the depth held in
				// its parent's frame, so a counter-signature two levels below the root gets depth
				// 2. Every node's user object must be an LP7PropertyDecorator, as the cast above
				// requires.
				buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.tr.open"));

				//create indent
				for(int i=0; i<depth; ++i)
				{
					// One empty indent pair per level; at depth 2 the row starts with two pairs
					// before the content cell.
					buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.indent.open"));
					buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.indent.close"));
				}

				//open <td> element
				buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.td.open"));

				//switch on decorator type
				if(decorator instanceof OriginalSignatureDecorator)
					buffer.append(originalSignatureTemplate.getText(decorator));
				else if(decorator instanceof CounterSignatureDecorator)
					buffer.append(counterSignatureTemplate.getText(decorator));

				//close <td> element
				buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.td.close"));

				//end output
				buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.tr.close"));
				// A node whose decorator is neither an original nor a counter signature still gets
				// a row, with an empty content cell. Pushing the node right after its output means
				// its descendants are written before its next sibling, which gives a depth-first
				// pre-order listing.
				buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.table.close"));

				//push children
				push(node, new Integer(depth));
			}
		}

		//-----------------------------------------------------------------------
		// close body
		//-----------------------------------------------------------------------
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.body.close"));

		//-----------------------------------------------------------------------
		// close html
		//-----------------------------------------------------------------------
		buffer.append(BUNDLE.getString("com.tordafen.export.signatures.html.close"));

		//-----------------------------------------------------------------------
		// write to file
		//-----------------------------------------------------------------------
		//create the output stream
		FileOutputStream outputStream = null;

		// The file is opened only after the whole buffer is built, so a failure while rendering
		// leaves it untouched; getBytes encodes with the platform default charset. Errors from
		// opening, writing or flushing propagate to the caller, while an error from close is
		// ignored.
		try
		{
			//create the output stream
			outputStream = new FileOutputStream(file);

			//write the bytes to the file
			outputStream.write(buffer.toString().getBytes());

			//flush the output stream
			outputStream.flush();
		}
		finally
		{
			//ensure the output stream is closed
			try{if(null!=outputStream)outputStream.close();}catch(Exception e){}
		}
	}
}
