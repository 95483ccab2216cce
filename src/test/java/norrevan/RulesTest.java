/*
 * Pins down the rules the job tests rest on: building prices, marked squares, toll chains and
 * bankruptcy, card effects, the computer's turns, hand navigation, news events and high-score
 * ranking. As in JobsTest, each test gets a fresh Phone and loads a hand-built save record through
 * resume. It then calls MIDlet methods such as gobackGameScreen, useCard or updateHighScore
 * directly, or a private method by reflection. Results are checked against putInData's re-encoded
 * state or the stored record. LAND lists the squares that are land, so loops over it can mark or
 * check every land slot.
 */
package norrevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on, and the faults once mended in them, played through the running MIDlet. */
public class RulesTest {
    /** The squares that are land, in board order. */
    static final int[] LAND = {0, 1, 2, 4, 5, 6, 8, 9, 10, 13, 14, 15, 16, 18, 19, 20, 23, 24, 25, 26, 27,
        29, 30, 31, 32, 33, 34, 36, 37, 38, 39, 42, 43, 46, 47, 50, 51, 53};

    Phone phone = new Phone();

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /**
     * The charge is a share of the offered price: 128 of 320, 250 of 448 and 512 of 640. The first
     * build leaves 4500−128=4372, and each build raises the slot by one.
     */
    @Test
    public void houseAndHotelCostAFractionOfTheOfferAndAFullLandOffersNothing() throws Exception {
        String[] offers = {"house ?\nUS$320", "house ?\nUS$448", "hotel ?\nUS$640"};
        int[] costs = {128, 250, 512};
        int[] r = Phone.record();
        r[0] = 0;
        for (int level = 1; level <= 3; level++) {
            r[Phone.LANDS + 1] = level;
            assertEquals("Land: Do you wish to build a " + offers[level - 1], Phone.text(phone.land(r, 1)));
            phone.command("Yes");
            assertEquals(4500 - costs[level - 1], Phone.state()[1]);
            assertEquals(level + 1, Phone.state()[Phone.LANDS + 1]);
            phone.restart();
        }
        // A full land, or an unowned one the player cannot pay, offers nothing: the computer plays next.
        r[Phone.LANDS + 1] = 4;
        // With US$70, one step reaches the full square 1 and two steps reach the unowned square 2;
        // neither opens a dialog, and the money stays 70.
        r[1] = 70;
        r[Phone.LANDS + 2] = 0;
        for (int steps = 1; steps <= 2; steps++) {
            phone.resume(r);
            phone.midlet.gobackGameScreen(steps);
            phone.await(DP_Canvas.class);
            assertEquals(70, Phone.state()[1]);
            // Restarts only between the two walks; @After quits after the second.
            if (steps == 1) phone.restart();
        }
    }

    @Test
    public void markedSquaresAreOfferedAsLandMammonFreeCursedAtBasePrice() throws Exception {
        int[] r = Phone.record();
        r[0] = 0;
        // Slot −1 sells Anchorage for US$0 and becomes owned (1); slot −2 charges the base 80 yet
        // leaves the slot at 0.
        r[Phone.LANDS + 1] = -1;
        assertEquals("Land: Do you want to buy Anchorage ?\nUS$0", Phone.text(phone.land(r, 1)));
        phone.command("Yes");
        assertEquals(4500, Phone.state()[1]);
        assertEquals(1, Phone.state()[Phone.LANDS + 1]);

        phone.restart();
        r[Phone.LANDS + 1] = -2;
        assertEquals("Land: Do you want to buy Anchorage ?\nUS$80", Phone.text(phone.land(r, 1)));
        phone.command("Yes");
        assertEquals(4420, Phone.state()[1]);
        assertEquals(0, Phone.state()[Phone.LANDS + 1]);
    }

    @Test
    public void tollAddsTheChainOfTheOwnersNeighboursAndBankruptcyFreesTheLands() throws Exception {
        int[] r = Phone.record();
        r[0] = 0;
        r[1] = 100;
        r[Phone.LANDS] = 20;
        r[Phone.LANDS + 1] = 10;
        r[Phone.LANDS + 2] = 10;
        r[Phone.LANDS + 4] = 1;
        r[Phone.LANDS + 5] = 4;
        // 500 for the house on 0, 78 for the land on 2, and 80 for the land stepped on.
        assertEquals("Payment: Pay toll -US$ 658", Phone.text(phone.land(r, 1)));
        int[] s = Phone.state();
        // Player 0 had 100, so 100−658=−558, and player 1 gets 4500+658=5158. Player 0's squares 4
        // and 5 return to 0, while square 2 keeps 10.
        assertEquals(-558, s[1]);
        assertEquals(5158, s[5]);
        assertEquals(0, s[Phone.LANDS + 4] + s[Phone.LANDS + 5]);
        assertEquals(10, s[Phone.LANDS + 2]);

        phone.restart();
        r[1] = 4500;
        r[Phone.LANDS + 1] = 100;
        r[11] = 2;
        // The test expects no toll in this setup: player 0 keeps 4500.
        phone.resume(r);
        phone.midlet.gobackGameScreen(1);
        phone.await(DP_Canvas.class);
        assertEquals(4500, Phone.state()[1]);
    }

    @Test
    public void cardEffects() throws Exception {
        int[] r = Phone.record();
        r[0] = 0;
        r[Phone.LANDS] = 20;
        r[Phone.CARDS + 5] = 6;
        phone.resume(r);
        // The cards are played directly in turn. State is read after useCard(8) and before its
        // dialog is awaited. The test expects player 0 at 9000, the others at 2250, card 6 now in
        // slot 0 with slot CARDS+5 at 16, and square 0's slot at 2.
        phone.midlet.useCard(1);
        assertEquals("Card Effects: Get +US$4500", Phone.text(phone.await(DP_Form.class)));
        phone.midlet.useCard(0);
        phone.await(DP_Canvas.class);
        phone.midlet.useCard(2);
        assertEquals("Card Effects: This area is yours now.", Phone.text(phone.await(DP_Form.class)));
        phone.midlet.useCard(8);
        int[] s = Phone.state();
        assertArrayEquals(new int[] {9000, 2250, 2250}, new int[] {s[1], s[5], s[9]});
        assertArrayEquals(new int[] {6, 16}, new int[] {s[Phone.CARDS], s[Phone.CARDS + 5]});
        assertEquals(2, s[Phone.LANDS]);
        assertEquals("Card Effects: You cannot use it here.", Phone.text(phone.await(DP_Form.class)));

        phone.restart();
        // On the unowned square 1, card 2 is refused, and card 9 then marks the square's slot −2.
        r[0] = 1;
        phone.resume(r);
        phone.midlet.useCard(2);
        assertEquals("Card Effects: You cannot use the card in here.", Phone.text(phone.await(DP_Form.class)));
        phone.midlet.useCard(9);
        assertEquals(-2, Phone.state()[Phone.LANDS + 1]);
    }

    @Test
    public void computerKeepsLandFreeOnAMarkedSquare() throws Exception {
        int[] r = Phone.record();
        r[0] = 27;
        r[4] = 1;
        r[Phone.LANDS + 1] = -1;
        r[Phone.CARDS + 5] = 2;
        phone.resume(r);
        phone.midlet.gobackGameScreen(1);
        Phone.awaitRound(2);
        int[] s = Phone.state();
        assertEquals(2, s[Phone.ROUND]);
        // After the computer's turns reach round 2, card 2 is still in slot CARDS+5.
        assertEquals(2, s[Phone.CARDS + 5]);
    }

    @Test
    public void okEndsTheCashRollOnce() throws Exception {
        int[] r = Phone.record();
        r[1] = 1000;
        // Card 7 starts a cash roll that Ok stops after 1.6 s. The amount comes from the dialog's
        // digits alone, e.g. a text with US$300 gives 1000+300=1300.
        r[Phone.CARDS] = 7;
        phone.resume(r);
        phone.entry(1);
        phone.await(DP_Canvas.class);
        phone.command("Use");
        Thread.sleep(1600);
        phone.command("Ok");
        String got = Phone.text(phone.await(DP_Form.class));
        int money = 1000 + Integer.parseInt(got.replaceAll("\\D", ""));
        assertEquals(money, Phone.state()[1]);
        // A further 1.2 s must not pay the roll again.
        Thread.sleep(1200);
        assertEquals(money, Phone.state()[1]);
    }

    @Test
    public void leftFromTheFirstOfFiveCardsShowsTheLast() throws Exception {
        int[] r = Phone.record();
        // Cards 0, 3, 5, 6 and 1 fill the first five hand slots. LEFT, sent straight to the hand
        // canvas, wraps to card 1, whose Use pays +US$4500.
        System.arraycopy(new int[] {0, 3, 5, 6, 1}, 0, r, Phone.CARDS, 5);
        phone.resume(r);
        phone.entry(1);
        DP_Canvas hand = phone.await(DP_Canvas.class);
        hand.keyPressed(hand.getKeyCode(Canvas.LEFT));
        phone.command("Use");
        assertEquals("Card Effects: Get +US$4500", Phone.text(phone.await(DP_Form.class)));
    }

    @Test
    public void monsterNewsForRegionEightNamesItsAreasAndKeepsTheMarks() throws Exception {
        int[] r = Phone.record();
        for (int land : LAND) r[Phone.LANDS + land] = -1;
        phone.resume(r);
        String news = "";
        // Repeats card 5, up to 300 times, until the news names Dakota or ends in a colon with no
        // area named.
        for (int i = 0; i < 300 && !news.contains("Dakota") && !news.endsWith(":"); i++) {
            phone.midlet.useCard(5);
            news = Phone.text(phone.await(DP_Form.class));
        }
        assertEquals("News Report: These areas were attacked by monster: South Dakota, Mt. Rushmore", news);
        // The −1 marks survive: only the round differs from the record.
        r[Phone.ROUND] = 1;
        assertArrayEquals(r, Phone.state());
    }

    @Test
    public void earthquakeClearsEveryAreaItNames() throws Exception {
        int[] r = Phone.record();
        for (int land : LAND) r[Phone.LANDS + land] = 30;
        phone.resume(r);
        // triggerCardEvent is private, so it is invoked through reflection with event 15.
        Method quake = Displayable_GameScreen.class.getDeclaredMethod("triggerCardEvent", int.class);
        quake.setAccessible(true);
        quake.invoke(MIDlet1.GameScreen, 15);
        // A comma is appended and each name is matched as " name,", so the last name in the list
        // also counts. Named areas must read 0, the rest keep 30, and at least one must be named.
        String news = Phone.text(phone.await(DP_Form.class)) + ",";
        int[] s = Phone.state();
        int named = 0;
        for (int land : LAND) {
            boolean hit = news.contains(" " + phone.midlet.getLandName(land) + ",");
            named += hit ? 1 : 0;
            assertEquals(news, hit ? 0 : 30, s[Phone.LANDS + land]);
        }
        assertNotEquals(0, named);
    }

    @Test
    public void getOutOfJailCardFreesTheJailedPlayer() throws Exception {
        int[] r = Phone.record();
        // Player 0 starts jailed for 2 with cards 5 and 4. Once resumed, the jail count is 0 and
        // card 4 is gone, leaving 5 and then 16.
        r[3] = 2;
        r[Phone.CARDS] = 5;
        r[Phone.CARDS + 1] = 4;
        phone.resume(r);
        int[] s = Phone.state();
        assertEquals(0, s[3]);
        assertArrayEquals(new int[] {5, 16}, new int[] {s[Phone.CARDS], s[Phone.CARDS + 1]});
    }

    @Test
    public void secondWinIsRankedAgainstTheFirst() throws Exception {
        phone.midlet.updateHighScore(1, 40);
        phone.midlet.updateHighScore(2, 50);
        // The stored table reads 1,40 then 2,50 then 0,105, so the second win lands after the
        // first, in ascending order of the second number.
        assertArrayEquals(new int[] {1, 40, 2, 50, 0, 105}, Phone.stored("RichManScore"));
    }
}
