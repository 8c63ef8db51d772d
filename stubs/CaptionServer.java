// Stand-in for the caption server, which can't be had here: on loopback, it reads each
// viewer's password command; a wrong one gets S P=FAIL, a right one the stream file's bytes.
// Run: java stubs/CaptionServer.java <port> <password> <stream file>
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CaptionServer
{
	public static void main(String[] args) throws Exception
	{
		byte[] stream = Files.readAllBytes(Paths.get(args[2]));
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while(true)
		{
			try(Socket client = server.accept())
			{
				InputStream in = client.getInputStream();
				ByteArrayOutputStream command = new ByteArrayOutputStream();
				int b;
				while((b = in.read()) != -1)
				{
					command.write(b);
					if(b == 0x03) break;
				}
				if(command.toString("ISO-8859-1").equals("\002SP=" + args[1] + "\003"))
				{
					client.getOutputStream().write(stream);
				}
				else
				{
					client.getOutputStream().write(new byte[] {0x02, 'S', 'P', '=', 'F', 'A', 'I', 'L', 0x03});
				}
			}
		}
	}
}
