/*
 * Runs a three-player property board game on a Nokia full-screen canvas, with player 0 on the keys
 * and players 1 and 2 moved through turnPC. A turn begins in changePlay, which picks the next
 * solvent player, spends jail or sleep turns, and then either hands player 0 the keys or schedules
 * a ChangePlayerTimer. A roll calls start, whose thread moves the piece one square every 300 ms in
 * advanceStep and then acts on the final square in onStepFinished. Game state sits in static
 * arrays indexed by player (0..2) or by square (0..55), and landStates packs owner and building
 * level into one int per square. Dialogs go to the MIDlet through its rq methods, while buyLand,
 * useCard and Flight are public and apply a purchase, a card or an airport move. drawBoard
 * rebuilds an off-screen board that paint scrolls, and saveData and loadData keep one record of
 * the state in the RichMan record store.
 */
package norrevan;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that start can animate a move on its own thread; that thread, the Timer
 * thread and the paint calls all read and write the same static fields.
 */
public class Displayable_GameScreen extends FullCanvas implements Runnable {
    private MIDlet1 midlet;
    
    /**
     * Sprites cut in loadImages: panelPieces holds two 32×14 panel overlays, playerHeads five
     * 16×16 heads whose indices 0..2 are characters and 3 and 4 the pictures for states -1 and -2,
     * houseImages twelve houses at index character × 4 + level − 1.
     */
    private static Vector panelPieces = null;
    private static Vector playerHeads = null;
    private static Vector houseImages = null;
    
    private Image mapImage = null;
    /**
     * 320×160 off-screen copy of the map with houses and pieces, rebuilt by drawBoard and shifted
     * by paint.
     */
    private Image boardBuffer = null;
    private Image gamePanel = null;
    private Image backgroundImage = null;
    private Image frame1Image = null;
    private Image frame2Image = null;
    private Image frame3Image = null;
    private Image frame4Image = null;
    private Image winImage = null;
    private Image loseImage = null;
    /**
     * 16×16 tile cut from the map and repeated by paint behind the shifted board.
     */
    private Image tileImage = null;
    private Image soundOffIcon = null;
    
    /**
     * Non-null while a move is animating; run stops once this no longer refers to its own thread,
     * and start only creates a thread while it is null.
     */
    private volatile Thread gameThread = null;
    public static NokiaUIEffects GameEffects;
    
    /**
     * Highlighted side-panel item, 0..4, in the order handleMenuAction reads them: dice, cards,
     * status, quit, sound.
     */
    private static int menuIndex;
    /**
     * Square per player, 0..55; initialize puts every player on 55.
     */
    private static int[] playerPositions;
    /**
     * Steps the current move must make; checkStepEvents raises it while the move is running.
     */
    private static int stepTarget;
    /**
     * Five card slots per player; 16 marks an empty slot, and removeCard keeps filled slots at the
     * front, so slot 0 holding 16 means an empty hand.
     */
    private static int[][] playerCards;
    /**
     * A negative balance means the player is bankrupt: changePlay skips them, drawBoard hides
     * their piece and payRent strips their land.
     */
    private static int[] playerMoney;
    private static int currentPlayer;
    /**
     * Turns still to skip in jail; while it, or the same player's sleepTurns, is positive, that
     * player's squares collect no rent.
     */
    private static int[] jailTurns;
    private static int[] sleepTurns;
    // Per square: building level of player 0 in units, player 1 in tens, player 2 in hundreds;
    // -1 and -2 are markers placed by cards 8 and 9.
    private static int[] landStates;
    /**
     * Rounds finished, counted each time play comes back to player 0; it is saved and sent as the
     * score when the game is won.
     */
    private static int roundCount;
    /**
     * Below 2 the board is shown and played, 2 shows the win screen and 3 the lose screen; once it
     * is above 1, keyPressed quits on any key.
     */
    private static int gameState;
    
    /**
     * Character picture (0..2) per player; it selects the head, the house row and the side-panel
     * overlay.
     */
    static int[] GV_charIndex = null;
    
    /**
     * Messages for drawChance, indexed by the same 0..9 draw as its switch.
     */
    private static String[] chanceTexts = {
        "Jail(carying drugs)two days",
        "Win the lottery +US$300",
        "Capital gain 10%",
        "Revenueloss 10%",
        "Income tax 5%",
        "Property tax 5%",
        "Earthquake",
        "Tornado",
        "Fire alert",
        "RealEstate Investme\n+US$200"
    };
    
    /**
     * Set while player 0's dice request is open so keyPressed ignores keys; changePlay clears it
     * when the turn comes back to player 0.
     */
    private boolean waitingForDice = false;
    
    /**
     * Base price of each of the 38 buyable squares in board order; priceIndex maps a square number
     * to its entry.
     */
    private static int[] landPrices = {
        82, 80, 78, 100, 120, 95, 120, 100, 
        120, 90, 85, 80, 90, 110, 130, 95, 
        150, 140, 110, 110, 110, 105, 90, 90, 
        110, 120, 120, 85, 90, 85, 85, 120, 
        125, 140, 150, 120, 110, 110
    };
    
    /**
     * 0 for none, 1..4 while paint counts the +US$200 popup down, 10, 20 and 30 for the Park, Jail
     * and Sleep popups.
     */
    private static int popupType = 0;
    /**
     * Shared Timer for every delayed turn change; its tasks run on the timer's own thread.
     */
    static Timer timer;
    
    /**
     * Allocates the static arrays, so building a second screen replaces the first one's state;
     * loadImages fills the sprite vectors that drawBoard later reads.
     */
    public Displayable_GameScreen(MIDlet1 midlet, Image backgroundImage) {
        this.midlet = midlet;
        this.backgroundImage = backgroundImage;
        
        playerPositions = new int[3];
        playerMoney = new int[3];
        GV_charIndex = new int[3];
        playerCards = new int[3][5];
        landStates = new int[56];
        jailTurns = new int[3];
        sleepTurns = new int[3];
        panelPieces = new Vector();
        playerHeads = new Vector();
        houseImages = new Vector();
        
        loadImages();
        initialize();
        
        GameEffects = new NokiaUIEffects();
        timer = new Timer();
    }
    
    /**
     * Resets to a new game: every player on square 55 with 4500 and no jail or sleep, every square
     * unowned and every card slot empty. Characters and currentPlayer are left as they are.
     */
    public void initialize() {
        for (int i = 0; i < 3; i++) {
            playerPositions[i] = 55;
            playerMoney[i] = 4500;
            jailTurns[i] = 0;
            sleepTurns[i] = 0;
        }
        for (int i = 0; i < 56; i++) {
            landStates[i] = 0;
        }
        menuIndex = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                playerCards[i][j] = 16;
            }
        }
        gameState = 0;
        roundCount = 0;
    }
    
    /**
     * Gives player 0 the chosen character and the computer players the other two, then draws the
     * board without player 0's piece, which paint places itself.
     */
    public void setcharIndex(int charIndex) {
        GV_charIndex[0] = charIndex;
        assignCharacters(charIndex);
        drawBoard(0);
    }
    
    /**
     * Rerolls until the three characters differ; with exclude in 0..2, players 1 and 2 get the two
     * remaining values, e.g. exclude 1 leaves 0 and 2 in either order.
     */
    private void assignCharacters(int exclude) {
        int first = randomInt(2);
        int second = randomInt(2);
        
        for (; first == exclude; first = randomInt(2));
        GV_charIndex[1] = first;
        
        for (; second == exclude || second == first; second = randomInt(2));
        GV_charIndex[2] = second;
    }
    
    /**
     * Schedules a ChangePlayerTimer on the shared timer after delay milliseconds, passing type
     * through; changePlay passes 1 when a computer player's turn begins, and every other call
     * passes 0 once an action is settled.
     */
    public void delayChangePlay(int delay, int type) {
        timer.schedule(new ChangePlayerTimer(this, type), delay);
    }
    
    /**
     * Hands the turn to the next solvent player and settles what that player may do this turn; it
     * also detects the end of the game.
     */
    public void changePlay(boolean start) {
        menuIndex = 0;
        popupType = 0;
        
        // changePlay(true), as loadData calls it, sets 2 so that the increment below lands on
        // player 0.
        if (start) {
            currentPlayer = 2;
        } else {
            // Shows the finished player's position for 600 ms before the view moves on to the next
            // player.
            drawBoard(currentPlayer);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(600L);
            } catch (Exception e) {
            }
        }
        
        currentPlayer++;
        currentPlayer %= 3;
        
        // Saving only when play comes back to player 0 matches resuming at player 0, also when it
        // comes back past a bankrupt player 2, skipped below. sleepTurns and currentPlayer are not
        // written.
        if (currentPlayer == 0 || (currentPlayer == 2 && playerMoney[2] < 0)) {
            saveData();
            roundCount++;
        }
        
        // Only one player is skipped here; if both 1 and 2 are bankrupt, the check below ends the
        // game before that matters.
        if (playerMoney[currentPlayer] < 0) {
            currentPlayer++;
            currentPlayer %= 3;
        }
        
        // Player 0 going bankrupt loses the game; both computer players bankrupt wins it.
        if (playerMoney[0] < 0) {
            endGame(0);
            return;
        }
        
        if (playerMoney[1] < 0 && playerMoney[2] < 0) {
            endGame(1);
            return;
        }
        
        drawBoard(currentPlayer);
        repaint();
        serviceRepaints();
        
        // Jail, then sleep, each use up one turn and pass play on after a second; otherwise a
        // computer player is started through the timer and player 0 gets the keys back.
        if (jailTurns[currentPlayer] > 0) {
            // Card 4 releases the player from jail
            if (removeCard(currentPlayer, 4)) {
                // Using the card clears all remaining jail turns, but this turn still passes
                // without a move.
                jailTurns[currentPlayer] = 0;
                delayChangePlay(1000, 0);
            } else {
                popupType = 20;
                repaint();
                serviceRepaints();
                delayChangePlay(1000, 0);
                jailTurns[currentPlayer]--;
            }
        } else if (sleepTurns[currentPlayer] > 0) {
            popupType = 30;
            repaint();
            serviceRepaints();
            delayChangePlay(1000, 0);
            sleepTurns[currentPlayer]--;
        } else if (currentPlayer != 0) {
            delayChangePlay(1000, 1);
        } else {
            waitingForDice = false;
        }
    }
    
    /**
     * Begins a move of steps squares on a new thread; a call while a move is still running only
     * changes that move's target.
     */
    public void start(int steps) {
        stepTarget = steps;
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    
    /**
     * Every 300 ms it either advances one square or, once the step count equals stepTarget, clears
     * gameThread to end the loop and settles the landing square. stepTarget is read again on every
     * pass, so raises from checkStepEvents extend the same move; an exception in a pass is ignored
     * and the loop goes on.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        int step = 0;
        
        while (thread == gameThread) {
            try {
                Thread.sleep(300L);
                
                if (step == stepTarget) {
                    // Cleared before onStepFinished so that a start call made while the landing is
                    // settled can begin a new thread.
                    gameThread = null;
                    onStepFinished();
                } else {
                    step++;
                    advanceStep(step);
                    repaint();
                    serviceRepaints();
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Moves the current piece one square and wraps 55 to 0. Reaching 0 pays 200 and starts the
     * +US$200 popup, except on the first step of a move, which can only wrap for a piece leaving
     * 55.
     */
    private void advanceStep(int step) {
        playerPositions[currentPlayer]++;
        
        if (playerPositions[currentPlayer] == 56) {
            if (step != 1) {
                popupType = 1;
                playerMoney[currentPlayer] += 200;
            }
            playerPositions[currentPlayer] = 0;
        }
        
        repaint();
        serviceRepaints();
        checkStepEvents();
    }
    
    /**
     * Runs after each step. Entering 11, 21, 40, 44, 48 or 54 adds one step, so a move never ends
     * on those squares; entering 55 pays 100. Example from 53 with a roll of 4: 54 makes the
     * target 5, 55 pays 100, step 3 wraps to 0 and pays 200, and the move ends on 2.
     */
    private void checkStepEvents() {
        switch (playerPositions[currentPlayer]) {
            case 11:
            case 21:
            case 40:
            case 44:
            case 48:
            case 54:
                stepTarget++;
                break;
            case 55:
                playerMoney[currentPlayer] += 100;
            default:
                break;
        }
    }
    
    /**
     * Settles the square a move ended on. Chance, airport, card and jail squares go to their
     * methods, the park squares 28 and 52 show the Park popup and end the turn, 55 just ends it,
     * and every other square is land for handleLanding.
     */
    private void onStepFinished() {
        switch (playerPositions[currentPlayer]) {
            case 3:
            case 22:
            case 45:
                drawChance();
                break;
            case 7:
            case 41:
                proceedAirport();
                break;
            case 12:
            case 35:
            case 49:
                getCard(10);
                break;
            case 17:
                goToJail();
                break;
            case 28:
            case 52:
                popupType = 10;
                repaint();
                serviceRepaints();
                delayChangePlay(1000, 0);
                break;
            case 55:
                delayChangePlay(1000, 0);
                break;
            default:
                handleLanding();
                break;
        }
    }
    
    /**
     * Free or marked land is offered when the player can pay its landValue, the player's own land
     * is offered for the next level unless it is at 4, and another player's land charges
     * checkChain rent unless the owner is jailed or asleep. Every other path ends the turn after a
     * second. Affordability is tested against landValue, which for an owned square is more than
     * buyLand then charges.
     */
    private void handleLanding() {
        if (landStates[playerPositions[currentPlayer]] <= 0) {
            if (playerMoney[currentPlayer] >= landValue(playerPositions[currentPlayer])) {
                autoBuy();
            } else {
                delayChangePlay(1000, 0);
            }
        } else if (canBuyHere()) {
            if (playerMoney[currentPlayer] >= landValue(playerPositions[currentPlayer])) {
                // multiplier is the current player's unit, 1, 10 or 100, so 4 × multiplier is that
                // player's top level.
                int multiplier = 1;
                for (int i = 0; i < currentPlayer; i++) {
                    multiplier *= 10;
                }
                if (landStates[playerPositions[currentPlayer]] == 4 * multiplier) {
                    delayChangePlay(1000, 0);
                } else {
                    autoBuy();
                }
            } else {
                delayChangePlay(1000, 0);
            }
        } else if (jailTurns[currentOwner()] <= 0 && sleepTurns[currentOwner()] <= 0) {
            payRent(currentOwner(), checkChain(playerPositions[currentPlayer]));
        } else {
            delayChangePlay(1000, 0);
        }
    }
    
    /**
     * True when the current square is free, marked or already the current player's; useCard and
     * pickCardForPC read false as another player owning it.
     */
    private boolean canBuyHere() {
        // Squares marked -1 and -2 can be bought like unowned ones, so they have no owner to take.
        if (landStates[playerPositions[currentPlayer]] <= 0) {
            return true;
        }
        return currentPlayer == (landStates[playerPositions[currentPlayer]] < 10 ? 0 : 
            (landStates[playerPositions[currentPlayer]] < 100 ? 1 : 2));
    }
    
    private void autoBuy() {
        int state = landStates[playerPositions[currentPlayer]];
        // Reduces a tens or hundreds state to its level digit, e.g. 30 becomes 3. At most two
        // divisions are needed. A square marked -1 or -2 is offered as land, type 0.
        for (int i = 0; i < 2; i++) {
            if (state >= 10) {
                state /= 10;
            }
        }
        // Asks the MIDlet to offer the purchase, passing the square, its landValue, the buyer and
        // the current level (0 for new land).
        midlet.rqBuyLand(playerPositions[currentPlayer], 
                        landValue(playerPositions[currentPlayer]), 
                        currentPlayer, Math.max(state, 0));
    }
    
    /**
     * Moves fee from the current player to owner. If that leaves the payer negative, each square
     * in the payer's digit range goes back to 0, so their houses vanish, while the -1 and -2 marks
     * stay. The MIDlet is told of the fee either way.
     */
    private void payRent(int owner, int fee) {
        playerMoney[currentPlayer] -= fee;
        playerMoney[owner] += fee;
        
        if (playerMoney[currentPlayer] < 0) {
            switch (currentPlayer) {
                case 0:
                    for (int i = 0; i < landStates.length; i++) {
                        if (landStates[i] < 10 && landStates[i] > 0) {
                            landStates[i] = 0;
                        }
                    }
                    break;
                case 1:
                    for (int i = 0; i < landStates.length; i++) {
                        if (landStates[i] >= 10 && landStates[i] < 100) {
                            landStates[i] = 0;
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < landStates.length; i++) {
                        if (landStates[i] >= 100) {
                            landStates[i] = 0;
                        }
                    }
            }
        }
        midlet.rqPayFee(fee, currentPlayer);
    }
    
    /**
     * Owner from the digit range of the current square: below 10 is player 0, below 100 player 1,
     * otherwise player 2. handleLanding calls it only for a positive state that is not the current
     * player's.
     */
    private int currentOwner() {
        if (landStates[playerPositions[currentPlayer]] < 10) {
            return 0;
        }
        return landStates[playerPositions[currentPlayer]] < 100 ? 1 : 2;
    }
    
    /**
     * Price to buy at the square's current state: the base price for free land or a -2 mark,
     * nothing for a -1 mark, then 4×, 5.6× and 8× base for levels 1, 2 and 3 of any owner.
     * Example: base 100 at state 20 gives 100 × 28 / 5 = 560. Any other state gives 0.
     */
    private int landValue(int position) {
        int index = priceIndex(position);

        switch (landStates[position]) {
            case -2:
            case 0:
                return landPrices[index];
            case -1:
                return 0;
            case 1:
            case 10:
            case 100:
                return landPrices[index] * 4;
            case 2:
            case 20:
            case 200:
                return landPrices[index] * 28 / 5;
            case 3:
            case 30:
            case 300:
                return landPrices[index] * 8;
        }
        
        return 0;
    }
    
    /**
     * Turns a square number into a landPrices index by subtracting the non-land squares before it
     * (3, 7, 11, 12, 17, 21, 22, 28, 35, 40, 41, 44, 45, 48, 49, 52). Example: square 13 has 3, 7,
     * 11 and 12 before it, so 13 − 4 = 9, price 90; square 53 gives 37, the last entry.
     */
    int priceIndex(int position) {
        return 
            position < 3 ? position : 
            (position < 7 ? position-1 : 
            (position < 12 ? position-2 : 
            (position < 17 ? position-4 : 
            (position < 22 ? position-5 : 
            (position < 28 ? position-7 : 
            (position < 35 ? position-8 : 
            (position < 41 ? position-9 : 
            (position < 45 ? position-11 : 
            (position < 49 ? position-13 : 
            (position < 52 ? position-15 : position-16))))))))));
    }
    
    /**
     * Rent for landing on position. It walks left, then right, over neighbours whose state lies in
     * the owner's range multiplier..4 × multiplier and sums getChain over them, stopping at the
     * first other state. With no such neighbour the single-square getPayFee applies; otherwise the
     * landed square's own getChain is added to the sum.
     */
    int checkChain(int position) {
        int total = 0;
        int multiplier = landStates[position] < 10 ? 1 : 
                   (landStates[position] < 100 ? 10 : 100);

        for (int i = position; i > 0 && landStates[i - 1] != 0 && 
            landStates[i - 1] >= multiplier && landStates[i - 1] <= multiplier * 4; i--) {
            total += getChain(landStates[i - 1], i - 1);
        }
        
        for (int i = position; i + 1 < landStates.length && landStates[i + 1] != 0 && 
            landStates[i + 1] >= multiplier && landStates[i + 1] <= multiplier * 4; i++) {
            total += getChain(landStates[i + 1], i + 1);
        }
        
        int payFee;
        if (total == 0) {
            payFee = getPayFee(position);
        } else {
            // Example: player 1 has square 4 at 10 and square 5 at 20, with 3 and 6 at 0; landing
            // on 5 sums getChain(10, 4) = 100 and adds getChain(20, 5) = 500, for 600.
            payFee = total + getChain(landStates[position], position);
        }
        
        return payFee;
    }
    
    /**
     * One square's share of a chain: its base price at level 1, a flat 500 at any other level.
     */
    int getChain(int state, int position) {
        switch (state) {
            case 1:
            case 10:
            case 100:
                return landPrices[priceIndex(position)];
            default:
                return 500;
        }
    }
    
    /**
     * Rent for a square with no same-owner neighbours: 0.8×, 2×, 2.8× and 4× base for levels 1 to
     * 4, so base 100 gives 80, 200, 280 and 400; free or marked squares give 0.
     */
    int getPayFee(int position) {
        switch (landStates[position]) {
            case 1:
            case 10:
            case 100:
                return landPrices[priceIndex(position)] * 4 / 5;
            case 2:
            case 20:
            case 200:
                return landPrices[priceIndex(position)] * 2;
            case 3:
            case 30:
            case 300:
                return landPrices[priceIndex(position)] * 14 / 5;
            case 4:
            case 40:
            case 400:
                return landPrices[priceIndex(position)] * 4;
            default:
                return 0;
        }
    }
    
    /**
     * Draws one of ten chance outcomes (randomInt(9) gives 0..9) and applies it to the current
     * player. Outcomes 6, 7 and 8 report through rqNews inside their own methods, so only the
     * others show their text through rqChance.
     */
    private void drawChance() {
        int i = randomInt(9);
        String s = chanceTexts[i];
        
        switch (i) {
            case 0:
                jailTurns[currentPlayer] += 2;
                // Moves the piece straight to square 17 with two jail turns, not the three that
                // goToJail adds.
                playerPositions[currentPlayer] = 17;
                break;
            case 1:
                playerMoney[currentPlayer] += 300;
                break;
            case 2:
                // The figure added to the text for outcomes 2 to 4 is the balance after the
                // change, e.g. 4500 becomes 4950 for outcome 2.
                s += "\n +US$" + String.valueOf(playerMoney[currentPlayer] * 110 / 100);
                playerMoney[currentPlayer] = playerMoney[currentPlayer] * 110 / 100;
                break;
            case 3:
                s += "\n +US$" + String.valueOf(playerMoney[currentPlayer] * 90 / 100);
                playerMoney[currentPlayer] = playerMoney[currentPlayer] * 90 / 100;
                break;
            case 4:
                s += "\n +US$" + String.valueOf(playerMoney[currentPlayer] * 95 / 100);
                playerMoney[currentPlayer] = playerMoney[currentPlayer] * 95 / 100;
                break;
            case 5:
                // Tax is 5% of calcRevenue; both calls give the same total because nothing changes
                // between them.
                s += "\n -US$" + String.valueOf(calcRevenue() / 20);
                playerMoney[currentPlayer] -= calcRevenue() / 20;
                break;
            case 6:
                triggerCardEvent(15);
                break;
            case 7:
                triggerCardEvent(25);
                break;
            case 8:
                fire();
                break;
            case 9:
                playerMoney[currentPlayer] += 200;
                break;
        }
        
        if (i != 6 && i != 7 && i != 8) {
            midlet.rqChance(s);
        }
    }
    
    /**
     * Returns 0..bound inclusive. nextInt can be negative, so the remainder is shifted by bound +
     * 1 and reduced again: for bound 2 and nextInt −7, −7 % 3 = −1, + 3 = 2, % 3 = 2. A new Random
     * is made on every call.
     */
    private int randomInt(int bound) {
        return ((new Random()).nextInt() % (bound + 1) + (bound + 1)) % (bound + 1);
    }
    
    /**
     * Redraws until the value differs from except, so it only returns if 0..bound holds some other
     * value.
     */
    private int randomIntExcept(int bound, int except) {
        int value = randomInt(bound);
        while (value == except) {
            value = randomInt(bound);
        }
        return value;
    }
    
    /**
     * Raises each owned square in from..to by one level of its own owner digit, e.g. 20 to 30,
     * leaves 0 and the marks alone, and lets updateThisLand pull 5, 50 or 500 back to level 4.
     */
    private void blessLands(int from, int to) {
        for (int i = from; i < to + 1; i++) {
            if (landStates[i] >= 100) {
                landStates[i] += 100;
            } else if (landStates[i] >= 10) {
                landStates[i] += 10;
            } else if (landStates[i] > 0) {
                landStates[i]++;
            }
            updateThisLand(i);
        }
    }
    
    /**
     * Applies an area event to one random region: kind 11 raises owned squares a level, kind 15
     * sets every square of the region to 0 with marks included, and any other kind (5 and 25 are
     * used) cuts owned squares to level 1. It then sends the MIDlet a headline for kinds 5, 11, 15
     * and 25 with the region's land squares in affected.
     */
    private void triggerCardEvent(int kind) {
        int[] affected = null;
        
        // randomIntExcept(9, 5) picks one of cases 0..9 other than 5.
        switch (randomIntExcept(9, 5)) {
            case 0:
                if (kind == 11) {
                    blessLands(0, 2);
                } else if (kind == 15) {
                    for (int i = 0; i <= 2; i++) {
                        landStates[i] = 0;
                    }
                } else {
                    downgradeLands(0, 2, 1);
                }
                affected = new int[] {0, 1, 2};
                break;
            case 1:
                if (kind == 11) {
                    blessLands(4, 6);
                } else if (kind == 15) {
                    for (int i = 4; i <= 6; i++) {
                        landStates[i] = 0;
                    }
                } else {
                    downgradeLands(4, 6, 1);
                }
                affected = new int[] {4, 5, 6};
                break;
            case 2:
                if (kind == 11) {
                    blessLands(8, 10);
                } else if (kind == 15) {
                    for (int i = 8; i <= 10; i++) {
                        landStates[i] = 0;
                    }
                } else {
                    downgradeLands(8, 10, 1);
                }
                affected = new int[] {8, 9, 10};
                break;
            case 3:
                if (kind == 11) {
                    blessLands(13, 16);
                } else if (kind == 15) {
                    for (int i = 13; i <= 16; i++) {
                        landStates[i] = 0;
                    }
                } else {
                    downgradeLands(13, 16, 1);
                }
                affected = new int[] {13, 14, 15, 16};
                break;
            case 4:
                if (kind == 11) {
                    blessLands(18, 20);
                } else if (kind == 15) {
                    for (int i = 18; i <= 20; i++) {
                        landStates[i] = 0;
                    }
                } else {
                    downgradeLands(18, 20, 1);
                }
                affected = new int[] {18, 19, 20};
                break;
            case 5:
                if (kind == 11) {
                    blessLands(23, 27);
                } else if (kind == 15) {
                    for (int i = 23; i <= 27; i++) {
                        landStates[i] = 0;
                    }
                } else {
                    downgradeLands(23, 27, 1);
                }
                affected = new int[] {23, 24, 25, 26, 27};
                break;
            case 6:
                if (kind == 11) {
                    blessLands(29, 34);
                } else if (kind == 15) {
                    for (int i = 29; i <= 34; i++) {
                        landStates[i] = 0;
                    }
                } else {
                    downgradeLands(29, 34, 1);
                }
                affected = new int[] {29, 30, 31, 32, 33, 34};
                break;
            case 7:
                if (kind == 11) {
                    blessLands(36, 37);
                } else if (kind == 15) {
                    for (int i = 36; i <= 37; i++) {
                        landStates[i] = 0;
                    }
                } else {
                    downgradeLands(36, 37, 1);
                }
                affected = new int[] {36, 37};
                break;
            case 8:
                if (kind == 11) {
                    blessLands(38, 39);
                } else if (kind == 15) {
                    for (int i = 38; i <= 39; i++) {
                        landStates[i] = 0;
                    }
                } else {
                    downgradeLands(38, 39, 1);
                }
                affected = new int[] {38, 39};
                break;
            case 9:
                if (kind == 11) {
                    // This region spans 42..53, but affected lists only its land squares.
                    blessLands(42, 53);
                } else if (kind == 15) {
                    for (int i = 42; i <= 53; i++) {
                        landStates[i] = 0;
                    }
                } else {
                    downgradeLands(42, 53, 1);
                }
                affected = new int[] {42, 43, 46, 47, 50, 51, 53};
        }
        
        if (kind == 11) {
            midlet.rqNews("These areas were blessed by angel:", affected, currentPlayer, 0);
        } else if (kind == 5) {
            midlet.rqNews("These areas were attacked by monster:", affected, currentPlayer, 0);
        } else if (kind == 15) {
            midlet.rqNews("These areas were destroyed by earthquake:", affected, currentPlayer, 2);
        } else if (kind == 25) {
            midlet.rqNews("These areas were damaged by tornado:", affected, currentPlayer, 3);
        }
        
        repaint();
        serviceRepaints();
    }
    
    /**
     * Sets every owned state in from..to inclusive to level 1 of the same owner digit, e.g. 300
     * becomes 100; unowned and marked squares stay. The third argument is not read.
     */
    private void downgradeLands(int from, int to, int unused) {
        for (int i = from; i < to + 1; i++) {
            if (landStates[i] > 0) {
                landStates[i] = landStates[i] < 10 ? 1 : 
                               (landStates[i] < 100 ? 10 : 100);
            }
        }
    }
    
    /**
     * Only shows the airport notice; the move itself happens in Flight.
     */
    private void proceedAirport() {
        midlet.rqNews("Proceed to the next airport.", null, 1, 1);
    }
    
    /**
     * After a one-second pause that blocks the calling thread, swaps the piece between the
     * airports 7 and 41, then ends the turn through the timer.
     */
    public void Flight() {
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
        
        switch (playerPositions[currentPlayer]) {
            case 7:
                playerPositions[currentPlayer] = 41;
                break;
            case 41:
                playerPositions[currentPlayer] = 7;
            default:
                break;
        }
        
        delayChangePlay(1000, 0);
    }
    
    /**
     * Adds three jail turns; changePlay spends them one per turn, or all at once when the player
     * holds card 4.
     */
    private void goToJail() {
        jailTurns[currentPlayer] += 3;
        midlet.rqJail();
    }
    
    /**
     * Picks two different land squares in the same regionIndex group and cuts owned squares among
     * each one and the square after it to level 1. Every group holds at least two land squares, so
     * the redraw loop can finish.
     */
    private void fire() {
        int first = randomLand();
        int second = randomLand();
        
        while (regionIndex(first) != regionIndex(second) || second == first) {
            second = randomLand();
        }
        
        downgradeLands(first, first + 1, 1);
        downgradeLands(second, second + 1, 1);
        repaint();
        serviceRepaints();
        
        int[] burned = {first, second};
        midlet.rqNews("These areas were ravaged by fire:", burned, currentPlayer, 4);
    }
    
    /**
     * Redraws 0..55 until it hits a land square; the list holds the 18 non-land squares, so the
     * result is one of the 38 buyable ones.
     */
    private int randomLand() {
        int land = randomInt(55);
        
        if (land == 3 || land == 7 || land == 11 || land == 12 || 
            land == 17 || land == 21 || land == 22 || land == 28 || 
            land == 35 || land == 40 || land == 41 || land == 44 || 
            land == 45 || land == 48 || land == 49 || land == 52 || 
            land == 54 || land == 55) {
            land = randomLand();
        }
        return land;
    }
    
    /**
     * Groups squares into ten regions for fire: 0–2, 3–6, 7–10, 11–16, 17–20, 21–27, 28–34, 35–37,
     * 38–39 and 40 up. These bounds are not the ranges that triggerCardEvent uses.
     */
    private int regionIndex(int position) {
        return 
            position < 3 ? 0 : 
            (position < 7 ? 1 : 
            (position < 11 ? 2 : 
            (position < 17 ? 3 : 
            (position < 21 ? 4 : 
            (position < 28 ? 5 : 
            (position < 35 ? 6 : 
            (position < 38 ? 7 : 
            (position < 40 ? 8 : 9))))))));
    }
    
    /**
     * Sums a weighted landValue over the current player's squares: level 1 counts in full, level 2
     * at 40% and level 3 at 120%. Example: base 100 at level 2 has landValue 560 and adds 560 × 8
     * × 5 / 100 = 224.
     */
    private int calcRevenue() {
        int total = 0;
        int multiplier = 1;
        
        for (int i = 0; i < currentPlayer; i++) {
            multiplier *= 10;
        }
        
        for (int i = 0; i < landStates.length; i++) {
            if (landStates[i] == 1 * multiplier) {
                total += landValue(i);
            } else if (landStates[i] == 2 * multiplier) {
                total += landValue(i) * 8 * 5 / 100;
            } else if (landStates[i] == 3 * multiplier) {
                total += landValue(i) * 8 * 15 / 100;
            } else if (landStates[i] == 4 * multiplier) {
                total += landValue(i) * 8 * 125 / 100;
            }
        }
        return total;
    }
    
    /**
     * Runs a side-panel item for the current player; turnPC calls it with 0 to roll for a computer
     * player.
     */
    private void handleMenuAction(int action) {
        menuIndex = 0;
        
        switch (action) {
            case 0:
                midlet.rqDice(0, currentPlayer);
                waitingForDice = true;
                break;
            case 1:
                if (playerCards[currentPlayer][0] == 16) {
                    midlet.rqNoCard();
                } else {
                    midlet.rqUseCard(playerCards[currentPlayer]);
                }
                break;
            case 2:
                // Levels 2 and 3 are counted together, so the MIDlet gets the three balances, then
                // the level-1, level-2-or-3 and level-4 counts, each in player order.
                midlet.rqGameStatus(
                    playerMoney[0], playerMoney[1], playerMoney[2],
                    countLands(1), countLands(10), countLands(100),
                    countLands(2) + countLands(3), countLands(20) + countLands(30),
                    countLands(200) + countLands(300),
                    countLands(4), countLands(40), countLands(400)
                );
                break;
            case 3:
                MIDlet1.quitApp();
                break;
            case 4:
                if (NokiaUIEffects.soundOn) {
                    NokiaUIEffects.soundOn = false;
                } else {
                    NokiaUIEffects.soundOn = true;
                }
                repaint();
        }
    }
    
    private int countLands(int state) {
        int count = 0;
        for (int i = 0; i < landStates.length; i++) {
            if (landStates[i] == state) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Gives the current player a card, where 10 stands for a random card 0..9. It fills the first
     * empty slot; with a full hand, addCard drops slot 0 and appends the new card.
     */
    private void getCard(int card) {
        if (card == 10) {
            card = randomInt(9);
        }
        
        for (int i = 0; i < 5; i++) {
            if (playerCards[currentPlayer][i] == 16) {
                playerCards[currentPlayer][i] = card;
                midlet.rqGetCard(card, currentPlayer);
                return;
            }
        }
        addCard(card);
    }
    
    /**
     * Shifts slots 1..4 down, which discards the card in slot 0, and puts the new card last.
     */
    private void addCard(int card) {
        for (int i = 0; i < 4; i++) {
            playerCards[currentPlayer][i] = playerCards[currentPlayer][i + 1];
        }
        playerCards[currentPlayer][4] = card;
        midlet.rqGetCard(card, currentPlayer);
    }
    
    /**
     * Applies a purchase on the current square. Free land and a -2 mark cost the base price, a -1
     * mark is free, and levels 1, 2 and 3 cost 2/5, 14/25 and 4/5 of landValue, e.g. base 100 at
     * level 1 costs 400 × 2 / 5 = 160. The buyer's unit is then added, raising the level, except
     * that a -2 square only goes back to 0.
     */
    public void buyLand() {
        switch (landStates[playerPositions[currentPlayer]]) {
            case -2:
                playerMoney[currentPlayer] -= landValue(playerPositions[currentPlayer]);
                break;
            case -1:
                // The Mammon mark is free and is cleared, so the buyer's digit below gives level 1.
                landStates[playerPositions[currentPlayer]] = 0;
                break;
            case 0:
                playerMoney[currentPlayer] -= landValue(playerPositions[currentPlayer]);
                break;
            case 1:
            case 10:
            case 100:
                playerMoney[currentPlayer] -= landValue(playerPositions[currentPlayer]) * 2 / 5;
                break;
            case 2:
            case 20:
            case 200:
                playerMoney[currentPlayer] -= landValue(playerPositions[currentPlayer]) * 14 / 25;
                break;
            case 3:
            case 30:
            case 300:
                playerMoney[currentPlayer] -= landValue(playerPositions[currentPlayer]) * 4 / 5;
        }
        
        if (landStates[playerPositions[currentPlayer]] == -2) {
            landStates[playerPositions[currentPlayer]] = 0;
        } else {
            landStates[playerPositions[currentPlayer]] += 
                currentPlayer == 0 ? 1 : (currentPlayer == 1 ? 10 : 100);
        }
        
        // Keeps the level at 4 or below.
        updateThisLand(playerPositions[currentPlayer]);
    }
    
    /**
     * Pulls level 5 of any owner (5, 50, 500) back to 4; every other state passes through
     * unchanged.
     */
    void updateThisLand(int position) {
        landStates[position] = 
            landStates[position] == 5 ? 4 : 
            (landStates[position] == 50 ? 40 : 
            (landStates[position] == 500 ? 400 : landStates[position]));
    }
    
    /**
     * Takes the card from the current player's hand, then applies it: 0 steals, 1 halves both
     * opponents and collects the halves, 2 takes an opponent's square, 3 puts a random opponent to
     * sleep, 5 and 6 start area events, 7 goes to the MIDlet with every balance, and 8 and 9 mark
     * a free land square -1 or -2. Card 4 has no branch here; changePlay spends it on release from
     * jail.
     */
    public void useCard(int card) {
        removeCard(currentPlayer, card);
        switch (card) {
            case 0:
                int stolen = stealCard();
                if (stolen == -1) {
                    midlet.rqCardInfo("There are no cards to steal.", currentPlayer);
                } else {
                    getCard(stolen);
                }
                break;
            case 1:
            {
                int total = 0;
                
                for (int i = 0; i < 3; i++) {
                    if (i != currentPlayer) {
                        // Integer halving: balances 1000 and 601 become 500 and 300, and the user
                        // gains 800.
                        playerMoney[i] /= 2;
                        total += playerMoney[i];
                    }
                }
                playerMoney[currentPlayer] += total;
                midlet.rqCardInfo("Get +US$" + String.valueOf(total), currentPlayer);
                break;
            }
            case 2:
                if (!canBuyHere()) {
                    takeOverLand();
                } else {
                    midlet.rqCardInfo("You cannot use the card in here.", currentPlayer);
                }
                break;
            case 3:
            {
                int target = randomInt(2);
                while (target == currentPlayer) {
                    target = randomInt(2);
                }
                // Three sleep turns are added and any jail turns are cleared.
                sleepTurns[target] += 3;
                jailTurns[target] = 0;
                midlet.rqCardInfo("Player cannot move for three turns.", currentPlayer);
                break;
            }
            case 5:
                triggerCardEvent(5);
                break;
            case 6:
                triggerCardEvent(11);
                break;
            case 7:
                midlet.rqDiceMoney(playerMoney, currentPlayer);
                break;
            case 8:
                if (canUseLandCard(playerPositions[currentPlayer])) {
                    landStates[playerPositions[currentPlayer]] = -1;
                    delayChangePlay(1000, 0);
                } else {
                    midlet.rqCardInfo("You cannot use it here.", currentPlayer);
                }
                break;
            case 9:
                if (canUseLandCard(playerPositions[currentPlayer])) {
                    landStates[playerPositions[currentPlayer]] = -2;
                    delayChangePlay(1000, 0);
                } else {
                    midlet.rqCardInfo("You cannot use it here.", currentPlayer);
                }
                break;
        }
    }
    
    /**
     * True only for a free square (state 0) outside the twelve non-land squares where a turn can
     * end; checkStepEvents keeps moves from ending on the other six.
     */
    private boolean canUseLandCard(int position) {
        return position != 3 && position != 7 && position != 12 && 
               position != 17 && position != 22 && position != 28 && 
               position != 35 && position != 41 && position != 45 && 
               position != 49 && position != 52 && position != 55 && 
               landStates[position] == 0;
    }
    
    /**
     * Keeps the square's level and moves it to the current player's digit. Example: player 2 on
     * state 30 divides down to 3, case 2 multiplies by 10 and falls into case 1 for another 10,
     * giving 300; player 0 keeps the bare digit.
     */
    private void takeOverLand() {
        while (landStates[playerPositions[currentPlayer]] > 9) {
            landStates[playerPositions[currentPlayer]] /= 10;
        }
        
        switch (currentPlayer) {
            case 2:
                landStates[playerPositions[currentPlayer]] *= 10;
            case 1:
                landStates[playerPositions[currentPlayer]] *= 10;
                break;
        }
        midlet.rqCardInfo("This area is yours now.", currentPlayer);
    }
    
    /**
     * Takes one copy of card out of player's hand and reports whether it was there. The single
     * pass after clearing moves the gap to the end, e.g. [a, X, b, c, 16] becomes [a, b, c, 16,
     * 16], which keeps filled slots first.
     */
    private boolean removeCard(int player, int card) {
        boolean found = false;
        
        for (int i = 0; i < playerCards[0].length; i++) {
            if (playerCards[player][i] == card) {
                found = true;
            }
        }
        
        if (!found) {
            return false;
        }
        
        for (int i = 0; i < 5; i++) {
            if (playerCards[player][i] == card) {
                playerCards[player][i] = 16;
                // Setting i to 5 ends the loop so only the first copy is cleared.
                i = 5;
            }
        }
        
        for (int i = 0; i < 4; i++) {
            if (playerCards[player][i] == 16) {
                playerCards[player][i] = playerCards[player][i + 1];
                playerCards[player][i + 1] = 16;
            }
        }
        return true;
    }
    
    /**
     * Returns −1 when neither opponent holds a card; otherwise draws a random opponent and slot
     * until it finds a card, removes it from that hand and returns it. At least one card exists by
     * then, so the loop can end.
     */
    private int stealCard() {
        if ((currentPlayer == 0 && playerCards[1][0] == 16 && playerCards[2][0] == 16) || 
            (currentPlayer == 1 && playerCards[0][0] == 16 && playerCards[2][0] == 16) || 
            (currentPlayer == 2 && playerCards[0][0] == 16 && playerCards[1][0] == 16)) {
            return -1;
        }
        
        int card = 16;
        int player = 0;
        
        while (card == 16) {
            player = randomIntExcept(2, currentPlayer);
            card = playerCards[player][randomInt(4)];
        }
        
        removeCard(player, card);
        return card;
    }
    
    /**
     * Plays a computer player's turn: it rolls when the hand is empty or no card suits the current
     * square, otherwise it moves the highlight to the cards item, waits a second and asks the
     * MIDlet to use the chosen slot.
     */
    void turnPC() {
        int index = pickCardForPC();
        if (playerCards[currentPlayer][0] == 16 || index == -1) {
            handleMenuAction(0);
        } else {
            moveMenu(1);
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
            midlet.rqUseCard(playerCards[currentPlayer], index);
        }
    }
    
    /**
     * Returns the first slot whose card can be used now, or −1. Cards 0, 1, 3, 5, 6 and 7 always
     * qualify, 2 only on an opponent's square, 8 and 9 under the same test as canUseLandCard; card
     * 4 is never chosen.
     */
    private int pickCardForPC() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (playerCards[currentPlayer][i] != 16) {
                count++;
            }
        }
        
        for (int i = 0; i < count; i++) {
            switch (playerCards[currentPlayer][i]) {
                case 0:
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                    return i;
                case 2:
                    if (!canBuyHere()) {
                        return i;
                    }
                    break;
                case 8:
                case 9:
                    if (landStates[playerPositions[currentPlayer]] == 0 && 
                        playerPositions[currentPlayer] != 3 && 
                        playerPositions[currentPlayer] != 7 && 
                        playerPositions[currentPlayer] != 12 && 
                        playerPositions[currentPlayer] != 17 && 
                        playerPositions[currentPlayer] != 22 && 
                        playerPositions[currentPlayer] != 28 && 
                        playerPositions[currentPlayer] != 35 && 
                        playerPositions[currentPlayer] != 41 && 
                        playerPositions[currentPlayer] != 45 && 
                        playerPositions[currentPlayer] != 49 && 
                        playerPositions[currentPlayer] != 52 && 
                        playerPositions[currentPlayer] != 55) {
                        return i;
                    }
            }
        }
        return -1;
    }
    
    /**
     * Any key quits once the game is over. Otherwise keys act only on player 0's turn with no dice
     * request open: up and down move the highlight, and fire runs the item.
     */
    public void keyPressed(int keyCode) {
        if (gameState > 1) {
            MIDlet1.quitApp();
            return;
        } else if (currentPlayer != 0 || waitingForDice) {
            return;
        }
        
        switch (getGameAction(keyCode)) {
            case UP:
                moveMenu(-1);
                break;
            case DOWN:
                moveMenu(1);
                break;
            case FIRE:
                handleMenuAction(menuIndex);
        }
    }
    
    /**
     * Moves the highlight over the five items with wrap-around, e.g. up from 0 goes to 4.
     */
    private void moveMenu(int delta) {
        menuIndex += delta;
        if (menuIndex < 0) {
            menuIndex = 4;
        } else if (menuIndex > 4) {
            menuIndex = 0;
        }
        repaint();
        serviceRepaints();
    }
    
    /**
     * Rebuilds boardBuffer: the map, then each non-zero square's mark or house, then the piece of
     * every solvent player except skip, whose piece paint draws at a fixed screen spot.
     */
    private void drawBoard(int skip) {
        Graphics graphics = boardBuffer.getGraphics();
        
        graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        for (int i = 0; i < 56; i++) {
            if (landStates[i] != 0) {
                if (landStates[i] == -1) {
                    graphics.drawImage((Image) playerHeads.elementAt(3), 
                        tileX(i), tileY(i), Graphics.TOP | Graphics.LEFT);
                } else if (landStates[i] == -2) {
                    graphics.drawImage((Image) playerHeads.elementAt(4), 
                        tileX(i), tileY(i), Graphics.TOP | Graphics.LEFT);
                } else if (landStates[i] < 10) {
                    // The house sprite is row character, column level − 1: a player-1 square at 30
                    // with character 2 uses 2 × 4 + 3 − 1 = 10.
                    graphics.drawImage(
                        (Image) houseImages.elementAt(
                            GV_charIndex[0] * 4 + landStates[i] - 1), 
                        tileX(i), tileY(i), Graphics.TOP | Graphics.LEFT);
                } else if (landStates[i] < 100) {
                    graphics.drawImage(
                        (Image) houseImages.elementAt(
                            GV_charIndex[1] * 4 + landStates[i] / 10 - 1), 
                        tileX(i), tileY(i), Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(
                        (Image) houseImages.elementAt(
                            GV_charIndex[2] * 4 + landStates[i] / 100 - 1), 
                        tileX(i), tileY(i), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        for (int i = 0; i < 3; i++) {
            if (i != skip && playerMoney[i] >= 0) {
                graphics.drawImage((Image) playerHeads.elementAt(GV_charIndex[i]), 
                    pieceX(playerPositions[i]), pieceY(playerPositions[i]), Graphics.TOP | Graphics.LEFT);
            }
        }
        
        graphics = null;
    }
    
    /**
     * Draws the playing view while gameState is below 2, otherwise the win or lose screen, then
     * any popup on top.
     */
    protected void paint(Graphics graphics) {
        // The 11×13 grid of 16 px tiles covers 176×208 behind the board.
        if (gameState < 2) {
            for (int i = 0; i < 11; i++) {
                for (int j = 0; j < 13; j++) {
                    graphics.drawImage(tileImage, i * 16, j * 16, Graphics.TOP | Graphics.LEFT);
                }
            }
            
            // Offsets the buffer so that the current piece lands at screen (64, 96), which moves
            // the map with the player: a piece at (176, 80) draws the buffer at (−112, 16).
            graphics.drawImage(boardBuffer, 
                64 - pieceX(playerPositions[currentPlayer]), 
                96 - pieceY(playerPositions[currentPlayer]), Graphics.TOP | Graphics.LEFT);
            
            // The current player's head is drawn here because drawBoard left it out.
            if (playerMoney[currentPlayer] >= 0) {
                graphics.drawImage(
                    (Image) playerHeads.elementAt(GV_charIndex[currentPlayer]), 
                    64, 96, Graphics.TOP | Graphics.LEFT);
            }
            
            drawSidePanel(graphics);
            
            graphics.setColor(0, 0, 0);
            graphics.fillRect(143, 0, 1, 208);
        } else if (gameState == 2) {
            graphics.drawImage(backgroundImage, 0, -32, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frame1Image, 18, 29, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frame2Image, 111, 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frame3Image, 0, 113, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frame4Image, 146, 118, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(winImage, 27, 63, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(backgroundImage, 0, -32, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(backgroundImage, 0, 143, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 175, getWidth(), getHeight() - 176);
            graphics.drawImage(loseImage, 16, 63, Graphics.TOP | Graphics.LEFT);
        }
        
        if (popupType == 30) {
            drawPopup(graphics, "Sleep");
        } else if (popupType == 20) {
            drawPopup(graphics, "Jail");
        } else if (popupType == 10) {
            drawPopup(graphics, "Park");
        } else if (popupType > 0) {
            drawPopup(graphics, "+US$200");
            // The +US$200 popup counts 1..4 over four paints and then clears itself; the other
            // popups stay until changePlay resets popupType.
            popupType = popupType == 4 ? 0 : ++popupType;
        }
    }
    
    /**
     * Draws an 80×30 white box with a 2 px black edge around the text, its left edge 40 px left of
     * the text's centre.
     */
    private void drawPopup(Graphics graphics, String text) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect((getWidth() - 32) / 2 - 40, 
                         getHeight() / 2 - 15 - 20, 80, 30);
        graphics.setColor(255, 255, 255);
        graphics.fillRect((getWidth() - 32) / 2 - 40 + 2, 
                         getHeight() / 2 - 15 - 20 + 2, 76, 26);
        graphics.setColor(255, 0, 0);
        // Centred over the area left of the 32 px strip on the right.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.drawString(text, (getWidth() - 32) / 2, getHeight() / 2 - 15, Graphics.BASELINE | Graphics.HCENTER);
        
    }
    
    /**
     * Draws the panel at x 144 with the current player's character overlay (none for character 0),
     * head and sound-off icon, then the highlight box, which moves 22 px per item: menuIndex 2
     * puts it at y 137.
     */
    private void drawSidePanel(Graphics graphics) {
        graphics.drawImage(gamePanel, 144, 0, Graphics.TOP | Graphics.LEFT);
        if (GV_charIndex[currentPlayer] != 0) {
            graphics.drawImage(
                (Image) panelPieces.elementAt(GV_charIndex[currentPlayer] - 1), 
                144, 33, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(
            (Image) playerHeads.elementAt(GV_charIndex[currentPlayer]), 
            152, 57, Graphics.TOP | Graphics.LEFT);
        
        if (!NokiaUIEffects.soundOn) {
            graphics.drawImage(soundOffIcon, 152, 183, Graphics.TOP | Graphics.LEFT);
        }
        
        graphics.setColor(255, 42, 0);
        graphics.drawRect(151, 93 + menuIndex * 22, 18, 16);
    }
    
    /**
     * Board-buffer x of a piece on a square, following the board's sides at 16 px per square;
     * squares 0..3 and 52..55 share x 16. Example: square 13 gives 96 + 16 = 112.
     */
    private int pieceX(int position) {
        return position <= 51 && position >= 4 ? 
            (position < 8 ? 32 + 16 * (position - 4) : 
            (position < 12 ? 80 : 
            (position < 18 ? 96 + 16 * (position - 12) : 
            (position < 22 ? 176 : 
            (position < 29 ? 192 + 16 * (position - 22) : 
            (position < 36 ? 288 : 
            (position < 52 ? 272 - 16 * (position - 36) : 0))))))) : 16;
    }
    
    /**
     * Matching y; e.g. square 13 gives 64 and square 54 gives 32 + 16 = 48.
     */
    private int pieceY(int position) {
        return position < 3 ? 80 + 16 * position : 
            (position < 8 ? 128 : 
            (position < 12 ? 112 - 16 * (position - 8) : 
            (position < 18 ? 64 : 
            (position < 22 ? 80 + 16 * (position - 18) : 
            (position < 29 ? 128 : 
            (position < 36 ? 112 - 16 * (position - 29) : 
            (position < 53 ? 16 : (position < 56 ? 32 + 16 * (position - 53) : 0))))))));
    }
    
    /**
     * Board-buffer x for a square's house or mark, beside the piece track: square 13 gets (112,
     * 48), 16 px above its piece at (112, 64).
     */
    private int tileX(int index) {
        return index < 3 ? 0 : 
            (index < 7 ? 32 + 16 * (index - 4) : 
            (index < 11 ? 96 : 
            (index < 17 ? 96 + 16 * (index - 12) : 
            (index < 21 ? 192 : 
            (index < 28 ? 192 + 16 * (index - 22) : 
            (index < 35 ? 304 : 
            (index < 52 ? 272 - 16 * (index - 36) : 
            0)))))));
    }
    
    private int tileY(int index) {
        return index < 3 ? 80 + 16 * index : 
            (index < 7 ? 144 : 
            (index < 11 ? 112 - 16 * (index - 8) : 
            (index < 17 ? 48 : 
            (index < 21 ? 80 + 16 * (index - 18) : 
            (index < 28 ? 144 : 
            (index < 35 ? 112 - 16 * (index - 29) : 
            (index < 52 ? 0 : (index == 53 ? 32 : 0))))))));
    }
    
    /**
     * Loads the sheets and cuts sprites by drawing them at negative offsets into small mutable
     * images: two 32×14 overlays from rows 208 and 222 of the panel, a 15×14 sound-off icon, five
     * heads stacked in one column and twelve houses as three rows of four. A failure prints its
     * trace and leaves the images after it null.
     */
    private void loadImages() {
        try {
            gamePanel = Image.createImage("/res/image/gamepanel.png");
            Image heads = Image.createImage("/res/image/heads.png");
            Image house = Image.createImage("/res/image/house.png");
            
            for (int i = 0; i < 2; i++) {
                Image piece = Image.createImage(32, 14);
                piece.getGraphics().drawImage(gamePanel, 0, -208 - 14 * i, Graphics.TOP | Graphics.LEFT);
                panelPieces.addElement(piece);
            }
            
            soundOffIcon = Image.createImage(15, 14);
            soundOffIcon.getGraphics().drawImage(gamePanel, -9, -236, Graphics.TOP | Graphics.LEFT);
            
            for (int i = 0; i < 5; i++) {
                Image head = Image.createImage(16, 16);
                head.getGraphics().drawImage(heads, 0, -16 * i, Graphics.TOP | Graphics.LEFT);
                playerHeads.addElement(head);
            }
            
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 4; j++) {
                    Image houseImage = Image.createImage(16, 16);
                    houseImage.getGraphics().drawImage(house, -16 * j, -16 * i, Graphics.TOP | Graphics.LEFT);
                    houseImages.addElement(houseImage);
                }
            }
            
            mapImage = Image.createImage("/res/image/map.png");
            // The buffer holds the whole map, larger than the screen, and paint shifts it into
            // view.
            boardBuffer = Image.createImage(320, 160);
            boardBuffer.getGraphics().drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            
            tileImage = Image.createImage(16, 16);
            tileImage.getGraphics().drawImage(mapImage, -129, -32, Graphics.TOP | Graphics.LEFT);
            heads = null;
            
            frame1Image = Image.createImage("/res/image/ff01.png");
            frame2Image = Image.createImage("/res/image/ff02.png");
            frame3Image = Image.createImage("/res/image/ff03.png");
            frame4Image = Image.createImage("/res/image/ff04.png");
            winImage = Image.createImage("/res/image/win.png");
            loseImage = Image.createImage("/res/image/lost.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Writes the putInData snapshot to the RichMan store: it overwrites record 1 when the store
     * holds exactly one record and adds a record otherwise. Errors are dropped without notice.
     */
    public void saveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("RichMan", true);
            byte[] data = putInData();
            
            if (store.getNumRecords() != 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    /**
     * Restores the saved record and starts play at player 0 through changePlay(true); it returns
     * false when opening or reading fails. openRecordStore with false throws when the store does
     * not exist, which ends in the catch.
     */
    public boolean loadData() {
        try {
            RecordStore store = RecordStore.openRecordStore("RichMan", false);
            
            if (store == null) {
                return false;
            }
            readInData(store.getRecord(1));
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        changePlay(true);
        return true;
    }
    
    /**
     * Serializes the game as 84 big-endian ints: position, money, character and jail turns for
     * each player, then the 15 card slots, the 56 square states and roundCount. readInData must
     * read them in exactly this order.
     */
    public byte[] putInData() {
        byte[] data = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            
            for (int i = 0; i < 3; i++) {
                output.writeInt(playerPositions[i]);
                output.writeInt(playerMoney[i]);
                output.writeInt(GV_charIndex[i]);
                output.writeInt(jailTurns[i]);
            }
            
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    output.writeInt(playerCards[i][j]);
                }
            }
            
            for (int i = 0; i < landStates.length; i++) {
                output.writeInt(landStates[i]);
            }
            output.writeInt(roundCount);
            data = stream.toByteArray();
            stream.close();
            output.close();
        } catch (Exception e) {
        }
        return data;
    }
    
    /**
     * Reads the putInData layout back into the shared arrays; a short or bad record stops at the
     * failing read and keeps whatever was read before it.
     */
    public void readInData(byte[] data) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            
            for (int i = 0; i < 3; i++) {
                playerPositions[i] = input.readInt();
                playerMoney[i] = input.readInt();
                GV_charIndex[i] = input.readInt();
                jailTurns[i] = input.readInt();
            }
            
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    playerCards[i][j] = input.readInt();
                }
            }
            
            for (int i = 0; i < landStates.length; i++) {
                landStates[i] = input.readInt();
            }
            roundCount = input.readInt();
            stream.close();
            input.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * Result 1 shows the win screen and reports player 0's character and roundCount as a high
     * score; any other result shows the lose screen. Either way, a gameState above 1 makes the
     * next key quit.
     */
    private void endGame(int result) {
        if (result == 1) {
            gameState = 2;
            repaint();
            serviceRepaints();
            midlet.updateHighScore(GV_charIndex[0], roundCount);
        } else {
            gameState = 3;
            repaint();
            serviceRepaints();
        }
    }
}
