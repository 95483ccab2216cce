/*
 * Plays each job of the game end to end through a headless MicroEmulator run of MIDlet1, one test
 * a job. Each test gets a fresh Phone, whose constructor starts the MIDlet, and quit() after it
 * stops the game timer and waits, so the next test starts clean. Most tests write a hand-built
 * save record with Phone.resume, which picks Resume on the menu. They then drive keys, commands or
 * the MIDlet's own methods, and read the game back as ints by re-encoding it through putInData
 * into the record's layout. Tests needing two setups call phone.restart between them.
 */
package norrevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** One test a job of the game (../shared/JOBS.md), played through the running MIDlet. */
public class JobsTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own MIDlet here.
     */
    Phone phone = new Phone();

    /**
     * Runs after every test, passing or failing; Phone.quit cancels the game timer if a game
     * screen exists, quits the MIDlet and sleeps 2.5 s.
     */
    @After
    public void quit() throws Exception {
        phone.quit();
    }

    @Test
    public void launchShowsTheSplashImagesThenTheMenuOnAKey() throws Exception {
        phone.await(SplashScreen.class);
        // Gives the splash screen time to run through its images before FIRE is expected to bring
        // up the menu.
        Thread.sleep(6500);
        phone.key(Canvas.FIRE);
        List menu = phone.await(List.class);
        // The other tests pick 0 for New game, 1 for Resume and 2 for the high score table.
        assertEquals(4, menu.size());
        assertEquals("New game", menu.getString(0));
    }

    @Test
    public void newGameGivesTheOtherCharactersToTheComputer() throws Exception {
        phone.midlet.rqMenuList();
        phone.select(0);
        List characters = phone.await(List.class);
        assertEquals("Select Character", characters.getTitle());
        assertEquals("Uncle Ben", characters.getString(1));
        assertNotNull(characters.getImage(1));
        phone.select(1);
        phone.await(Displayable_GameScreen.class);
        // Slots 2, 6 and 10 hold the players' characters. The other two players must get 0 and 2
        // in either order: {0,2} sums to 2 and differs, while {1,1} also sums to 2 but fails the
        // last check.
        int[] s = Phone.state();
        assertEquals(1, s[2]);
        assertEquals(2, s[6] + s[10]);
        assertNotEquals(s[6], s[10]);
    }

    @Test
    public void rollMovesTheDiceSumPaysStartAndSkipsTheCorners() throws Exception {
        int[] r = Phone.record();
        r[0] = 53;
        phone.resume(r);
        phone.key(Canvas.FIRE);
        phone.await(DP_Canvas.class);
        // Lets the dice spin before Ok stops them; die1 and die2 are then read as static fields of
        // DP_Canvas.
        Thread.sleep(1600);
        phone.command("Ok");
        int sum = (Integer) Phone.field(DP_Canvas.class, "die1") + (Integer) Phone.field(DP_Canvas.class, "die2");
        phone.await(DP_Form.class);
        Thread.sleep(1000);
        // 54 does not count, 55 pays 100, passing start 200; a Chance on square 3 may send to jail.
        int[] s = Phone.state();
        // A sum of 5 reaches square 3, where a Chance may move the player to 17, the jail square.
        // Any other sum lands on sum−2, e.g. 7 lands on 5, with 4500+100+200=4800.
        assertEquals(sum == 5 && s[0] == 17 ? 17 : sum - 2, s[0]);
        if (sum != 5) assertEquals(4800, s[1]);
    }

    @Test
    public void unownedLandIsBoughtWithYes() throws Exception {
        int[] r = Phone.record();
        // One step from 0 reaches square 1, Anchorage, for US$80: 4500−80=4420, and square 1's
        // land slot becomes 1.
        r[0] = 0;
        DP_Form offer = phone.land(r, 1);
        assertEquals("Land: Do you want to buy Anchorage ?\nUS$80", Phone.text(offer));
        phone.command("Yes");
        int[] s = Phone.state();
        assertEquals(4420, s[1]);
        assertEquals(1, s[Phone.LANDS + 1]);
    }

    @Test
    public void opponentsLandChargesTheToll() throws Exception {
        int[] r = Phone.record();
        r[0] = 0;
        // With slot value 10 on square 1, the toll goes to player 1: 4500−64=4436 for player 0 and
        // 4500+64=4564 for player 1.
        r[Phone.LANDS + 1] = 10;
        assertEquals("Payment: Pay toll -US$ 64", Phone.text(phone.land(r, 1)));
        int[] s = Phone.state();
        assertEquals(4436, s[1]);
        assertEquals(4564, s[5]);
    }

    @Test
    public void specialSquares() throws Exception {
        int[] r = Phone.record();
        r[0] = 6;
        // Square 7 is the airport; after the 3.5 s wait the player stands on 41.
        assertEquals("Airport: Proceed to the next airport.", Phone.text(phone.land(r, 1)));
        Thread.sleep(3500);
        assertEquals(41, Phone.state()[0]);

        phone.restart();
        r[0] = 16;
        // Square 17 is jail, and slot 3, player 0's jail days, becomes 3.
        assertEquals("Jail: You have to stay here for 3 days", Phone.text(phone.land(r, 1)));
        assertEquals(3, Phone.state()[3]);

        phone.restart();
        r[0] = 10;
        phone.resume(r);
        // From 10 the test expects square 12 and a card from 0 to 9 in the first hand slot, which
        // record() leaves at 16, no card.
        phone.midlet.gobackGameScreen(1);
        phone.await(DP_Canvas.class);
        int[] s = Phone.state();
        assertEquals(12, s[0]);
        assertTrue(s[Phone.CARDS] >= 0 && s[Phone.CARDS] <= 9);

        phone.restart();
        r[0] = 2;
        String news = Phone.text(phone.land(r, 1));
        // (?s) lets .+ match across line breaks in the news text.
        assertTrue(news, news.matches("(?s)(Chance:|Earthquake|Tornado|Fire alert): .+"));
    }

    @Test
    public void cardHandBrowsesDetailsBackAndUse() throws Exception {
        phone.resume(Phone.record());
        phone.entry(1);
        assertEquals("No Card", phone.await(Alert.class).getTitle());

        phone.restart();
        int[] r = Phone.record();
        r[Phone.CARDS] = 3;
        r[Phone.CARDS + 1] = 1;
        phone.resume(r);
        phone.entry(1);
        phone.await(DP_Canvas.class);
        // RIGHT moves to the second card, card 1; the two Backs leave the detail and then the
        // hand.
        phone.key(Canvas.RIGHT);
        phone.command("Detail");
        assertTrue(Phone.text(phone.await(DP_Form.class)).startsWith("Card information: Evenly Card:"));
        phone.command("Back");
        phone.await(DP_Canvas.class);
        phone.command("Back");
        phone.await(Displayable_GameScreen.class);
        phone.entry(1);
        phone.await(DP_Canvas.class);
        // Use plays card 3; card 1 then sits in the first slot.
        phone.command("Use");
        assertEquals("Card Effects: Player cannot move for three turns.", Phone.text(phone.await(DP_Form.class)));
        assertEquals(1, Phone.state()[Phone.CARDS]);
    }

    @Test
    public void gameStatusNamesEachPlayersHoldingsOrBankruptcy() throws Exception {
        int[] r = Phone.record();
        // Money −1 marks player 2 bankrupt; the land slots give player 0 a land, a house and a
        // hotel, and player 1 one land.
        r[9] = -1;
        r[Phone.LANDS] = 1;
        r[Phone.LANDS + 1] = 2;
        r[Phone.LANDS + 2] = 4;
        r[Phone.LANDS + 4] = 10;
        phone.resume(r);
        phone.entry(2);
        assertEquals("Game status: MayMay: 4500 US dollars, 1 land, 1 house and 1 hotel."
                + "\n\nUncle Ben: 4500 US dollars, 1 land, 0 houses and 0 hotels.\nPlayer3: bankrupted",
                Phone.text(phone.await(DP_Form.class)));
        phone.command("Back");
        phone.await(Displayable_GameScreen.class);
    }

    @Test
    public void soundEntryTogglesTheEffects() throws Exception {
        phone.resume(Phone.record());
        phone.entry(4);
        // Sound starts on, so the first press turns it off and the second turns it back on.
        assertFalse(NokiaUIEffects.soundOn);
        phone.entry(4);
        assertTrue(NokiaUIEffects.soundOn);
    }

    @Test
    public void computerPlayersPlayTheirTurnsByThemselves() throws Exception {
        int[] r = Phone.record();
        r[0] = 27;
        r[Phone.CARDS + 5] = 1;
        phone.resume(r);
        phone.midlet.gobackGameScreen(1);
        Phone.awaitRound(2);
        int[] s = Phone.state();
        assertEquals(2, s[Phone.ROUND]);
        // By round 2 the test expects player 0 at 2250, slot CARDS+5 empty (16), player 1 still on
        // 55 and player 2 moved off it.
        assertEquals(2250, s[1]);
        assertEquals(16, s[Phone.CARDS + 5]);
        assertEquals(55, s[4]);
        assertNotEquals(55, s[8]);
    }

    @Test
    public void gameIsSavedWhenPlayReturnsAndResumed() throws Exception {
        phone.midlet.rqMenuList();
        phone.select(1);
        // With no save yet, Resume shows the No data alert, which gives way to the menu after its
        // timeout.
        assertEquals("No data", phone.await(Alert.class).getTitle());
        Thread.sleep(2500);
        assertEquals(4, phone.await(List.class).size());

        int[] r = Phone.record();
        r[0] = 27;
        r[7] = 2;
        r[11] = 2;
        r[Phone.CARDS] = 6;
        r[Phone.LANDS + 5] = 3;
        phone.resume(r);
        // Resuming counts round 1; everything else must match the record exactly.
        r[Phone.ROUND] = 1;
        assertArrayEquals(r, Phone.state());
        phone.midlet.gobackGameScreen(1);
        Phone.awaitRound(2);
        // After one round player 0 stands on 28 and both jail counts drop from 2 to 1; the saved
        // record must equal this.
        r[0] = 28;
        r[7] = 1;
        r[11] = 1;
        assertArrayEquals(r, Phone.stored("RichMan"));

        // Play also comes back to the player past a bankrupt player 2.
        phone.restart();
        r[0] = 27;
        // Player 2 has money −1 and is skipped, so only player 1's count drops, to 0, while player
        // 2's stays at 1.
        r[9] = -1;
        phone.resume(r);
        phone.midlet.gobackGameScreen(1);
        Phone.awaitRound(3);
        r[0] = 28;
        r[7] = 0;
        r[Phone.ROUND] = 2;
        assertArrayEquals(r, Phone.stored("RichMan"));
    }

    @Test
    public void endingShowsWinOrLoseAndTheHighScore() throws Exception {
        phone.midlet.rqMenuList();
        phone.select(2);
        assertEquals("MayMay", ((String[][]) Phone.field(phone.await(DP_Canvas.class), "table"))[0][0]);
        phone.command("Back");
        phone.await(List.class);

        int[] r = Phone.record();
        // Player 0 plays Uncle Ben at round 10 with both others bankrupt; pixel (30,70) is then
        // green.
        r[2] = 1;
        r[5] = -1;
        r[9] = -1;
        r[Phone.ROUND] = 10;
        phone.resume(r);
        assertEquals(0x00a000, phone.pixel(30, 70));
        phone.midlet.rqMenuList();
        phone.select(2);
        String[][] table = (String[][]) Phone.field(phone.await(DP_Canvas.class), "table");
        assertArrayEquals(new String[] {"Uncle Ben", "11"}, table[0]);

        phone.restart();
        // Now player 0 is bankrupt and player 1 still has money, so the pixel is red.
        r[1] = -1;
        r[5] = 4500;
        phone.resume(r);
        assertEquals(0xa00000, phone.pixel(30, 70));
        Throwable[] crash = {null};
        // Catches an exception from any thread, such as the one handling the key, so the test can
        // check that FIRE quits without one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        phone.key(Canvas.FIRE);
        assertTrue(phone.quitted());
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }

    @Test
    public void quitFromTheMenuAndFromTheBoard() throws Exception {
        phone.midlet.rqMenuList();
        phone.await(List.class);
        phone.command("Exit");
        assertTrue(phone.quitted());

        phone.restart();
        phone.resume(Phone.record());
        // Entry 3 on the board ends the MIDlet, which quitted detects as the display being gone.
        phone.entry(3);
        assertTrue(phone.quitted());
    }
}
