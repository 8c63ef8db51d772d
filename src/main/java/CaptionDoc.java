/*
 * Turns a byte stream of caption text and framed commands into a list of caption lines, and paints
 * the tail of that list on an AWT canvas. Each byte goes through addToText. Printable bytes are
 * appended to the current line. A start code hands control to procCommand, which counts the bytes
 * of the frame and acts when the end code arrives: a new line number, a page number, a time code,
 * a paragraph format, a backspace, a refresh window, or a check that can stop the owner. Between a
 * refresh start and end, new lines collect in cicRefreshDoc, and endRefresh splices them into
 * cicDocument over the lines whose time codes fall in the window. The outer display flags are
 * shared with every CicLine, which uses them to measure and draw its line number and time code
 * columns.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

public class CaptionDoc extends Canvas
{

	/**
	 * True from a start code until clearCommand; while it is set, every non-start byte goes to
	 * procCommand instead of the text.
	 */
	private boolean m_bCommandMode=false;
	
	private boolean m_bInRefresh=false;

	private int lastcommand=255;

	/**
	 * Position of the current byte within a frame: the start code is 1, the command letter 2, and
	 * payload bytes count from 3.
	 */
	private int m_iCommandCount=0;

	/**
	 * Format byte from the 0x46 command, held until its end code applies it.
	 */
	private int m_iParaFormat = 0x00;

	/**
	 * Count at which the active frame must finish; each command case sets its own frame length
	 * here.
	 */
	private int m_iMaxCommandCount=0;

	private int m_iPageNum=0;

	private int m_iLineNum=0;
	
	private int m_iLongestLine=0;


	private int miLongestTxtLine=0;
	


	/**
	 * Start and end codes that frame each command in the stream.
	 */
	private static final byte SC = 0x02;
	private static final byte EC = 0x03;

	/**
	 * Command letter of the frame being parsed; 0x00 means no letter has been read yet, which is
	 * the only state in which a start code opens a new frame.
	 */
	private byte m_BCommand;

	private byte m_BHours = 0x00;
	private byte m_BMins = 0x00;
	private byte m_BSecs = 0x00;
	private byte m_BFrames = 0x00;
	private byte m_BCadiLengthLow = 0x00;

	private byte ma_BCadiData[] = null;

	/**
	 * Holds the eight payload bytes of a refresh command until they are handed to startRefresh.
	 */
	private byte ma_BrefreshData[] = new byte[8];
	

	/**
	 * Caption lines in arrival order, each one a CicLine; paint draws the last of them.
	 */
	public Vector cicDocument;

	/**
	 * Lines received while a refresh is open; replaceRange moves them into cicDocument and then
	 * empties this list.
	 */
	public Vector cicRefreshDoc;

    /**
     * Bit flags for setDisplayMode and getDisplayMode; ALLDISPLAY sets all three.
     */
    public static final int LINENUMBERS=0x01;
    public static final int PAGENUMBERS=0x02;
    public static final int TIMECODES=0x04;
    public static final int ALLDISPLAY=0xff;

    public static final int PAGENUMBER=0x01;
	

	/**
	 * Time codes are counted in frames at 30 per second, so MIN is 1800 frames and HOUR is 108000.
	 */
	private static final int SEC = 30;
	private static final int MIN = (60 * SEC);
	private static final int HOUR = (60 * MIN);

  private static final int LF_FIXED         = 0x00;
  private static final int LF_QUESTION      = 0x01;
  private static final int LF_ANSWER        = 0x02;
  private static final int LF_SPEAKER       = 0x03;
  private static final int LF_CENTERED      = 0x05;
  private static final int LF_PARENTHETICAL = 0x07;

  /**
   * drawCicLine only draws lines whose paragraph format is greater than this value.
   */
  private static final int LF_PAGENUMBER    = -1;


	private boolean m_bLineNumbers;

	private boolean m_bPageNumbers;

	private boolean m_bTimeCodes;
	
	/**
	 * While true, text, line numbers, time codes, page numbers, formats and backspaces go to
	 * m_oCurrentRefreshLine instead of m_oCurrentCICLine.
	 */
	private boolean m_bIsInRefresh = false;

  private int m_iCurrentPageNum = 0;

	private int m_iDocCursor = 0;

	/**
	 * Refresh window: start hours, minutes, seconds and frames, followed by end hours, minutes,
	 * seconds and frames.
	 */
	private byte ma_BRefreshTCs[] = new byte[8];

	/**
	 * Built up byte by byte by the 0x53 command and compared when its end code arrives.
	 */
	private String m_sPasswordchk = "";
	
	private CicLine m_oCurrentCICLine = null;

	private CicLine m_oCurrentRefreshLine;
	
	private FontMetrics fm = null;
	
	public boolean m_bEndCic = false;

	private boolean m_bForcedRefresh = false;

	private boolean m_bFollowAlong = true;

	private String m_sHost = "";
	
	/**
	 * Widest text width seen so far, in pixels; CicLine.addText raises it as lines grow.
	 */
	public int m_iMaxLine = 0;

	public int m_iLastLine = 0;

	/**
	 * Fed through addToText, these bytes make the 0x53 command build the text SP=FAIL, which stops
	 * the owner.
	 */
	public static final byte[] BADPASS = {SC,'S','P','=','F','A','I','L',EC};

	/**
	 * Cached Graphics used to measure text; setCicFont renews it so widths follow the current
	 * font.
	 */
	private Graphics m_oGraphics = null;

	private int docSize = 0;
	
	private int refreshes = 0;

	private WebCaption m_oWebCaption;

	private Thread m_oRefreshThread;

	private long lastime = System.currentTimeMillis();

	private TestFrame testFrame; 
	
	public CaptionDoc(WebCaption _m_oWebCaption)
	{
		m_oWebCaption = _m_oWebCaption; 
		// The owner must be stored first, because CicDocInit adds the canvas to it.
		CicDocInit();
	}

	
	/**
	 * Starts with both line lists empty and all prefixes off, and places the canvas in the owner's
	 * Center region. It then caches the canvas Graphics, which AWT may return as null until the
	 * canvas is displayable.
	 */
	public void CicDocInit()
	{
		cicRefreshDoc = new  Vector();
		cicDocument = new  Vector();
		setDisplayMode(0);
		m_oWebCaption.add("Center",this);
		m_oGraphics = getGraphics();
		setForeground(Color.white);
	}
	
	
	
	/**
	 * Runs when the 0x53 command spells SP=FAIL; stops the owning WebCaption and logs any
	 * exception instead of passing it on.
	 */
	private void exitProgramBadPass()
	{
		try
		{
			if(m_oWebCaption != null)
			{
				m_oWebCaption.stop();
			}
		}
		catch(Exception e)
		{
			System.err.println("CicDoc 2 "+e.toString());
		}
	}

	public int getWidth()
	{
		return getSize().width;
	}

	public int getHeight()
	{
		return getSize().height;
	}

	/**
	 * Stamps the current refresh line or the current main line, whichever the refresh state
	 * selects; with no such line, the time code is dropped.
	 */
	public void setTimeCode(byte h, byte m, byte s, byte f)
	{
		if( m_bIsInRefresh)
		{
      if(m_oCurrentRefreshLine != null) m_oCurrentRefreshLine.setTC(h,m,s,f,m_bIsInRefresh);
		}
		else
		{
      if(m_oCurrentCICLine != null) m_oCurrentCICLine.setTC(h,m,s,f,m_bIsInRefresh);
		}
	}


  /**
   * All lines at one line height each, plus one descent so the last line's descenders fit; 0 when
   * no Graphics is available.
   */
  public int getDocHeight()
  {
  	int retval=0;
  	Graphics g = getGraphics();
  	if(g != null)
  	{
    	  retval = (g.getFontMetrics().getMaxAscent() + g.getFontMetrics().getMaxDescent())*cicDocument.size();
    	  retval+=g.getFontMetrics().getMaxDescent();
  	}
  	return retval;
  }

  /**
   * Falls back to 1, not 0, when the canvas has no Graphics, so the result is never zero.
   */
  public int getLineHeight()
  {
  	int retval=1;
  	Graphics g = getGraphics();
  	if(g != null)
  	{
    	  retval = (g.getFontMetrics().getMaxAscent() + g.getFontMetrics().getMaxDescent());
  	}
  	return retval;
  }

  /**
   * Widest line including its number and time code columns, measured with the cached Graphics; 0
   * for an empty document.
   */
  public int getDocWidth()
  {
  	CicLine cicline;
  	int linesize;
  	int longline = 0;
  	for (int ii=0; ii< cicDocument.size();ii++)
  	{
  		cicline = (CicLine)cicDocument.elementAt(ii);
  		linesize = cicline.getWidth(m_oGraphics);
  		if(linesize > longline) longline =linesize;
  	}
  	return longline;
  }

  /**
   * Only an eight-byte window is accepted; any other length leaves refresh mode off, so later
   * lines keep going to cicDocument.
   */
  public void startRefresh(byte[] rdata)
	{
		if(rdata.length == 8)
		{
			for(int i = 0; i < 8; i++)
			{
				ma_BRefreshTCs[i] = rdata[i];
			}
			m_bIsInRefresh = true;
		}
	}


	
	
	public void endRefresh()
	{
		// The flag is cleared before the splice so that the lines that follow go back to
		// cicDocument.
		m_bIsInRefresh = false;
		replaceRange();
	}


	private void replaceRange()
	{
		replaceRange(ma_BRefreshTCs[0], ma_BRefreshTCs[1], ma_BRefreshTCs[2], ma_BRefreshTCs[3], ma_BRefreshTCs[4], ma_BRefreshTCs[5], ma_BRefreshTCs[6], ma_BRefreshTCs[7], cicRefreshDoc);
	}


	private void replaceRange(byte StartH, byte StartM, byte StartS, byte StartF, byte EndH, byte EndM, byte EndS, byte EndF, Vector editdata)
	{
		// Example: a start of 00:00:02 frame 00 is 60 frames, and an end of 00:00:03 frame 00 is
		// 90 frames.
		replaceRange(TimeBytesToFrames(StartH, StartM, StartS, StartF), TimeBytesToFrames(EndH, EndM, EndS, EndF),editdata);
	}


	/**
	 * Finds the block of cicDocument between the two time codes, removes it, inserts the refresh
	 * lines in its place, then empties cicRefreshDoc. Lines stamped 0 or less are stepped over.
	 * Example with stamps 0, 30, 60, 90, 120, start 60 and end 90: the first walk stops on index 3
	 * (stamp 90) and the second on index 2 (stamp 60). Only index 2 is removed, and the refresh
	 * lines go in from index 2, ahead of the line stamped 90.
	 */
	private void replaceRange(int start, int end, Vector editdata)
	{
		CicLine cicline;
		int i= cicDocument.size()-1;
		int iBottomBlock=-1;
        // walk back to the last line stamped at or before the end time code
        while(( i > 0 ) && (i < cicDocument.size()))
        {
		   cicline =  getCicLine(i);
           if (cicline.m_iTimeCode > end || cicline.m_iTimeCode <= 0)
           {
               i--;
           }
		   else if(cicline.m_iTimeCode < end && cicline.m_iTimeCode > 0)
		   {
			   i++;
			   break;
		   }
           else
		   {
               break;
		   }
        }
        if (i > 0) 
		{
			iBottomBlock = i;
		}
		else
		{
			System.err.print("Error ");
		}
		
        // If the first walk stepped past the last line, pull back onto it so the second walk can
        // start.
        if (i == cicDocument.size()) i--;
        // walk back to the first line stamped at or after the start time code
        while((i > 0 ) && (i < cicDocument.size()) )
		{
		   cicline = (CicLine)cicDocument.elementAt(i);
           if (cicline.m_iTimeCode > start || cicline.m_iTimeCode <= 0)
           {
               i--;
           }
		   else if((cicline.m_iTimeCode < start && cicline.m_iTimeCode > 0))
		   {
			   i++;
			   break;
   		   }
           else
		   {
               break;
		   }
        }
		if(i > -1)
		{
			// Removing at i repeatedly shifts the next line down, so this deletes iBottomBlock
			// minus i lines starting at i; if iBottomBlock stayed -1, nothing is removed.
			for(int j = i; j < iBottomBlock; j++)
			{
				cicDocument.removeElementAt(i);
			}
			
			// Refresh lines keep their order, with the first one landing at index i.
			for(int j = i;  j < cicRefreshDoc.size()+i; j++) 
			{
				cicDocument.insertElementAt(cicRefreshDoc.elementAt(j-i),j);
			}
			
		}
		cicRefreshDoc.removeAllElements();
	}

	public void sendBackSpace()
	{
		if(m_bIsInRefresh)
		{
      if(m_oCurrentRefreshLine != null) m_oCurrentRefreshLine.sendBackSpace();
		}
		else
		{
      if(m_oCurrentCICLine !=null) m_oCurrentCICLine.sendBackSpace() ;
		}

	}

	/**
	 * Starts a new numbered line in the list that the refresh state selects. The line it replaces
	 * first gets an empty addText, which leaves its text unchanged but re-measures it into
	 * m_iMaxLine.
	 */
	public void setLineNumber(int ln)
	{
      if(m_bIsInRefresh)
      {
      	if(m_oCurrentRefreshLine != null) m_oCurrentRefreshLine.addText("",true, m_oGraphics);
      	
        m_oCurrentRefreshLine = new CicLine(ln);
        cicRefreshDoc.addElement(m_oCurrentRefreshLine);
      }
      else
      {
      	if(m_oCurrentCICLine !=null) m_oCurrentCICLine.addText("",false, m_oGraphics);
      	m_oCurrentCICLine = new CicLine(ln);
        cicDocument.addElement(m_oCurrentCICLine);
      }
	}

	/**
	 * The page number goes onto the current line; no new line is started.
	 */
	public void setPageNumber(int pn)
	{
      if(m_bIsInRefresh)
      {
        if(m_oCurrentRefreshLine != null) 	m_oCurrentRefreshLine.setPageNumber(pn);
      }
      else
      {
      	if(m_oCurrentCICLine != null)	m_oCurrentCICLine.setPageNumber(pn);
      }

	}

	/**
	 * Each flag is set from its own bit; for example, 0x05 turns on line numbers and time codes
	 * and turns page numbers off.
	 */
	public void setDisplayMode(int i)
	{
		if((i&LINENUMBERS)==LINENUMBERS) m_bLineNumbers=true; 
		else m_bLineNumbers=false;
		if((i&PAGENUMBERS)==PAGENUMBERS) m_bPageNumbers=true; 
		else m_bPageNumbers=false;
		if((i&TIMECODES)==TIMECODES)  m_bTimeCodes=true; 
		else m_bTimeCodes=false;
	}

	/**
	 * Rebuilds the mask from the three flags, so a mode of 0xff set earlier reads back as 0x07.
	 */
	public int getDisplayMode()
	{
		int retval = 0;
		if(m_bLineNumbers)  retval +=LINENUMBERS;
		if(m_bPageNumbers)  retval +=PAGENUMBERS;
		if(m_bTimeCodes)  retval +=TIMECODES;
		return retval;
 	}


	/**
	 * Paints at once on a fresh Graphics, then also asks the owner to repaint.
	 */
	public void refreshDisplay()
	{
		paint(getGraphics());
		m_oWebCaption.repaint();
	}

	/**
	 * Example: 01:02:03 frame 04 gives 4 + 3*30 + 2*1800 + 1*108000 = 111694 frames. The arguments
	 * are signed bytes, so values above 127 count as negative.
	 */
	public static int TimeBytesToFrames(byte hours, byte mins, byte secs, byte frames)
	{
		int retval=0;
		retval = frames;
		retval += (secs * SEC);
		retval += (mins * MIN);
		retval += (hours * HOUR);
		return retval;
	}

	/**
	 * Inverse of TimeBytesToFrames, with zero padding: 111694 gives "01:02:03.04 ", with a
	 * trailing space that separates it from the line text.
	 */
	public static String displayTC(  int timecode )
	{
		String retval="";
		int hour,min,sec,frames;

		hour= timecode/HOUR;
		timecode= timecode%HOUR;
		min =timecode/MIN;
		timecode= timecode%MIN;
		sec =timecode/SEC;
		frames=timecode%SEC;

		if(hour < 10) retval="0";
		retval+=String.valueOf(hour)+":";

		if(min < 10) retval+="0";
		retval+=String.valueOf(min)+":";

		if(sec < 10) retval+="0";
		retval+=String.valueOf(sec)+".";

		if(frames < 10) retval+="0";
		retval+=String.valueOf(frames)+" ";
		return retval;
	}
	
	/**
	 * Returns null rather than throwing for an index outside the list.
	 */
	public CicLine getCicLine(int inx)
	{
		CicLine retval = null;
		int max = cicDocument.size();
		if(inx >= 0 && inx < max)
		{
			retval = (CicLine)cicDocument.elementAt(inx);
		}
		return retval;
	}



	public CicLine getRefreshCicLine(int inx)
	{
		CicLine retval = null;
		int max = cicRefreshDoc.size();
		if(inx >=0 && inx < max)
		{
			retval = (CicLine)cicRefreshDoc.elementAt(inx);
		}
		return retval;
	}




	/**
	 * Handles one incoming byte: repaints, routes the byte, then starts a CaptionDocClosure thread
	 * for a delayed repaint.
	 */
	public void addToText(byte b)
	{
	    refreshDisplay();
		// A start code always goes to procCommand; in the middle of a frame it is taken as
		// payload, since procCommand only opens a frame when no command letter is pending.
		if( (b ==  SC))//start code
		{
			procCommand(b);
		}
		else
		{
			if(!m_bCommandMode)
			{
				// Control bytes are dropped, and so are bytes 0x80 to 0xFF, which are negative as
				// Java bytes.
				if(b > 31 )    // valid text char
				{
					addText(String.valueOf((char) b));
				}
			}
			else
			{
				procCommand(b);
			}
		}
		m_oRefreshThread = new CaptionDocClosure(this);
		m_oRefreshThread.start();
	}


	public void dump()
	{
		update(getGraphics());
	}


	public void update(Graphics g)
	{
		paint(g);
	}

	/**
	 * Draws into an offscreen image and copies it to the canvas at (1, 2). Nothing is drawn when
	 * the list is empty, the canvas has no area, or every line is empty.
	 */
	public void paint(Graphics g)
	{
		CicLine cicline;
		if((cicDocument.size() > 0) && (size().width > 0) && (size().height > 0))
		{
	    	Image offscreen = createImage(size().width,size().height);
	    	Graphics newGraph = offscreen.getGraphics();
	    	int _end,_start;
	    	int _lineheight = m_oGraphics.getFontMetrics().getMaxDecent()+m_oGraphics.getFontMetrics().getMaxAscent();
	    	int yoff=0;
	    	
    		_end= cicDocument.size()-1;
        	// step back past the trailing lines that hold no text
	    	while((_end >-1) && (((CicLine)cicDocument.elementAt(_end)).m_oLineText.length() == 0 )) _end--;
              	
        	_start =0;
        	// Number of whole lines that fit: with height 200, ascent 12 and descent 4, the line
        	// height is 16 and (200 - 2 - 4) / 16 gives 12 lines.
        	int _LinesOfCap = (size().height-2-m_oGraphics.getFontMetrics().getMaxDescent())/_lineheight;
	    	if(_end > -1)
	    	{
	    		if(_end>=_LinesOfCap) _start=_end-_LinesOfCap+1;
	    	    for (int i = _start; i <= _end; i++)
	        	{
   	    			cicline = (CicLine)cicDocument.elementAt(i);
          			yoff+=_lineheight;
          			cicline.drawCicLine(newGraph,0,yoff);
        		}
  				g.drawImage(offscreen,1,2,this);
        	}
		}
	}

	private void addText(String s)
	{
		if(m_bIsInRefresh)
		{
	        if(m_oCurrentRefreshLine != null) 	m_oCurrentRefreshLine.addText(s,m_bIsInRefresh, m_oGraphics);
		}
	    else
	    {
		    if(m_oCurrentCICLine != null)
		    {
		    	m_oCurrentCICLine.addText(s,m_bIsInRefresh, m_oGraphics);
		    }
		    else
		    {
		        m_oCurrentCICLine = new CicLine(0);
		        cicDocument.addElement(m_oCurrentCICLine);
		    	m_oCurrentCICLine.addText(s,m_bIsInRefresh, m_oGraphics);
		    }       	       	
	    }
	}

	/**
	 * Leaves command mode; resetting m_BCommand to 0x00 lets the next start code open a new frame.
	 */
	private void clearCommand()
	{
		m_BCommand = 0x00;
		m_bCommandMode = false;
		m_iCommandCount = 0;
		m_iMaxCommandCount = 3;
	}


	private void backSpaceText()
	{
		m_oCurrentCICLine.backSpaceText();
	}

	/**
	 * Frame parser. After the start code (count 1), the next byte is the command letter (count 2),
	 * and later bytes are payload. Each case sets its frame length in m_iMaxCommandCount and acts
	 * only if the byte at that length is the end code. A byte that arrives once the count has
	 * reached the limit ends command mode and is itself discarded.
	 */
	private void procCommand(byte b)
	{
		if(m_BCommand == 0x00 && b == SC) //get command
		{
			m_iCommandCount = 1;
			m_bCommandMode = true;
			m_iMaxCommandCount = 3;
		}
		else
		{
			if (m_iCommandCount < m_iMaxCommandCount) //count
			{
				m_iCommandCount++;
				if( m_BCommand == 0x00)
				{
					m_BCommand = b; //dispatch command
				}

				switch(m_BCommand)
				{

					// Frame: letter, eight window bytes at counts 3 to 10, end code at count 11.
					case 0x52: //Refresh next - 8 bytes followed by text
					{
					  m_iMaxCommandCount = 3+8;
						if(m_iCommandCount < m_iMaxCommandCount)
						{
						  if( m_iCommandCount > 2) 
						    ma_BrefreshData[m_iCommandCount-3] = b;
					    }
					    else
						{
						    if(b == EC) {startRefresh(ma_BrefreshData);}
						    clearCommand();
						}
						break;
					}

					// Frame: letter, then hours, minutes, seconds and frames at counts 3 to 6, end
					// code at count 7.
					case 0x54: //time code
					{
						 m_iMaxCommandCount = 7;
						if( m_iCommandCount == 3)
						{
							m_BHours = b;
						}

						if(m_iCommandCount == 4)
						{
							m_BMins = b;
						}
						if(m_iCommandCount == 5)
						{
							m_BSecs = b;
						}
						if(m_iCommandCount == 6)
						{
							m_BFrames = b;
						}
						if(m_iCommandCount == 7)
						{
							if(b == EC) { setTimeCode(m_BHours, m_BMins, m_BSecs, m_BFrames); }
						}
						if(m_iCommandCount >= m_iMaxCommandCount)
						{
					  	    clearCommand();
						}
						break;
					}

					// The letter itself is appended first, at count 2, and bytes at counts 3 to 8
					// follow, so the text holds at most seven characters, as in SP=FAIL.
					case 0x53: // password part
					{
				          m_iMaxCommandCount=9;
						  System.err.println("Bad pass !"+m_sPasswordchk);
						  if((m_iCommandCount < m_iMaxCommandCount) && (b != EC) )
						  {
							  m_sPasswordchk+=String.valueOf((char) (b&0xff));
						  }
						  if (b == EC)
						  {
							  if(m_sPasswordchk.equalsIgnoreCase("SP=FAIL"))
							  {
							      System.err.println("BadPass");
								  exitProgramBadPass();
							  }
							  m_sPasswordchk = "";
						      clearCommand();
						  }
						break;
					}

					// One-byte frames: the end code must follow the letter directly, at count 3;
					// 0x42 is accepted but has no effect.
					case 0x42: //end speaker
					case 0x44: //delete backspace count
					case 0x45: //end refresh
					{
				      m_iMaxCommandCount = 3;

				      if ((m_iCommandCount == 3) && (b == EC))
				      {
      					if(m_BCommand == 0x45 )
      					{
      						endRefresh();
      					}
      					else if(m_BCommand == 0x44 )
      					{ 
      						sendBackSpace();
      					}
					  }

					  if ((m_iCommandCount >= m_iMaxCommandCount))
					  {
						  clearCommand();
					  }
					  break;
					}

					// Frame: letter, format byte, end code. Here command mode ends only on an end
					// code; otherwise the next byte, being over the limit, ends it.
					case 0x46: //paragraph format
					{
				      m_iMaxCommandCount = 4;
				      if( m_iCommandCount == 3)
				      {
                        m_iParaFormat = b;
				      }
				      if( (m_iCommandCount == 4) && (b == EC) )
				      {
				        CicLine cicline = m_bIsInRefresh ? m_oCurrentRefreshLine : m_oCurrentCICLine;
				        if(cicline != null) cicline.setParagraphType(m_iParaFormat);
				      }
				      if ((m_iCommandCount >= m_iMaxCommandCount) && (b == EC))
					  {
						  clearCommand();
					  }
				      break;
					}

					case 0x4E: //set line number
					{
					  m_iMaxCommandCount = 4;
				      if( m_iCommandCount == 3)
				      {
                        // Stored as a signed byte, so 0x80 to 0xFF give negative line numbers,
                        // which are then left out of the number column.
                        m_iLineNum = b;
				      }
				      if( (m_iCommandCount == 4) && (b == EC) )
				      {
					    setLineNumber(m_iLineNum);
				      }
				      if ((m_iCommandCount >= m_iMaxCommandCount))
					  {
						  clearCommand();
					  }

				      break;
					}

					case 0x50: //set page number, low byte then high byte
					{
				      m_iMaxCommandCount = 5;
				      if( m_iCommandCount == 3)
					  {
                        m_iPageNum = b & 0xff;
					  }
					  if( m_iCommandCount == 4)
					  {
                        // Low byte first: 0x2C then 0x01 gives 44 + 256 = 300.
                        m_iPageNum = m_iPageNum+(b & 0xff)*256;
					  }
					  if( (m_iCommandCount == 5) && (b == EC))
					  {
					    setPageNumber(m_iPageNum);
					    
					  }
					  if ((m_iCommandCount >= m_iMaxCommandCount))
					  {
						  clearCommand();
					  }
					  break;
					}

					case 0x47: //data dump
					{
				      // Skips payload until an end code, or until 0x1000 counts have passed.
				      m_iMaxCommandCount = 0x1000;
				      if(b == EC)
				      {
      					clearCommand();
				      }
				      break;
					}

					case 0x67: //cadi data
					{
				      if(m_iMaxCommandCount < 5)
				      {
      					m_iMaxCommandCount = 5;
				      }
     
				      if(m_iCommandCount == 3)
				      {
      					m_BCadiLengthLow = b;
				      }

				      if(m_iCommandCount == 4)
				      {
      					// The length is low byte first; for example, 0x02 then 0x00 sets the limit
      					// to 7, so the payload sits at counts 5 and 6 and the end code at 7.
      					m_iMaxCommandCount = (m_BCadiLengthLow & 0xff) + (b & 0xff)*256 + 5;
      					ma_BCadiData = new byte[(m_BCadiLengthLow & 0xff) + (b & 0xff)*256];
				      }

				      // payload bytes are consumed one per call until the end code
				      if(m_iCommandCount > 4)
				      {
              			if(m_iCommandCount == m_iMaxCommandCount)
              			{
      					    if(b == EC)
      					    {
      					    }
              			}
				      }
     
				      if ((m_iCommandCount >= m_iMaxCommandCount))
				      {
						  clearCommand();
				      }
				      break;
				    }

					// Unknown letters expect their end code at count 3; any other byte there
					// leaves command mode on the next byte through the count limit.
					default:
					{
				      if(b == EC)
				      {
						  clearCommand();
				      }
				      break;
					}

				}
			}
			else
			{
				clearCommand();
			}
		}
	}

	public void setCicFont(Font font)
	{
		setFont(font);
		// The Graphics is renewed after setFont so that later text measurements use the new font's
		// metrics.
		m_oGraphics = getGraphics();
		update(getGraphics());
	}

	/**
	 * Sets this one flag directly and leaves the other flags alone, unlike setDisplayMode.
	 */
	static void setTimeCodes(CaptionDoc captionDoc, boolean value)
	{
		captionDoc.m_bTimeCodes = value;
	}

	static void setLineNumbers(CaptionDoc captionDoc, boolean value)
	{
		captionDoc.m_bLineNumbers = value;
	}

    /**
     * One caption line: its text, number, page, paragraph format and time code in frames. It reads
     * the outer display flags and raises the outer m_iMaxLine, so each line belongs to one
     * CaptionDoc.
     */
    private class CicLine {

	    private int m_iTimeCode = -1;

        private int m_iParagraphFMT = 0;

        private String m_oLineText= "";

      private int m_iLineNum = 0;

      private int m_iPrintCommand = 0;

      private int m_iPageNum = 0;

		  boolean m_bGotTimeCode=true;
		  
		  boolean m_bDisplayed=false;
		  
		private byte specialData[];


        public CicLine(int lnum)
        {
        	m_iLineNum=lnum;
			    // A time code of 0 marks the line as unstamped for replaceRange until setTC runs.
			    m_iTimeCode=0;
        }
       
        public CicLine()
        {
        	m_iLineNum=0;
			    m_iTimeCode=0;
        }
        

        protected void setTC(byte h, byte m, byte s, byte f)
        {
	        m_iTimeCode = TimeBytesToFrames(h, m, s, f);
	        m_bGotTimeCode=true;
        }

		protected boolean backSpaceText()
        
        {
        	if(m_oLineText.length() > 0) m_oLineText = m_oLineText.substring(0,m_oLineText.length()-1);
   	        return true;
        }
        
       protected void setTC(byte h, byte m, byte s, byte f, boolean refresh)
        {
	        m_iTimeCode = TimeBytesToFrames(h, m, s, f);
	        m_bGotTimeCode=true;
        }

        protected void setParagraphType(int b)
        {
        	m_iParagraphFMT = b;
        }

        protected void setDisplayed(boolean b)
        {
  	      m_bDisplayed=b;
        }

		protected void setPageNumber(int p)
        {
        	m_iPageNum = p;
        }

        protected void addText(String s)
        {
        	m_oLineText += s;        	
        }

        /**
         * A newline is not added to a line that already ends with one; anything else is appended,
         * and the new text width, taken with g, may raise m_iMaxLine.
         */
        protected void addText(String s, boolean refresh, Graphics g)
        {
        	int textwidth;
        	if(!((s.equalsIgnoreCase("\n"))&&(m_oLineText.endsWith("\n"))) )
        	{
        		m_oLineText += s;        	
        		textwidth=getTxtWidth(g);
				if(m_iMaxLine < textwidth) m_iMaxLine = textwidth;
        	}
        	
        }


		protected int getPageNum()
		{
			return m_iPageNum;
		}

        /**
         * Right-aligns text in a column as wide as pattern and returns the x where the next
         * element starts; text wider than the pattern widens the column to its own width. For
         * example, "7 " in a "0000" column is indented by the difference in width.
         */
        private int drawCicElement(String text,String pattern,Graphics g,int xoff,int yoff)
        {
          int lnspace=0,lineLength=0,indent=0;
          lnspace= g.getFontMetrics().stringWidth(pattern);
          lineLength= g.getFontMetrics().stringWidth(text);
          if(lnspace > lineLength) indent=lnspace-lineLength;
				else lnspace=lineLength;

          g.drawString(text,xoff+indent,yoff);
		      xoff+=lnspace;
		      return xoff;
      	}
        
        /**
         * Prefix columns count only for lines with text, so an empty line measures 0.
         */
        public int getWidth(Graphics g)
        {
          int linewidth=0;
          if(m_oLineText.length() > 0)
          {
          	if(m_bTimeCodes) 
          		linewidth+= g.getFontMetrics().stringWidth("00:00:00.000");

          	if(m_bLineNumbers && (m_iLineNum >=0))
	          	linewidth+= g.getFontMetrics().stringWidth("0000");

            linewidth+= g.getFontMetrics().stringWidth(m_oLineText);
	      }
          return linewidth;
        }
        
        public int getTxtWidth(Graphics g)
        {
          int linewidth=0;
          if(m_oLineText.length() > 0)
          linewidth+= g.getFontMetrics().stringWidth(m_oLineText);
          return linewidth;
        }
        
        
        /** 
        draws the line text at position x and y
        */
        public void drawCicLine(Graphics g,int xoff,int yoff)
        {
          // Lines whose format is -1 or lower, such as a format byte of 0xFF, are not drawn and
          // stay marked as not displayed.
          if(m_iParagraphFMT > LF_PAGENUMBER)
          { 
				    m_bDisplayed=true;
            if(m_bLineNumbers && (m_iLineNum >=0)) xoff=drawCicElement(m_iLineNum+" ","0000",g,xoff,yoff);
            if(m_bTimeCodes) xoff=drawCicElement(displayTC(m_iTimeCode),"00:00:00.000",g,xoff,yoff);
            if(m_oLineText.length() >0)
            {
				    g.drawString(m_oLineText,xoff,yoff);
	        }
          }
        }

        /**
         * Pads the number to three places plus a space: 7 gives "  7 ", 42 gives " 42 ", 123 gives
         * "123 ". Without line numbers, four spaces hold the column.
         */
        public String toString()
        {
         String retval = "" ;

         if(m_bLineNumbers && (m_iLineNum >=0))
         {
                 if(m_iLineNum > 99)
					retval=""+m_iLineNum+" ";
                 else
                 if(m_iLineNum > 9)
					retval=" "+m_iLineNum+" ";
                 else
                 if(m_iLineNum >= 0)
					retval="  "+m_iLineNum+" ";
         }
         else retval = "    ";


        if(m_bTimeCodes)
        {
        	retval+=displayTC(m_iTimeCode);
        }

        retval+=m_oLineText;

         return retval;
        }

        /**
         * Removes the last character; empty text stays empty.
         */
        protected void sendBackSpace()
        {
      		int i;
        	if((i = m_oLineText.length()) > 0)
                    {
			            m_oLineText = m_oLineText.substring(0,i - 1);
			      }
        }

        protected void sendBackSpace(boolean refresh)
        {
          int i;
        	if((i = m_oLineText.length()) > 0)
        	{
		            m_oLineText = m_oLineText.substring(0,i - 1);
        	}
        }


    }  


}
