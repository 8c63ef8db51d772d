/**
 * Thread that asks a CaptionDoc to repaint, then sleeps a quarter second while holding its own
 * monitor.
 */
final class CaptionDocClosure extends Thread
{
	private final CaptionDoc captionDoc;

	public void run()
	{
		synchronized(this)
		{
			captionDoc.repaint();
			try
			{
				Thread.sleep(250);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
        CaptionDocClosure(CaptionDoc captionDoc)
	{
           this.captionDoc = captionDoc;
	}
}
