import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CaptionDocTest
{
	private WebCaption m_oApplet;

	private CaptionDoc m_oDoc;

	@Before
	public void showViewer()
	{
		m_oApplet = Viewer.show(0, "");
		m_oDoc = m_oApplet.m_oCaptionDoc;
	}

	@After
	public void closeViewer()
	{
		((java.awt.Frame) m_oApplet.getParent()).dispose();
	}

	@Test
	public void displayOptionsPutLineNumberAndTimeCodeBeforeTheText()
	{
		Viewer.feed(m_oDoc, "\002N\007\003\002T\001\002\003\004\003Seven\002N\010\003");
		Object line = m_oDoc.cicDocument.elementAt(0);
		assertEquals(0, m_oDoc.getDisplayMode());
		assertEquals("    Seven", line.toString());
		int textOnly = rightmostInk(paint(m_oDoc));

		m_oDoc.setDisplayMode(CaptionDoc.LINENUMBERS | CaptionDoc.TIMECODES);
		assertEquals(CaptionDoc.LINENUMBERS | CaptionDoc.TIMECODES, m_oDoc.getDisplayMode());
		assertEquals("  7 01:02:03.04 Seven", line.toString());
		int withOptions = rightmostInk(paint(m_oDoc));
		assertTrue(withOptions - textOnly >= m_oDoc.getFontMetrics(m_oDoc.getFont()).stringWidth("0 00:00:00.00"));

		m_oDoc.setDisplayMode(0);
		assertEquals(0, m_oDoc.getDisplayMode());
		assertEquals("    Seven", line.toString());
	}

	@Test
	public void timeCodesCountThirtyFramesASecond()
	{
		int frames = CaptionDoc.TimeBytesToFrames((byte) 1, (byte) 12, (byte) 3, (byte) 15);
		assertEquals(((1 * 60 + 12) * 60 + 3) * 30 + 15, frames);
		assertEquals("01:12:03.15 ", CaptionDoc.displayTC(frames));
	}

	private static BufferedImage paint(CaptionDoc doc)
	{
		BufferedImage img = new BufferedImage(doc.getWidth(), doc.getHeight(), BufferedImage.TYPE_INT_RGB);
		doc.paint(img.getGraphics());
		return img;
	}

	private static boolean ink(BufferedImage img, int x0, int y0, int x1, int y1)
	{
		for (int y = y0; y < y1; y++)
		{
			for (int x = x0; x < x1; x++)
			{
				if ((img.getRGB(x, y) & 0xffffff) != 0) return true;
			}
		}
		return false;
	}

	private static int rightmostInk(BufferedImage img)
	{
		int x = img.getWidth() - 1;
		while (x > 0 && !ink(img, x, 0, x + 1, img.getHeight())) x--;
		return x;
	}
}
