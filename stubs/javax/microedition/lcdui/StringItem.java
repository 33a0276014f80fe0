/*
 * Stand-in of MicroEmulator's StringItem, whose own never takes the focus, so a Form never
 * reaches a link: it comes before microemu's on the classpath. It keeps microemu's text, height,
 * paint and scrolling over the package's StringComponent; an item with a default command or item
 * commands is focusable, and is painted inverted while it has the focus.
 */
package javax.microedition.lcdui;

public class StringItem extends Item
{
    private final StringComponent stringComponent;

    public StringItem(String label, String text)
    {
        this(label, text, PLAIN);
    }

    /**
     * The appearance mode is ignored here, unlike MIDP, which keeps it and rejects an invalid one.
     */
    public StringItem(String label, String text, int appearanceMode)
    {
        super(label);
        stringComponent = new StringComponent(text);
    }

    /**
     * Always PLAIN here, where MIDP returns the mode given to the constructor.
     */
    public int getAppearanceMode()
    {
        return PLAIN;
    }

    public Font getFont()
    {
        return Font.getDefaultFont();
    }

    /**
     * The font is dropped, so getFont stays the default, unlike MIDP, which keeps the font set.
     */
    public void setFont(Font font)
    {
    }

    public void setPreferredSize(int width, int height)
    {
    }

    public String getText()
    {
        return stringComponent.getText();
    }

    public void setText(String text)
    {
        stringComponent.setText(text);
        repaint();
    }

    boolean isFocusable()
    {
        return defaultCommand != null || !commands.isEmpty();
    }

    void setFocus(boolean state)
    {
        super.setFocus(state);
        stringComponent.invertPaint(state);
        repaint();
    }

    int getHeight()
    {
        return super.getHeight() + stringComponent.getHeight();
    }

    int paint(Graphics g)
    {
        paintContent(g);
        g.translate(0, super.getHeight());
        stringComponent.paint(g);
        g.translate(0, -super.getHeight());
        return getHeight();
    }

    /**
     * Scrolls by a line at most while the item is cut off; a link that is coming into focus and is
     * shown whole stays (0), so that the Form gives it the focus.
     */
    int traverse(int gameKeyCode, int top, int bottom, boolean action)
    {
        int line = Font.getDefaultFont().getHeight();
        int entering = isFocusable() && !action ? 0 : Item.OUTOFITEM;
        if (gameKeyCode == Canvas.UP)
        {
            return top > 0 ? -(top % line == 0 ? line : top % line) : entering;
        }
        if (gameKeyCode == Canvas.DOWN)
        {
            return bottom < getHeight() ? Math.min(getHeight() - bottom, line) : entering;
        }
        return 0;
    }
}
