/*
 * Lets tests run a WebCaption as on screen, push bytes into its CaptionDoc directly or over a
 * socket, read its lines back as text, and poll while the reader thread works.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Starts a WebCaption as its host does: on screen, parameters through an AppletStub, init() then start(). */
class Viewer
{
	static WebCaption show(final int port, final String password)
	{
		WebCaption applet = new WebCaption();
		applet.setStub(new AppletStub()
		{
			public String getParameter(String name)
			{
				return name.equals("host") ? "localhost" : name.equals("port") ? String.valueOf(port) : name.equals("password") ? password : null;
			}
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		Frame frame = new Frame();
		frame.setUndecorated(true);
		frame.add(applet);
		frame.setSize(600, 300);
		frame.setVisible(true);
		// init runs only once the applet sits in a shown frame; validate then lays out whatever
		// init added.
		applet.init();
		frame.validate();
		return applet;
	}

	static void close(WebCaption applet)
	{
		applet.stop();
		((Frame) applet.getParent()).dispose();
	}

	static void feed(CaptionDoc doc, String stream)
	{
		for (int i = 0; i < stream.length(); i++)
		{
			doc.addToText((byte) stream.charAt(i));
		}
	}

	static String lines(CaptionDoc doc)
	{
		String retval = "";
		for (int i = 0; i < doc.cicDocument.size(); i++)
		{
			// Each line is trimmed and ends with a bar: two lines give "First line|Second line|",
			// and an empty document gives an empty string.
			retval += doc.cicDocument.elementAt(i).toString().trim() + "|";
		}
		return retval;
	}

	static String readCommand(InputStream in) throws Exception
	{
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
		{
			command.write(b);
			// Keeps the 0x03 terminator in the result; at end of stream it returns whatever came
			// before.
			if (b == 0x03) break;
		}
		return command.toString("ISO-8859-1");
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 100 times at 100 ms and returns quietly on timeout, so callers must still
		// assert afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
	}
}
