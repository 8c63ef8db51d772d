/*
 * Declares an empty AWT Frame subclass with no fields or behaviour.
 */
import java.awt.Frame;

public class TestFrame extends Frame
{
}
