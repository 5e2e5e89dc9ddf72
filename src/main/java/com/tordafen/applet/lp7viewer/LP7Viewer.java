/*
 * Fetches a signed LP7 document over HTTP using applet parameters, verifies it, and only then
 * builds up to two buttons whose placement, size and colors come from further applet parameters.
 * The content button writes each enveloped signed content to a file in the application's working
 * directory and opens it in the default browser; for each detached content it opens the document's
 * URI instead. The other button opens a signature tree frame for the same document. The document
 * and the list of written files are instance state shared between init, the button handlers and
 * destroy, which deletes those files.
 */
package com.tordafen.applet.lp7viewer;

import com.tordafen.applet.util.sigtree.xlp7.XLP7SignatureTreeFrame;
import com.tordafen.error.LPDialog;
import com.tordafen.http.LPHttpUtil;
import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.util.BrowserLauncher;
import com.tordafen.util.LPResourceBundle;
import com.tordafen.xlp7.LP7Document;
import com.tordafen.xlp7.LP7DocumentFactory;
import com.tordafen.xlp7.content.DetachedSignedContent;
import com.tordafen.xlp7.content.EnvelopedSignedContent;
import com.tordafen.xlp7.content.SignedContent;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.apache.commons.httpclient.methods.GetMethod;
import org.bouncycastle.util.encoders.Base64;

public class LP7Viewer extends JApplet
{
    /**
     * Loaded once per class; DIALOG_TITLE below depends on it, so it must stay declared first.
     */
    private static ResourceBundle bundle = LPResourceBundle.getLPBundle("com.tordafen.applet.lp7viewer.Internationalization");
    private static final String DIALOG_TITLE = bundle.getString("dialog.title");

    private Logger logger = Logger.getLogger(LP7Viewer.class.getName());

    private static final String COOKIE_SESSION_ID_PARAMETER = "cookie_session_id";
    private static final String URL_GET_LP7DOCUMENT_REQUEST_PARAMETER = "url_get_lp7document";
    private static final String VIEW_CONTENT_ACTION_PARAMETER = "view_content_action";
    private static final String VIEW_SIGNATURE_TREE_ACTION_PARAMETER = "view_signature_tree_action";
    private static final String BACKGROUND_COLOR_PARAMETER = "background_color";
    private static final String FOREGROUND_COLOR_PARAMETER = "foreground_color";
    private static final String VIEW_CONTENT_BUTTON_IMAGE_URL_PARAMETER = "view_content_button_image_url";
    private static final String VIEW_CONTENT_BUTTON_WIDTH_PARAMETER = "view_content_button_width";
    private static final String VIEW_CONTENT_BUTTON_HEIGHT_PARAMETER = "view_content_button_height";
    private static final String VIEW_SIGNATURE_TREE_BUTTON_WIDTH_PARAMETER = "view_signature_tree_button_width";
    private static final String VIEW_SIGNATURE_TREE_BUTTON_HEIGHT_PARAMETER = "view_signature_tree_button_height";
    private static final String VIEW_SIGNATURE_TREE_FRAME_WIDTH_PARAMETER = "view_signature_tree_frame_width";
    private static final String VIEW_SIGNATURE_TREE_FRAME_HEIGHT_PARAMETER = "view_signature_tree_frame_height";

    private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE.getRGB();
    private static final int DEFAULT_FOREGROUND_COLOR = Color.GRAY.getRGB();
    private static final int DEFAULT_VIEW_CONTENT_BUTTON_WIDTH = 120;
    private static final int DEFAULT_VIEW_CONTENT_BUTTON_HEIGHT = 30;
    private static final int DEFAULT_VIEW_SIGNATURE_TREE_BUTTON_WIDTH = 120;
    private static final int DEFAULT_VIEW_SIGNATURE_TREE_BUTTON_HEIGHT = 30;
    private static final int DEFAULT_VIEW_SIGNATURE_TREE_FRAME_WIDTH = 600;
    private static final int DEFAULT_VIEW_SIGNATURE_TREE_FRAME_HEIGHT = 450;

    private JButton btnViewContent;
    private JButton btnViewSignatureTree;

    /**
     * Every file written by viewContent is added here so destroy can delete it; a repeated click
     * adds the same file again.
     */
    private Vector signedContentFiles = new Vector();
    /**
     * Set only in init. It stays null if fetching or verifying fails, but then no buttons exist,
     * so the handlers that read it cannot run.
     */
    private LP7Document lp7Document;

    /**
     * Created with each applet instance, so the JCE provider is registered and the home, working
     * and CRL cache directories are created before init runs.
     */
    private LP7Application application = new LP7ViewerApplication();

    public LP7Viewer()
    {
        super();
        try
        {
            // A failure to switch to the platform look and feel is ignored, and the default one
            // stays in effect.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable e)
        {
        }
    }

    /**
     * Each step logs and returns on failure, leaving the applet empty: a missing document URL, a
     * request that throws, a status other than exactly 200, or a document that fails to parse or
     * verify.
     */
    public void init()
    {
        String urlInputFileRequest = getParameter(URL_GET_LP7DOCUMENT_REQUEST_PARAMETER);
        if(urlInputFileRequest == null){
            logger.severe(LP7Viewer.class.getName() + " params error: " + URL_GET_LP7DOCUMENT_REQUEST_PARAMETER);
            return;
        }

        // 1-Get the LP7 document:
        String cookieSessionId = getParameter(COOKIE_SESSION_ID_PARAMETER);
        GetMethod getMethod;
        try
        {
            // The session cookie parameter may be null and is passed on as it is.
            getMethod = LPHttpUtil.sendGetRequest(urlInputFileRequest, cookieSessionId);
        }
        catch (Exception e)
        {
            logger.severe(LP7Viewer.class.getName() + " can't send the LP7 document request : " + e);
            return;
        }
        int statusCode = getMethod.getStatusCode();
        if (statusCode != 200)
        {
            logger.severe(LP7Viewer.class.getName() + " can't get the LP7 document: HTTP error #" + statusCode);
            return;
        }

        // 2-Verify the LP7 document:
        try
        {
            // Verification must come before buildComponents so the buttons are offered only for a
            // document that passed it.
            lp7Document = LP7DocumentFactory.getInstance(getMethod.getResponseBodyAsStream(), "");
            lp7Document.verify();
        }
        catch (Exception e)
        {
            logger.severe(LP7Viewer.class.getName() + " error during LP7 document verification: " + e);
            return;
        }

        // 3-Building applet components
        buildComponents();
    }

    /**
     * Numeric parameters are parsed as decimal integers, and a missing or unparsable value
     * silently keeps the default. Buttons are placed left to right in a null layout, each only
     * when its action parameter is "true" in any letter case.
     */
    private void buildComponents()
    {
        int foregroundColorInt = DEFAULT_FOREGROUND_COLOR;
		String param = this.getParameter(FOREGROUND_COLOR_PARAMETER);
		if(param != null)
		{
			try
			{
                foregroundColorInt = Integer.parseInt(param);
			} catch (NumberFormatException nfe)
			{
			}
		}
		// The color is taken from the low 24 bits as 0xRRGGBB, so a parameter of "255" gives pure
		// blue and "16711680" pure red; the default's alpha bits are dropped.
		Color foregroundColor = new Color(foregroundColorInt);

		int backgroundColorInt = DEFAULT_BACKGROUND_COLOR;
		param = this.getParameter(BACKGROUND_COLOR_PARAMETER);
		if(param != null)
		{
			try
			{
                backgroundColorInt = Integer.parseInt(param);
			} catch (NumberFormatException nfe)
			{
			}
		}
		Color backgroundColor = new Color(backgroundColorInt);

        // Content pane:
        Container contentPane = this.getContentPane();
        contentPane.setBackground(backgroundColor);
        // With no layout manager, the explicit bounds set on each button are the only positioning.
        contentPane.setLayout(null);

        final int spaceTop = 10;
        final int spaceBetweenComponentsX = 15;
        // Running left edge: with a content button of width 120, the next button starts at 5 + 120
        // + 15 = 140; without it, the tree button starts at 5.
        int x = 5;

		param = this.getParameter(VIEW_CONTENT_ACTION_PARAMETER);
		if("true".equalsIgnoreCase(param)){

			// Buton view content:
			int buttonWidth = DEFAULT_VIEW_CONTENT_BUTTON_WIDTH;
			param = this.getParameter(VIEW_CONTENT_BUTTON_WIDTH_PARAMETER);
	        if (param != null)
	        {
	            try
	            {
	                buttonWidth = Integer.parseInt(param);
	            }
	            catch (NumberFormatException nfe)
	            {
	            }
	        }
			int buttonHeight = DEFAULT_VIEW_CONTENT_BUTTON_HEIGHT;
			param = this.getParameter(VIEW_CONTENT_BUTTON_HEIGHT_PARAMETER);
	        if (param != null)
	        {
	            try
	            {
	                buttonHeight = Integer.parseInt(param);
	            }
	            catch (NumberFormatException nfe)
	            {
	            }
	        }

	        btnViewContent = new JButton(bundle.getString("button.view.content"));

	        btnViewContent.setToolTipText(bundle.getString("button.view.content.tooltip"));
	        btnViewContent.setBounds(x, spaceTop, buttonWidth, buttonHeight);
	        // Try to get the URL image from the applet parameter
	        param = this.getParameter(VIEW_CONTENT_BUTTON_IMAGE_URL_PARAMETER);
	        // An unparsable image URL leaves the button text-only; a valid URL whose image fails
	        // to load is not detected here.
	        if (param != null)
	        {
	            try
	            {
	                URL urlImage = new URL(param);
	                btnViewContent.setIcon(new ImageIcon(urlImage));
	                btnViewContent.setHorizontalAlignment(SwingConstants.LEFT);
	                btnViewContent.setIconTextGap(5);
	            }
	            catch (MalformedURLException e)
	            {
	            }
	        }
	        btnViewContent.setFont(new Font("Verdana", Font.BOLD, 12));
	        btnViewContent.setForeground(foregroundColor);
	        // getWidth returns the width just set by setBounds, so x advances by the configured
	        // width.
	        x += btnViewContent.getWidth() + spaceBetweenComponentsX;
	        contentPane.add(btnViewContent);
	        btnViewContent.addActionListener(new ActionListener()
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	viewContent();
	            }
	        });

		}

		// Button view signature tree:
		param = this.getParameter(VIEW_SIGNATURE_TREE_ACTION_PARAMETER);
		if("true".equalsIgnoreCase(param)){

			// Buton view signature tree:
			int buttonWidth = DEFAULT_VIEW_SIGNATURE_TREE_BUTTON_WIDTH;
			param = this.getParameter(VIEW_SIGNATURE_TREE_BUTTON_WIDTH_PARAMETER);
	        if (param != null)
	        {
	            try
	            {
	                buttonWidth = Integer.parseInt(param);
	            }
	            catch (NumberFormatException nfe)
	            {
	            }
	        }
			int buttonHeight = DEFAULT_VIEW_SIGNATURE_TREE_BUTTON_HEIGHT;
			param = this.getParameter(VIEW_SIGNATURE_TREE_BUTTON_HEIGHT_PARAMETER);
	        if (param != null)
	        {
	            try
	            {
	                buttonHeight = Integer.parseInt(param);
	            }
	            catch (NumberFormatException nfe)
	            {
	            }
	        }

			btnViewSignatureTree = new JButton(bundle.getString("button.view.signature.tree"));

	        btnViewSignatureTree.setToolTipText(bundle.getString("button.view.signature.tree.tooltip"));
	        btnViewSignatureTree.setBounds(x, spaceTop, buttonWidth, buttonHeight);
	        // The icon comes from the class path; when the resource is absent the button keeps
	        // only its text.
	        URL urlImage = LP7Viewer.class.getResource("/resources/images/viewSignatureTree.png");
	        if(urlImage != null)
	        {
	            btnViewSignatureTree.setIcon(new ImageIcon(urlImage));
	            btnViewSignatureTree.setHorizontalAlignment(SwingConstants.LEFT);
	            btnViewSignatureTree.setIconTextGap(5);
	        }

	        btnViewSignatureTree.setFont(new Font("Verdana", Font.BOLD, 12));
	        btnViewSignatureTree.setForeground(foregroundColor);
	        x += btnViewSignatureTree.getWidth() + spaceBetweenComponentsX;
	        contentPane.add(btnViewSignatureTree);
	        btnViewSignatureTree.addActionListener(new ActionListener()
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	                viewSignatureTree();
	            }
	        });

		}
    }

    /**
     * Deletes every file recorded by viewContent when the applet is torn down; for a file already
     * removed, delete simply returns false.
     */
    public void destroy()
    {
        for(int i = 0; i < signedContentFiles.size(); i++){
            ((File) signedContentFiles.get(i)).delete();
        }
    }

    /**
     * Contents are handled in document order, and each one is opened before the next is written,
     * so an exception stops the loop with the earlier ones already opened. A missing file maps to
     * a warning dialog; any other failure, including a rejected file name, maps to an error
     * dialog.
     */
    private void viewContent()
    {
        FileOutputStream fileOutputStream = null;
        try
        {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // 1-Get content
            SignedContent[] signedContents = lp7Document.getSignedContent();
            for(int i = 0; i < signedContents.length; i++){
                String url = null;

                SignedContent signedContent = signedContents[i];
                if(signedContent instanceof EnvelopedSignedContent){
                    EnvelopedSignedContent envelopedSignedContent = (EnvelopedSignedContent) signedContent;

                    // The name falls back to "content" plus the one-based index, and the extension
                    // falls back to "txt": a second content with neither gets "content2.txt".
                    // Contents with the same name overwrite one another's file.
                    String fileName = "";
                    String contentFileName = envelopedSignedContent.getFileName();
                    if(contentFileName != null){
                        fileName = contentFileName;
                    }
                    else{
                        // Default file name:
                        fileName = "content" + (i + 1);
                    }
                    String contentFileExtension = envelopedSignedContent.getFileExtension();
                    if(contentFileExtension != null){
                        fileName = fileName + "." + contentFileExtension;
                    }
                    else{
                        // Default file extension:
                        fileName = fileName + ".txt";
                    }
                    // Checks that the name, which comes from the document, does not resolve
                    // outside the working directory; otherwise an IOException ends the loop.
                    File signedContentFile = resolveInDirectory(application.getWorkingDirectory(), fileName);
                    // Recorded before writing so that destroy also removes a partly written file.
                    signedContentFiles.add(signedContentFile);
                    fileOutputStream = new FileOutputStream(signedContentFile);;
                    // The stored content is Base64 text and is decoded into the raw bytes written
                    // to disk.
                    fileOutputStream.write(Base64.decode(envelopedSignedContent.getContent()));
                    fileOutputStream.close();
                    // A file: URI is built from the path so the browser launcher can open the
                    // local file.
                    url = signedContentFile.toPath().toUri().toString();
                }
                else if(signedContent instanceof DetachedSignedContent){
                    DetachedSignedContent detachedSignedContent = (DetachedSignedContent) signedContent;
                    // Detached content is not downloaded here; its URI from the document is handed
                    // to the browser directly.
                    url = detachedSignedContent.getURI();
                }

                // 2-Open URL with the default browser:
                BrowserLauncher.openURL(url);
            }
        }
        catch (FileNotFoundException e)
        {
            LPDialog.showMessageDialog(this, bundle.getString("message.view.signed.content.file.not.found.exception"), DIALOG_TITLE, JOptionPane.WARNING_MESSAGE, e);
        }
        catch (Throwable e)
        {
            LPDialog.showMessageDialog(this, bundle.getString("message.view.signed.content.error"), DIALOG_TITLE, JOptionPane.ERROR_MESSAGE, e);
        }
        finally
        {
            // Closes the stream if a write failed before the close inside the loop; closing an
            // already closed FileOutputStream has no effect.
            try
            {
                if (fileOutputStream != null)
                {
                    fileOutputStream.close();
                }
            }
            catch (IOException ioe)
            {
            }

            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. Example: with
     * directory /tmp/w, "../a.txt" becomes /tmp/a.txt, which does not start with "/tmp/w/", so an
     * IOException is thrown; "a.txt" becomes /tmp/w/a.txt and is returned.
     */
    private static File resolveInDirectory(File directory, String fileName) throws IOException
    {
        File file = new File(directory, fileName);
        String directoryPath = directory.getCanonicalPath();
        // The trailing separator keeps a sibling such as /tmp/wx from passing the prefix test for
        // /tmp/w.
        if (!directoryPath.endsWith(File.separator))
        {
            directoryPath = directoryPath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(directoryPath))
        {
            throw new IOException("Invalid content file name: " + fileName);
        }
        return file;
    }

    /**
     * The frame size parameters are reread on each click, falling back to 600 by 450 when absent
     * or unparsable, and a new frame is created every time.
     */
    private void viewSignatureTree()
    {

		try
		{
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Sig Tree frame width:
			int treeFrameWidth = DEFAULT_VIEW_SIGNATURE_TREE_FRAME_WIDTH;
			String widthParam = this.getParameter(VIEW_SIGNATURE_TREE_FRAME_WIDTH_PARAMETER);
	        if (widthParam != null)
	        {
	            try
	            {
	            	treeFrameWidth = Integer.parseInt(widthParam);
	            }
	            catch (NumberFormatException nfe)
	            {
	            }
	        }

	        // Sig Tree frame height:
			int treeFrameHeight = DEFAULT_VIEW_SIGNATURE_TREE_FRAME_HEIGHT;
			String heightParam = this.getParameter(VIEW_SIGNATURE_TREE_FRAME_HEIGHT_PARAMETER);
	        if (heightParam != null)
	        {
	            try
	            {
	            	treeFrameHeight = Integer.parseInt(heightParam);
	            }
	            catch (NumberFormatException nfe)
	            {
	            }
	        }

			// The frame receives the same application object and the verified document that init
			// prepared, with the applet as its parent.
			XLP7SignatureTreeFrame signatureTreeFrame = new XLP7SignatureTreeFrame(this, bundle.getString("button.view.signature.tree"), application, lp7Document, "");
			signatureTreeFrame.setSize(treeFrameWidth, treeFrameHeight);
			signatureTreeFrame.setLocationRelativeTo(this);
			signatureTreeFrame.setVisible(true);
		}
		catch (Throwable e)
		{
            LPDialog.showMessageDialog(this, bundle.getString("message.view.sigtree.unknown.error"), DIALOG_TITLE, JOptionPane.ERROR_MESSAGE, e);
		}
		finally
		{
			this.setCursor(Cursor.getDefaultCursor());
		}
    }
}
