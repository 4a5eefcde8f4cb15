package planet.music.reader.pro.player.widgets.desktop;

/**
 * The 4x1 widget: the same broadcasts as StandardWidget, drawn by StandardWidget4x1Service.
 */
public class StandardWidget4x1 extends StandardWidget {

    static final int JOB_ID = 1102;

    public StandardWidget4x1() {
        super(StandardWidget4x1Service.class, JOB_ID);
    }
}
