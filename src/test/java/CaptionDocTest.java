import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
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
		// The tests here call only init(), never start(), so no socket opens and bytes are fed
		// straight to the document.
		m_oApplet = Viewer.show(0, "");
		m_oDoc = m_oApplet.m_oCaptionDoc;
	}

	@After
	public void closeViewer()
	{
		((java.awt.Frame) m_oApplet.getParent()).dispose();
	}

	@Test
	public void newestLineShowsWholeAtTheBottomOnceTheStreamPauses() throws Exception
	{
		for (int i = 1; i < 30; i++)
		{
			Viewer.feed(m_oDoc, "\002N" + (char) i + "\003line " + i);
		}
		String spaces = "                                        ";
		Viewer.feed(m_oDoc, "\002N\036\003" + spaces + "|");
		final int right = m_oDoc.getFontMetrics(m_oDoc.getFont()).stringWidth(spaces);
		final Robot robot = new Robot();
		final BufferedImage[] screen = new BufferedImage[1];
		// This polls the screen until the bar is painted. A timeout does not fail here; the
		// asserts below do.
		Viewer.waitFor(() ->
		{
			screen[0] = robot.createScreenCapture(new Rectangle(m_oDoc.getLocationOnScreen(), m_oDoc.getSize()));
			return ink(screen[0], right, 0, screen[0].getWidth(), screen[0].getHeight());
		});
		// The bar is drawn alone in the same font to get its full ink height. An equal height on
		// screen means the bar is not clipped at the bottom.
		BufferedImage alone = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = alone.getGraphics();
		g.setFont(m_oDoc.getFont());
		g.drawString("|", 0, 50);
		int[] rows = inkRows(screen[0], right);
		assertEquals(inkRows(alone, 0)[1] - inkRows(alone, 0)[0], rows[1] - rows[0]);
		// The bar ends within one line height of the bottom, so the view has scrolled to the
		// newest line.
		assertTrue(rows[1] >= m_oDoc.getHeight() - m_oDoc.getLineHeight());
	}

	@Test
	public void newFontSpacesTheLinesAndMeasuresTheDocument()
	{
		Font font = new Font("Dialog", Font.PLAIN, 28);
		m_oDoc.setCicFont(font);
		// "Wg" has tall and descending glyphs, so too little line spacing would merge the bands
		// and count fewer than three.
		Viewer.feed(m_oDoc, "\002N\001\003Wg one\002N\002\003Wg two\002N\003\003Wg three");
		BufferedImage img = paint(m_oDoc);
		int bands = 0;
		for (int y = 1; y < img.getHeight(); y++)
		{
			if (ink(img, 0, y, img.getWidth(), y + 1) && !ink(img, 0, y - 1, img.getWidth(), y)) bands++;
		}
		assertEquals(3, bands);
		FontMetrics fm = m_oDoc.getFontMetrics(font);
		assertEquals(fm.stringWidth("Wg three"), m_oDoc.getDocWidth());
		assertEquals(fm.getMaxAscent() + fm.getMaxDescent(), m_oDoc.getLineHeight());
		// For example, ascent 30 and descent 8 give a line height of 38 and a document height of
		// 3*38+8 = 122.
		assertEquals(3 * m_oDoc.getLineHeight() + fm.getMaxDescent(), m_oDoc.getDocHeight());
	}

	@Test
	public void displayOptionsPutLineNumberAndTimeCodeBeforeTheText()
	{
		// The four bytes after \002T are hours, minutes, seconds and frames, so 1,2,3,4 shows as
		// 01:02:03.04.
		Viewer.feed(m_oDoc, "\002N\007\003\002T\001\002\003\004\003Seven\002N\010\003");
		Object line = m_oDoc.cicDocument.elementAt(0);
		assertEquals(0, m_oDoc.getDisplayMode());
		// Mode 0 still prefixes four spaces.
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
	public void correctionsRemoveTheLastCharacterAndReplaceTheLinesStampedInARange()
	{
		// \002D removes the trailing x of "fourx".
		Viewer.feed(m_oDoc, "\002N\001\003\002T\000\000\001\000\003one\002N\002\003\002T\000\000\002\000\003two"
			+ "\002N\003\003\002T\000\000\003\000\003three\002N\004\003\002T\000\000\004\000\003fourx\002D\003");
		// \002R carries a start and an end time code, and the lines up to \002E replace those
		// stamped in that range. The line stamped 3 stays, so the end is exclusive.
		Viewer.feed(m_oDoc, "\002R\000\000\002\000\000\000\003\000\003\002N\002\003\002T\000\000\002\000\003TWO fixed\002E\003");
		assertEquals("one|TWO fixed|three|four|", Viewer.lines(m_oDoc));
		Viewer.feed(m_oDoc, "\002R\000\000\004\000\000\000\005\000\003\002N\004\003\002T\000\000\004\000\003FOUR fixed\002E\003");
		assertEquals("one|TWO fixed|three|FOUR fixed|", Viewer.lines(m_oDoc));
	}

	@Test
	public void pageNumberAndParagraphFormatReachTheirLines() throws Exception
	{
		// The page number is low byte first: 0xc8 + 0x01*256 = 456 = 0x01c8.
		Viewer.feed(m_oDoc, "\002N\001\003\002F\377\003hidden line of a page number\002N\002\003\002P\310\001\003shown");
		Object line = m_oDoc.cicDocument.elementAt(1);
		// Looked up reflectively and made accessible, so it can be called whatever its access
		// level.
		Method page = line.getClass().getDeclaredMethod("getPageNum");
		page.setAccessible(true);
		assertEquals(0x01c8, page.invoke(line));
		BufferedImage img = paint(m_oDoc);
		assertTrue(ink(img, 0, 0, img.getWidth(), img.getHeight()));
		// No ink lies past "shown", so the longer first line, formatted \377, is not drawn.
		assertFalse(ink(img, m_oDoc.getFontMetrics(m_oDoc.getFont()).stringWidth("shown") + 2, 0, img.getWidth(), img.getHeight()));
	}

	@Test
	public void blocksThatAreNotTextAreSkipped()
	{
		// Only the text outside the \002G, \002g and \002Z blocks may reach the line.
		Viewer.feed(m_oDoc, "\002N\001\003before\002Gdump\002data\003\002g\003\000a\002\003\003 after\002Zq\003 end");
		assertEquals("before after end|", Viewer.lines(m_oDoc));
	}

	@Test
	public void timeCodesCountThirtyFramesASecond()
	{
		int frames = CaptionDoc.TimeBytesToFrames((byte) 1, (byte) 12, (byte) 3, (byte) 15);
		// (1*60+12)*60+3 = 4323 s, and 4323*30+15 = 129705 frames.
		assertEquals(((1 * 60 + 12) * 60 + 3) * 30 + 15, frames);
		assertEquals("01:12:03.15 ", CaptionDoc.displayTC(frames));
	}

	private static BufferedImage paint(CaptionDoc doc)
	{
		BufferedImage img = new BufferedImage(doc.getWidth(), doc.getHeight(), BufferedImage.TYPE_INT_RGB);
		doc.paint(img.getGraphics());
		return img;
	}

	/**
	 * True if any pixel in [x0,x1)×[y0,y1) is not black, with alpha masked off. The applet
	 * background is black.
	 */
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

	/**
	 * Gives the first and last inked rows at or right of x0. An image without ink gives {height-1,
	 * height-1}.
	 */
	private static int[] inkRows(BufferedImage img, int x0)
	{
		int top = 0;
		int bottom = img.getHeight() - 1;
		while (top < bottom && !ink(img, x0, top, img.getWidth(), top + 1)) top++;
		while (bottom > top && !ink(img, x0, bottom, img.getWidth(), bottom + 1)) bottom--;
		return new int[] {top, bottom};
	}

	private static int rightmostInk(BufferedImage img)
	{
		int x = img.getWidth() - 1;
		while (x > 0 && !ink(img, x, 0, x + 1, img.getHeight())) x--;
		return x;
	}
}
