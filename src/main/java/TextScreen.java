import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Read-only text viewer that renders multiple styled text sections
 * (header, body, footer, signature) with scrolling support.
 * <p>
 * Colour coding per section:
 * <ul>
 *   <li>White - body and signature text</li>
 *   <li>Gray - header and footer text</li>
 * </ul>
 * UP/DOWN keys scroll through the content; FIRE closes the screen;
 * either Reply or Forward is offered depending on the constructor flag.
 */
public final class TextScreen extends Canvas {
    protected Command closeCommand = null;
    protected Command replyCommand = null;
    protected Command forwardCommand = null;

    private final OnePMail midlet;
    private Image icon = null;

    // ---- Rendering state ----
    private int scrollY;          // vertical scroll offset in pixels
    private final int viewHeight;    // canvas height cache
    private final int viewWidth;     // canvas width cache
    private int contentHeight;    // total body text height
    private Font textFont;
    private String[] bodyLines;
    private String[] headerLines;
    private String[] footerLines;
    private String[] signatureLines;

    /** Text section blocks rendered by this screen when displaying a message. */
    private String headerText = "";
    private String bodyText = "";
    private String footerText = "";
    private String signatureText = "";

    /**
     * Constructs a read-only text viewer showing the given text blocks.
     *
     * @param midlet       the MIDlet providing command callbacks
     * @param ownMail      true to offer Forward instead of Reply
     * @param header       text before the body
     * @param body         main text
     * @param footer       text after the body
     * @param signature    signature text
     */
    public TextScreen(OnePMail midlet, boolean ownMail,
                      String header, String body, String footer, String signature) {
        this.midlet = midlet;
        // The MIDlet receives all commands, including Close sent on FIRE.
        this.setCommandListener(this.midlet);
        closeCommand = new Command(midlet.strings.getString(LocalizedStrings.MENU_BACK),
                Command.BACK, 1);
        replyCommand = new Command(midlet.strings.getString(LocalizedStrings.MENU_REPLY),
                Command.ITEM, 2);
        forwardCommand = new Command(midlet.strings.getString(LocalizedStrings.MENU_FORWARD),
                Command.ITEM, 2);
        this.addCommand(closeCommand);
        // Only one of Forward and Reply is added.
        if (ownMail) {
            this.addCommand(forwardCommand);
        } else {
            this.addCommand(replyCommand);
        }
        headerText = header;
        bodyText = body;
        footerText = footer;
        signatureText = signature;
        // The size is read once here; later canvas size changes are not reflected in wrapping or
        // scrolling.
        viewHeight = this.getHeight();
        viewWidth = this.getWidth();
        textFont = Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // A line array exists only for a non-empty section. paint tests the same text fields, so
        // it never reads a missing array.
        if (TextUtil.isNotEmpty(headerText))
            headerLines = TextUtil.wrapText(headerText,
                    textFont, viewWidth, viewWidth);
        if (TextUtil.isNotEmpty(footerText))
            footerLines = TextUtil.wrapText(footerText,
                    textFont, viewWidth, viewWidth);
        if (TextUtil.isNotEmpty(bodyText))
            bodyLines = TextUtil.wrapText(bodyText,
                    textFont, viewWidth, viewWidth);
        if (TextUtil.isNotEmpty(signatureText))
            signatureLines = TextUtil.wrapText(signatureText,
                    textFont, viewWidth, viewWidth);
    }

    // ======================================================================
    //  Rendering
    // ======================================================================

    /**
     * Renders the four text sections with colour coding and vertical
     * scrolling. Skips empty sections and accumulates the total content
     * height for scroll boundary checking.
     */
    public final void paint(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // scrollY is 0 or negative; content is drawn shifted upward by that amount.
        int y = scrollY;
        int lineHeight = textFont.getHeight() + 1;
        // contentHeight is recomputed on every paint. keyPressed uses the last painted value, so
        // DOWN does nothing before the first paint.
        contentHeight = 0;
        if (TextUtil.isNotEmpty(headerText)) {
            g.setColor(0x00CCCCCC);   // gray
            g.setFont(textFont);
            for (int t1 = 0; t1 < headerLines.length; t1++) {
                // Blank wrapped lines are skipped and take no vertical space.
                if (!TextUtil.isNotEmpty(headerLines[t1]))
                    continue;
                g.drawString(headerLines[t1], 1, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                contentHeight += textFont.getHeight() + 1;
            }
        }
        if (TextUtil.isNotEmpty(bodyText)) {
            g.setColor(0x00FFFFFF);   // white
            g.setFont(textFont);
            for (int t1 = 0; t1 < bodyLines.length; t1++) {
                if (!TextUtil.isNotEmpty(bodyLines[t1]))
                    continue;
                g.drawString(bodyLines[t1], 1, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                contentHeight += textFont.getHeight() + 1;
            }
        }
        if (TextUtil.isNotEmpty(footerText)) {
            g.setColor(0x00CCCCCC);   // gray
            g.setFont(textFont);
            for (int t1 = 0; t1 < footerLines.length; t1++) {
                if (!TextUtil.isNotEmpty(footerLines[t1]))
                    continue;
                g.drawString(footerLines[t1], 1, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                contentHeight += textFont.getHeight() + 1;
            }
        }
        if (TextUtil.isNotEmpty(signatureText)) {
            g.setColor(0x00FFFFFF);   // white
            g.setFont(textFont);
            for (int t1 = 0; t1 < signatureLines.length; t1++) {
                if (!TextUtil.isNotEmpty(signatureLines[t1]))
                    continue;
                g.drawString(signatureLines[t1], 1, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                contentHeight += textFont.getHeight() + 1;
            }
        }

    }

    /**
     * Handles UP/DOWN keys for scrolling and closes the screen on FIRE.
     * All exceptions are swallowed to prevent crashes during navigation.
     */
    protected final void keyPressed(int keyCode) {
        try {
            int screenHeight = viewHeight;
            int lineHeight = textFont.getHeight() + 1;
            // The scroll step is one screen minus one line, so one line stays visible across
            // pages. Height 200 with 14 px text gives a step of 185.
            int i = screenHeight - lineHeight;
            int gameAction = getGameAction(keyCode);
            if (gameAction == Canvas.FIRE) {
                // FIRE behaves exactly like the Close command.
                midlet.commandAction(closeCommand, null);
                return;
            } else if (gameAction == Canvas.UP) {
                // Already at the top.
                if (scrollY >= 0) return;
                scrollY += i;
                if (scrollY > 0) scrollY = 0;
                repaint();
            } else if (gameAction == Canvas.DOWN) {
                // Scrolling down stops once the content's end fits on screen. The last step is not
                // clamped.
                if (scrollY + contentHeight <= screenHeight) return;
                scrollY -= i;
                repaint();
            }
        } catch (Exception e) {
            // Ignore - keyboard events may fire during transient states
        }
    }
}
