import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Minimal empty canvas instance used by {@link SettingsStore#buildTitle()}
 * to access {@code getWidth()} for screen dimension measurements.
 */
final class MeasureCanvas extends Canvas {
    /**
     * outer is ignored.
     */
    MeasureCanvas(SettingsStore outer) {
    }

    /**
     * Never displayed, so nothing is drawn.
     */
    public final void paint(Graphics g) {
    }
}
