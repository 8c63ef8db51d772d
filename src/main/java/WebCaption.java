/*
 * Shows a caption stream: init sets a black BorderLayout and a CaptionDoc bound to the applet;
 * start connects to the host and port parameters, sends the password and starts a thread that
 * hands each received byte to the CaptionDoc until the stream ends; stop closes the socket, which
 * also ends that thread.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.io.InputStream;
import java.net.Socket;

public class WebCaption extends Applet implements Runnable
{

	CaptionDoc m_oCaptionDoc;

	private Socket m_oSocket;

	public void init()
	{
		setLayout(new BorderLayout());
		setBackground(Color.black);
		m_oCaptionDoc = new CaptionDoc(this);
	}

	public void start()
	{
		try
		{
			m_oSocket = new Socket(getParameter("host"), Integer.parseInt(getParameter("port")));
			// The password is sent as one command, framed between bytes 0x02 and 0x03.
			m_oSocket.getOutputStream().write(("\002SP=" + getParameter("password") + "\003").getBytes());
			new Thread(this).start();
		}
		catch(Exception e)
		{
			System.err.println("WebCaption "+e.toString());
		}
	}

	public void run()
	{
		try
		{
			InputStream in = m_oSocket.getInputStream();
			int b;
			while((b = in.read()) != -1)
			{
				m_oCaptionDoc.addToText((byte) b);
			}
		}
		catch(Exception e)
		{
			System.err.println("WebCaption "+e.toString());
		}
	}

	public void stop()
	{
		try
		{
			m_oSocket.close();
		}
		catch(Exception e)
		{
			System.err.println("WebCaption "+e.toString());
		}
	}
}
