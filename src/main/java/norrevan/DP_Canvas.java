/*
 * Draws the dice roll, a single card, the card hand and the score table on one canvas, picked by
 * the mode that each setIndex overload sets, and sends Ok, Use, Back, Detail and Exit back to
 * MIDlet1. In dice modes 0 and 1 a background thread rerolls and repaints, then stop either
 * returns the sum to the game screen or pays it out. While locked, key and command input is
 * ignored; in card modes 2 and 3 a ChangePlayerTimer then calls finished after two seconds. Mode,
 * dice and tick are static, so every instance shares them.
 */
package norrevan;

import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DP_Canvas
    extends Canvas
    implements CommandListener, Runnable
{
    MIDlet1 midlet1;
    private static int die1;
    private static int die2;
    /**
     * Modes 0 and 1 roll dice, 2 shows the card numbered cardPos, 3 browses the hand in cards, and
     * 4 shows the score table; any type above 3 in the cards overload offers Exit.
     */
    private static int mode;
    /**
     * Counts the dice thread's 200 ms sleeps; commandAction reads it to ignore Ok until the
     * rolling frames are over.
     */
    private static int tick;
    private static Vector diceImages;
    private static Vector cardImages;
    private Image bar;
    private Image back;
    /**
     * Volatile because stop clears it from another thread while run keeps polling it.
     */
    private volatile Thread runner = null;
    private int[] cards;
    /**
     * In mode 2 this is the card number itself; in mode 3 it is a slot in cards, 0 to 4.
     */
    private int cardPos;
    private int[] money;
    private int playerIndex;
    private boolean locked;
    private Command okCmd;
    private Command useCmd;
    private Command backCmd;
    private Command detailCmd;
    private Command exitCmd;
    private String[][] table = null;
    private Timer timer;

    public DP_Canvas(MIDlet1 midlet1,Image bar) {
	this.midlet1 = midlet1;
	this.bar = bar;
	loadImages();
	okCmd = new Command("Ok", Command.ITEM, 0);
	useCmd = new Command("Use", Command.ITEM, 1);
	backCmd = new Command("Back", Command.ITEM, 2);
	detailCmd = new Command("Detail", Command.ITEM, 2);
	exitCmd = new Command("Exit", Command.EXIT, 2);
	timer = new Timer();
	this.setCommandListener(this);
    }

    public void setIndex(int index, int[] money, int playerIndex) {
	// Any nonzero player index locks input, so that roll is delivered only when the animation ends
	// on its own.
	locked = playerIndex != 0;
	this.money = money;
	this.playerIndex = playerIndex;
	setIndex(index, null, locked);

    }

    public void setIndex(int index, boolean locked) {
	this.locked = locked;
	this.cardPos = index;
	// The index is a card number kept in cardPos, and the mode is always 2.
	setIndex(2, null, locked);
    }

    public void setIndex(int index, int[] cards, boolean locked, int pos) {
	cardPos = pos;
	setIndex(index, cards, locked);
    }

    public void setIndex(int[] cards, int pos) {
	cardPos = pos;
	// Always locked, so finished plays the card in slot pos after two seconds.
	setIndex(3, cards, true);
    }

    public void setIndex(int type, int[] cards, boolean locked) {
	mode = type;
	this.cards = cards;
	this.locked = locked;

	// Each branch removes the other modes' commands before adding its own, so a mode switch never
	// leaves commands from the previous mode.
	if (type > 3) {
	    removeCommand(okCmd);
	    removeCommand(useCmd);
	    removeCommand(backCmd);
	    removeCommand(detailCmd);
	    addCommand(exitCmd);
	} else if (type == 3) {
	    // Unlocked browsing starts at the first slot; when locked, the caller's pos is kept
	    // because finished plays that slot.
	    if (!locked)
		cardPos = 0;
	    removeCommand(okCmd);
	    removeCommand(exitCmd);
	    addCommand(useCmd);
	    addCommand(backCmd);
	    addCommand(detailCmd);
	} else {
	    removeCommand(exitCmd);
	    removeCommand(useCmd);
	    removeCommand(backCmd);
	    removeCommand(detailCmd);
	    addCommand(okCmd);
	}

	// Both dice show 1 until the first reroll 200 ms after start.
	if (type < 2) {
	    die1 = 1;
	    die2 = 1;
	    start();
	} else if (type == 2 && locked) {
	    scheduleChange();
	} else if (type == 3 && locked) {
	    scheduleChange();
	}
    }

    /**
     * Rows 0 to 2 hold a name in column 0 and a turn count in column 1, which paint reads in mode
     * 4; Back is the only command offered.
     */
    public void setIndex(int type, String[][] table) {
	mode = type;
	this.table = table;
	removeCommand(okCmd);
	removeCommand(exitCmd);
	removeCommand(useCmd);
	removeCommand(detailCmd);
	addCommand(backCmd);
	repaint();
    }

    private void rollDice() {
	Random rand = new Random();
	// Java's remainder keeps the dividend's sign, so nextInt() % 6 is -5..5, and adding 6 then
	// taking % 6 gives 0..5; for -13, -13 % 6 = -1, -1 + 6 = 5, and 5 + 1 gives a 6.
	die1 = 1 + ((rand.nextInt() % 6) + 6) % 6;
	die2 = 1 + ((rand.nextInt() % 6) + 6) % 6;
    }

    /*
     * Start the dice animation thread if it is not running
     */
    public void start() {
	// The null check keeps a second start from launching a second animation thread.
	if (runner == null) {
	    runner = new Thread(this);
	    runner.start();
	    Displayable_GameScreen.GameEffects.playSound(0);
	}
    }

    public synchronized void stop() {
	// Clearing runner ends the loop in run(). In mode 0 the dice sum goes back to the game screen.
	// Otherwise the sum times 10 is paid to the player, for example 3 + 4 pays 70. Ok and the
	// timer's end both call this, and only the first delivers the roll.
	if (runner == null)
	    return;
	runner = null;
	if (mode == 0)
	    midlet1.gobackGameScreen(die1 + die2);
	else {
	    money[playerIndex] += (die1 + die2) * 10;
	    midlet1.getMoneybyDiceCard((die1 + die2) * 10, locked);
	}
    }

    public void run() {
	Thread thisThread = Thread.currentThread();

	tick = 0;
	// Ticks 1 to 6 reroll and repaint for about 1.2 s, ticks 7 to 11 hold the last faces, and at
	// tick 12 stop clears runner so the loop ends about 2.4 s after starting.
	while (thisThread == runner) {
	    try {
		Thread.sleep(200); // 5 frames/sec
		tick++;
		if (tick == 12) {
		    stop();
		    continue;
		} else if (tick > 6)
		    continue;
		rollDice();

		this.repaint();
	    } catch (Exception e) {
	    }
	}
    }

    public void commandAction(Command c, Displayable d) {
	if (locked)
	    return;
	// In dice modes, commands are ignored while the dice are still rolling, so Ok cannot cut a
	// roll short.
	if (tick < 7 && mode < 2) {
	    return;
	}
	// Labels are compared by reference against the literals the commands were built with.
	if (c.getLabel() == "Ok") {
	    if (mode < 2)
		stop();
	    else if (mode == 2) {
		midlet1.changePlay();

	    }
	} else if (c.getLabel() == "Use") {
	    midlet1.useCard(cards[cardPos]);
	} else if (c.getLabel() == "Back" && mode == 4) {
	    midlet1.rqMenuList();
	} else if (c.getLabel() == "Back") {
	    midlet1.gobackGameScreen();
	} else if (c.getLabel() == "Exit") {
	    // Exit Game
	    MIDlet1.quitApp();
	} else if (c.getLabel() == "Detail") {
	    midlet1.rqCardDetail(cards[cardPos]);
	}
    }

    public void keyPressed(int keyCode) {
	if (locked)
	    return;
	if (mode != 3) {
	    return;
	}
	int action = getGameAction(keyCode);

	// a card value of 16 marks an empty slot
	switch (action) {
	case RIGHT:
	    cardPos++;
	    // cardPos == 5 is tested first, so cards[5] is never read; the cursor wraps to slot 0 at
	    // the end or at the first empty slot.
	    if (cardPos == 5 || cards[cardPos] == 16) {
		cardPos = 0;
	    }
	    break;
	case LEFT:
	    cardPos--;
	    if (cardPos == -1) {
		// Wrapping left walks forward to the last filled slot; with cards {3, 7, 16, ...} it stops
		// at slot 1.
		while (cardPos < 4 && cards[cardPos + 1] != 16) {
		    cardPos++;
		}
	    }
	    break;
	}
	repaint();
	serviceRepaints();
    }

    protected void paint(Graphics g) {
	g.setColor(255, 255, 255);
	g.fillRect(0, 0, this.getWidth(), this.getHeight());
	// The two 20-pixel dice are drawn side by side, starting at 20 pixels left of centre and at
	// the centre.
	if (mode < 2) {
	    g.setColor(0, 0, 0);
	    g.drawRect(2, 2 + bar.getHeight(), this.getWidth() - 5, this
		    .getHeight()
		    - bar.getHeight() - 5);
	    // die1 and die2 are 1..6, so the frame index is die - 1.
	    g.drawImage((Image) diceImages.elementAt(die1 - 1), this.getWidth() / 2 - 20, this
		    .getHeight()
		    / 2 + bar.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
	    g.drawImage((Image) diceImages.elementAt(die2 - 1), this.getWidth() / 2, this
		    .getHeight()
		    / 2 + bar.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
	} else if (mode == 2) {
	    // Mode 2 uses cardPos directly as the image index, while mode 3 maps the slot through the
	    // hand.
	    g.drawImage((Image) cardImages.elementAt(cardPos), this.getWidth() / 2 - 20,
		    this.getHeight()
		    / 2 - 45 + bar.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
	} else if (mode == 3) {
	    g.drawImage((Image) cardImages.elementAt(cards[cardPos]), this.getWidth() / 2 - 20,
		    this.getHeight()
		    / 2 - 45 + bar.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
	} else if (mode == 4) {
	    // A 6 by 7 grid of 32-pixel tiles covers 192 by 224 pixels behind the table.
	    for (int i = 0; i < 6; i++)
		for (int j = 0; j < 7; j++)
		    g.drawImage(back, 32 * i, 32 * j, Graphics.TOP | Graphics.LEFT);
	    g.setColor(0, 0, 0);
	    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
		    Font.SIZE_SMALL));
	    // Draw Cell Text
	    g.drawString("No.", 5, 22, Graphics.TOP | Graphics.LEFT);
	    g.drawString("1", 5, 42, Graphics.TOP | Graphics.LEFT);
	    g.drawString("2", 5, 62, Graphics.TOP | Graphics.LEFT);
	    g.drawString("3", 5, 82, Graphics.TOP | Graphics.LEFT);
	    g.drawString("Name", 35, 22, Graphics.TOP | Graphics.LEFT);
	    g.drawString("Turns", 100, 22, Graphics.TOP | Graphics.LEFT);
	    g.drawString(table[0][0], 35, 42, Graphics.TOP | Graphics.LEFT);
	    g.drawString(table[1][0], 35, 62, Graphics.TOP | Graphics.LEFT);
	    g.drawString(table[2][0], 35, 82, Graphics.TOP | Graphics.LEFT);
	    g.drawString(table[0][1], 100, 42, Graphics.TOP | Graphics.LEFT);
	    g.drawString(table[1][1], 100, 62, Graphics.TOP | Graphics.LEFT);
	    g.drawString(table[2][1], 100, 82, Graphics.TOP | Graphics.LEFT);

	}
	// The bar is drawn last so it always sits on top of the mode's drawing.
	g.drawImage(bar, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void scheduleChange() {
	// A one-shot task; after 2000 ms the timer thread calls finished.
	timer.schedule(new ChangePlayerTimer(this), 2000);
	if (mode == 2)
	    Displayable_GameScreen.GameEffects.playSound(1);
    }

    /**
     * ChangePlayerTimer calls this; mode 2 ends the turn and mode 3 plays the selected card.
     */
    public void finished() {
	if (mode == 2)
	    midlet1.changePlay();
	else if (mode == 3) {
	    midlet1.useCard(cards[cardPos]);
	}
    }

    private void loadImages() {
	diceImages = new Vector();
	cardImages = new Vector();
	try {
	    Image sheet = Image.createImage("/res/image/dice.png");
	    back = Image.createImage("/res/image/sbback.png");
	    Image frame;
	    for (int i = 0; i < 6; i++) {
		frame = Image.createImage(20, 20);
		// The dice sheet stacks 20 by 20 faces vertically, so an offset of -20 * i leaves only
		// face i + 1 in the frame; cards sit side by side at 40 by 45, and the ten frames are
		// indexed by card number 0 to 9.
		frame.getGraphics().drawImage(sheet, 0, -20 * i, Graphics.TOP | Graphics.LEFT);
		diceImages.addElement(frame);
	    }
	    frame = null;
	    sheet = Image.createImage("/res/image/card.png");
	    for (int i = 0; i < 10; i++) {
		frame = Image.createImage(40, 45);
		frame.getGraphics().drawImage(sheet, -40 * i, 0, Graphics.TOP | Graphics.LEFT);
		cardImages.addElement(frame);
	    }
	    frame = null;
	} catch (Exception e) {
	}
    }
}
