/*
 * Runs WebCaption against a server on a free loopback port: one test checks the framed password
 * and the two lines shown, the other checks that after a refusal the applet drops the connection
 * and shows nothing sent later.
 */
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class WebCaptionTest
{
	@Test
	public void startSendsPasswordAndShowsTheStream() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			WebCaption applet = Viewer.show(server.getLocalPort(), "secret");
			applet.start();
			try (Socket client = server.accept())
			{
				assertEquals("\002SP=secret\003", Viewer.readCommand(client.getInputStream()));
				// Command blocks between 0x02 and 0x03 come before each line; only the text after
				// them should reach the document.
				client.getOutputStream().write("\002N\001\003\002T\000\000\001\000\003First line\002N\002\003\002T\000\000\002\000\003Second line".getBytes("ISO-8859-1"));
			}
			final CaptionDoc doc = applet.m_oCaptionDoc;
			// Bytes are handled on the applet's reader thread, hence the polling.
			Viewer.waitFor(() -> Viewer.lines(doc).equals("First line|Second line|"));
			assertEquals("First line|Second line|", Viewer.lines(doc));
			Viewer.close(applet);
		}
	}

	@Test
	public void refusedPasswordDropsTheConnection() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			WebCaption applet = Viewer.show(server.getLocalPort(), "wrong");
			applet.start();
			try (Socket client = server.accept())
			{
				Viewer.readCommand(client.getInputStream());
				client.getOutputStream().write(CaptionDoc.BADPASS);
				// Bounds the wait for the applet to close its side, so a socket it keeps open
				// fails the test instead of hanging it.
				client.setSoTimeout(5000);
				assertEquals(-1, client.getInputStream().read());
				client.getOutputStream().write("\002N\001\003after".getBytes("ISO-8859-1"));
			}
			Thread.sleep(300);
			assertEquals("", Viewer.lines(applet.m_oCaptionDoc));
			Viewer.close(applet);
		}
	}
}
