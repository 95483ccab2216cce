package norrevan;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts norrevan.MIDlet1 in MicroEmulator's headless mode, as the emulator starts it,
 * and plays it as a player does.
 */
class Phone {
    static final int CARDS = 12;
    static final int LANDS = 27;
    static final int ROUND = 83;

    MIDlet1 midlet;

    Phone() {
        start();
    }

    private void start() {
        MIDlet1.GameScreen = null;
        Headless.main(new String[] {"--appclassloader", "system", "norrevan.MIDlet1"});
        midlet = (MIDlet1) MIDletBridge.getCurrentMIDlet();
    }

    /** Quits and starts the MIDlet afresh. */
    void restart() throws Exception {
        quit();
        start();
    }

    /** Ends the MIDlet and lets what it still runs time out, so that the next start is clean. */
    void quit() throws Exception {
        if (MIDlet1.GameScreen != null) Displayable_GameScreen.timer.cancel();
        try {
            MIDlet1.quitApp();
        } catch (NullPointerException alreadyQuit) {
        }
        Thread.sleep(2500);
    }

    Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 10 s for a screen of the type to be shown. */
    <T> T await(Class<T> type) throws Exception {
        for (int i = 0; i < 100 && !type.isInstance(screen()); i++) Thread.sleep(100);
        if (!type.isInstance(screen())) throw new AssertionError("shown: " + screen());
        return type.cast(screen());
    }

    /** Presses the phone's key for the game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    void key(int gameAction) throws Exception {
        phone().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction));
        Thread.sleep(200);
    }

    /** Presses the soft key of the shown screen's command with the label. */
    void command(String label) throws Exception {
        phone().commandAction(new Command(label, Command.ITEM, 0), screen());
        Thread.sleep(200);
    }

    void select(int index) throws Exception {
        await(List.class);
        for (int i = 0; i < index; i++) key(Canvas.DOWN);
        key(Canvas.FIRE);
    }

    private DisplayAccess phone() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Moves the board's highlight down to the entry (0 dice, 1 cards, 2 status, 3 quit, 4 sound) and fires. */
    void entry(int index) throws Exception {
        for (int i = 0; i < index; i++) key(Canvas.DOWN);
        key(Canvas.FIRE);
    }

    /** A save record: all on square 55 with US$4500, characters 0, 1 and 2, no cards, no lands. */
    static int[] record() {
        int[] r = new int[84];
        for (int p = 0; p < 3; p++) {
            r[4 * p] = 55;
            r[4 * p + 1] = 4500;
            r[4 * p + 2] = p;
        }
        for (int i = CARDS; i < LANDS; i++) r[i] = 16;
        return r;
    }

    /** Saves the record as the game's save and picks "Resume" on the menu. */
    void resume(int[] record) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : record) out.writeInt(value);
        RecordStore store = RecordStore.openRecordStore("RichMan", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        midlet.rqMenuList();
        select(1);
        await(Displayable_GameScreen.class);
    }

    /** Resumes the record and walks player 0 as a dice sum of steps does; returns the dialog shown. */
    DP_Form land(int[] record, int steps) throws Exception {
        resume(record);
        midlet.gobackGameScreen(steps);
        return await(DP_Form.class);
    }

    /** Waits up to 40 s for play to have returned to the player as often as the round says. */
    static void awaitRound(int round) throws Exception {
        for (int i = 0; i < 400 && state()[ROUND] < round; i++) Thread.sleep(100);
    }

    /** The game as its save record puts it. */
    static int[] state() throws Exception {
        return ints(MIDlet1.GameScreen.putInData());
    }

    /** The ints of the record store's first record. */
    static int[] stored(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        int[] r = ints(store.getRecord(1));
        store.closeRecordStore();
        return r;
    }

    private static int[] ints(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int[] r = new int[data.length / 4];
        for (int i = 0; i < r.length; i++) r[i] = in.readInt();
        return r;
    }

    /** A field that the game keeps to itself: of the object, or static of the class. */
    static Object field(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** True once the MIDlet has quit: its display is gone. */
    boolean quitted() {
        try {
            screen();
            return false;
        } catch (RuntimeException gone) {
            return true;
        }
    }

    static String text(DP_Form form) {
        return form.getTitle() + ": " + ((StringItem) form.get(1)).getText();
    }

    /** The colour of the shown screen's pixel. */
    int pixel(int x, int y) {
        Image image = Image.createImage(176, 208);
        phone().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
