/*
 * MIDlet entry point for a three-character board game that routes between screens. It keeps one
 * shared instance each of the splash screen, the DP_Form dialog and the DP_Canvas, and creates the
 * game screen only on the first rqGameScreen call. Most rq* methods configure the form or canvas
 * with a title, a mode number and text, then make it current on the Display. The go-back and
 * useCard methods return to the game screen and call into it. High scores persist in the
 * "RichManScore" record store as one record of three (character index, score) int pairs. Because
 * several methods use GameScreen, rqGameScreen must run before them.
 */
package norrevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MIDlet1 extends MIDlet 
{
    /**
     * Set in the constructor so that the static quitApp can reach the running MIDlet.
     */
    private static MIDlet1 instance = null;
    
    /**
     * Indexed only through getLandName, which converts a board index into a position in this
     * array.
     */
    private String[] landNames = {
        "Alaska", "Anchorage", "Fairbanks", "Florida", "Disney World", 
        "Lighter Museum", "Hawaii", "Oahu", "Haikiki Beach", "Texas", 
        "Austin", "Dallas", "San Antonio", "Nevada", "Las Vegas", 
        "Lake Tahoe", "New York", "Manhattan", "Brooklyn", "Queens", 
        "Long Island", "Washington", "Seattle", "Spokane", "Washington D.C.", 
        "White House", "Parliament House", "Illinois", "Chicago", "South Dakota",
        "Mt. Rushmore", "California", "Los Angeles", "Hollywood", 
        "Beverly Hills", "San Francisco", "Fisherman's Wharf", "Pier 39"
    };    
    /**
     * Indexed by the entries of Displayable_GameScreen.GV_charIndex when rqGameStatus builds its
     * report.
     */
    private String[] characterNames = {"MayMay", "Uncle Ben", "Duchess"};
    /**
     * Ten entries, so rqCardDetail accepts card indices 0 to 9.
     */
    private String[] cardDescriptions = {
        "Theft Card:\n\nFunction: To steal a card from an opponent.\n" +
			"\nUse on: Opponent",
        "Evenly Card:\n\nFunction: To divide cash equally from the player.\n" +
			"\nUse on: Opponent",
        "Land Free Card:\n\nFunction: You can force the opponent to give you thier " +
			"property including houses.\n" +
			"\nUse When: Whenever you step into any of the opponents property!",
        "Sleep Card:\n\nFunction: To make opponents stay in original area to sleep for next three " +
			"turns and rental rights are lost while sleeping.\n" +
			"\nUse time: Anytime",
        "Get Out Of Jail Card:\n\nFunction: When sent to jail,the player can use this card to get " +
			"out of the jail.\n" +
			"\nUse time: When sent to jail.",
        "Monster Card:\n\nFunction: Completely destroys all house and buildings on a property.\n" +
			"\nUse area: Randomly selected",
        "Angel Card:\n\nFunction: To build a building on a section of properties.\n" +
			"\nUse area: Random",
        "Cash Card:\n\nFunction: The amount of money will be the number of the dices you rolled " +
			"times ten.\n" +
			"\nUse time: Anytime",
         "Mammon Card:\n\nFunction: The player can buy the land for free.\n" +
			"\nUse time: When player is on the property.",
         "Cursed Card:\n\nFunction: The player can't buy the land.\n" +
			"\nUse time: When player is on the property."
    };
    
    /**
     * Stays null until rqGameScreen creates it; every other method that calls into it assumes it
     * already exists.
     */
    public static Displayable_GameScreen GameScreen = null;
    private static SplashScreen splashScreen = null;    
    private static DP_Form dpForm = null;
    private static DP_Canvas dpCanvas = null;
    
    private Image startImage;
    private Image barImage;
    
    public MIDlet1() 
    {
        instance = this;
        
        try
        {
            // Image load failures are swallowed here, so either image can stay null and is passed
            // on as null.
            startImage = Image.createImage("/res/image/start00.png");
            barImage = Image.createImage("/res/image/bar.png");
        }
        catch (Exception e){}            
        
        // Built here because startApp shows it as the first displayable.
        splashScreen = new SplashScreen(this, startImage);
        
        dpCanvas = new DP_Canvas(this, barImage);
        dpForm = new DP_Form(this, barImage);
    }
    
    void rqMenuList()
    {
        Display.getDisplay(this).setCurrent(new Displayable_MenuList(this));
    }
    
    /**
     * Selections 0 to 2 choose a character and start a new game; any higher value tries to restore
     * saved data instead.
     */
    void rqGameScreen(int selection)
    {
        if (GameScreen == null) GameScreen = new Displayable_GameScreen(this, startImage);
        
        if (selection < 3)
        {
            GameScreen.setcharIndex(selection);
            Display.getDisplay(this).setCurrent(GameScreen);
        }
        else
        {
            // When loadData reports failure, the alert is shown with no following displayable, so
            // MIDP returns to the previously current screen after the two seconds.
            if (!GameScreen.loadData())
            {
                Alert alert = new Alert("No data");
                alert.setType(AlertType.ERROR);
                alert.setString("There is no data to restore.");
                alert.setTimeout(2000);                 //Display alert for 2 seconds
                Display.getDisplay(this).setCurrent(alert);
            }
            else Display.getDisplay(this).setCurrent(GameScreen);
        }
        // The splash screen is dropped once a game has been requested.
        splashScreen = null;
    }
    
    void gobackGameScreen(int playerIndex)
    {
        Display.getDisplay(this).setCurrent(GameScreen);
        // The screen is made current before start runs for the given player.
        GameScreen.start(playerIndex);
    }
    
    void getMoneybyDiceCard(int money, boolean show)
    {
        // show maps to the form's move flag as 1 or 0.
        rqCardInfo( "You got " + money + ".", show ? 1 : 0);
    }
    
    void gobackGameScreen()
    {
        Display.getDisplay(this).setCurrent(GameScreen);
    }
    
    void rqCardDetail (int cardIndex)
    {
        dpForm.activate("Card information", 4, cardDescriptions[cardIndex], false);
        Display.getDisplay(this).setCurrent(dpForm);
    }
    
    void gobackCardCanvas()
    {
        Display.getDisplay(this).setCurrent(dpCanvas);
    }
    
    void useCard(int cardIndex)
    {
        Display.getDisplay(this).setCurrent(GameScreen);
        
        GameScreen.useCard(cardIndex);
    }
    
    void changePlay()
    {
        Display.getDisplay(this).setCurrent(GameScreen);
        // Shows the game screen, then asks it to change player through delayChangePlay with
        // arguments 1000 and 0.
        GameScreen.delayChangePlay(1000, 0);
    }
    
    /**
     * The boolean only selects this overload; its value is never read, and the game screen's
     * Flight method runs instead of delayChangePlay.
     */
    void changePlay(boolean zero)
    {
        Display.getDisplay(this).setCurrent(GameScreen);
        GameScreen.Flight();
    }
    
    void rqDice(int value, int move)
    {
        // A nonzero move becomes the boolean flag; no money array is passed.
        dpCanvas.setIndex(value, null, (move != 0));
        Display.getDisplay(this).setCurrent(dpCanvas);
    }

    void rqDiceMoney(int money[], int move)
    {
        // Passes move as an int together with the money array, which selects a different setIndex
        // overload than rqDice uses.
        dpCanvas.setIndex(1, money, move);
        Display.getDisplay(this).setCurrent(dpCanvas);
    }
    
    /**
     * type picks the title: 0 news, 1 airport, 2 earthquake, 3 tornado, anything else fire. Each
     * land index is appended as a name, comma separated. For example, landIndices {2, 7} adds "
     * Fairbanks, Lighter Museum".
     */
    void rqNews(String info ,int landIndices[], int move, int type)
    {
        
        String title;
        title = (type == 0)?"News Report":
                (type == 1)?"Airport":
                (type == 2)?"Earthquake":
                (type == 3)?"Tornado":"Fire alert";
        
        if (landIndices != null)
        {                                            
            for (int k = 0; k < landIndices.length; k++)
            {
                info = info + " " + getLandName(landIndices[k]);
                // A comma follows each name except the last, so three indices give "a, b, c".
                if (k != (landIndices.length-1)) info = info + ",";
            }
            // Type 0 already yields "News Report" as the title, so the extra test gives the same
            // result as using title alone.
            dpForm.activate((type==0?"News Report":title), 1, info, (move != 0));
        }
        else
        {
            // With no land indices the form uses mode 11, and the title is "News Report" for type
            // 0 and "Airport" for any other type. For example, type 3 with null indices is titled
            // "Airport", not "Tornado".
            dpForm.activate((type==0?"News Report":"Airport"), 11, info, (move != 0));
        }
        
        Display.getDisplay(this).setCurrent(dpForm);
    }

	void rqCardInfo(String info, int move)
	{
        dpForm.activate("Card Effects", 1, info, (move != 0));
        Display.getDisplay(this).setCurrent(dpForm);	
	}
	
    String getLandName (int index)
    {
        // Maps a board index to a name by subtracting an offset that grows as the index rises. For
        // example, index 7 gives landNames[5] "Lighter Museum", and index 50 gives landNames[35]
        // "San Francisco". The largest index that stays inside the array is 53, which maps to
        // "Pier 39".
        if (index < 3) return landNames[index];
        else if (index < 7) return landNames[index-1];
        else if (index < 11) return landNames[index-2];
        else if (index < 17) return landNames[index-4];
        else if (index < 21) return landNames[index-5];
        else if (index < 28) return landNames[index-7];
        else if (index < 35) return landNames[index-8];
        else if (index < 40) return landNames[index-9];
        else if (index < 44) return landNames[index-11];
        else if (index < 48) return landNames[index-13];
        else if (index < 52) return landNames[index-15];
        else return landNames[index-16];
    }

    void rqGetCard(int cardType, int move)
    {
        // Uses the two-argument setIndex overload, which takes the card type and a boolean move
        // flag.
        dpCanvas.setIndex(cardType, (move != 0));
        Display.getDisplay(this).setCurrent(dpCanvas);
    }
    
    void rqUseCard(int[] cards)
    {
        // Canvas mode 3 with the player's card list and the move flag off.
        dpCanvas.setIndex(3, cards, false);
        Display.getDisplay(this).setCurrent(dpCanvas);
    }
    
    void rqUseCard(int[] cards, int slot)
    {
        dpCanvas.setIndex(cards, slot);
        Display.getDisplay(this).setCurrent(dpCanvas);
    }
    
    void rqNoCard()
    {
        // Like the no-data alert, this returns to the current screen after two seconds.
        Alert alert = new Alert("No Card");
        alert.setType(AlertType.ERROR);
        alert.setString("You don't have any cheating card.");
        alert.setTimeout(2000);                 //Display alert for 2 seconds
        Display.getDisplay(this).setCurrent(alert);
    }
    
    void rqPayFee(int cost, int move)
    {
        // Mode 2 form that shows the toll amount after "US$".
        dpForm.activate("Payment", 2, "Pay toll -US$ " + cost, (move != 0));
        Display.getDisplay(this).setCurrent(dpForm);
    }

    void rqChance(String info)
    {
        dpForm.activate("Chance:", 2, info, true);
        Display.getDisplay(this).setCurrent(dpForm);
    }
    
    void rqJail()
    {
        dpForm.activate("Jail", 2, "You have to stay here for 3 days", true);
        Display.getDisplay(this).setCurrent(dpForm);
    }
    
    /**
     * Reads record 1 as three pairs of character index and score. Any failure, such as no store,
     * no record, a short record or an index outside 0 to 2, replaces the whole table with the
     * default scores.
     */
    void rqHighScore ()
    {
        String[] playerNames = {"MayMay", "Uncle Ben", "Duchess"};
        String[][] highScoreTable = new String[3][2];
        
        try
        {
            RecordStore thisRS = RecordStore.openRecordStore("RichManScore", false);
            ByteArrayInputStream bais = new ByteArrayInputStream(thisRS.getRecord(1));
            // The record bytes are already held by the input stream, so the store can be closed
            // before parsing.
            thisRS.closeRecordStore();
            DataInputStream input = new DataInputStream(bais);

            for (int k = 0; k < 3; k++)
            {
                // The stored int is used directly as an index into playerNames.
                highScoreTable[k][0] = playerNames[input.readInt()];
                highScoreTable[k][1] = "" + input.readInt();
            }
        }
        catch (Exception e)
        {
            highScoreTable[0][0] = "MayMay";
            highScoreTable[0][1] = "105";
            highScoreTable[1][0] = "Uncle Ben";
            highScoreTable[1][1] = "155";
            highScoreTable[2][0] = "Duchess";
            highScoreTable[2][1] = "166";            
        }
        
        dpCanvas.setIndex(4, highScoreTable);
        Display.getDisplay(this).setCurrent(dpCanvas);
    }
    
    /**
     * Keeps the three lowest final money amounts in ascending order, so a lower amount ranks
     * higher. The new amount goes into the first slot whose score it is strictly below, and the
     * rows beneath shift down, so the old third entry is dropped. For example, with 105, 155 and
     * 166 stored, money 120 takes slot 1, 155 moves to slot 2 and 166 is lost. A tie or a larger
     * amount leaves the table unchanged.
     */
    void updateHighScore(int playerIndex, int money)
    {
        RecordStore thisRS = null;
        int[][] highScore = new int[3][2];
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j<2; j++)
                highScore[i][j] = -1;
        }
        
        try
        {
            // Opening without create fails when no store exists yet, and thisRS then stays null.
            thisRS = RecordStore.openRecordStore("RichManScore", false);
        }
        catch (Exception e) 
        {
            // With no store yet, the ranking is seeded with these defaults, which match the
            // fallback in rqHighScore.
            highScore[0][0] = 0;
            highScore[0][1] = 105;
            highScore[1][0] = 1;
            highScore[1][1] = 155;
            highScore[2][0] = 2;
            highScore[2][1] = 166;
        }
        
        try 
        {
            // Only an existing store is read; otherwise the seeded defaults are used.
            if (thisRS != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(thisRS.getRecord(1));
                DataInputStream inputStream = new DataInputStream(bais);  

                for (int k = 0; k < 3; k++)
                {
                    highScore[k][0] = inputStream.readInt();
                    highScore[k][1] = inputStream.readInt();
                } 
                thisRS.closeRecordStore();
            }
        } catch (Exception ex) {}

        // The comparisons are strict, so a player who matches an existing score does not displace
        // it.
        if (money < highScore[0][1])
        {
            highScore[2][0] = highScore[1][0];
            highScore[2][1] = highScore[1][1];
            highScore[1][0] = highScore[0][0];
            highScore[1][1] = highScore[0][1];
            highScore[0][0] = playerIndex;
            highScore[0][1] = money;
        }
        else if (money < highScore[1][1])
        {
            highScore[2][0] = highScore[1][0];
            highScore[2][1] = highScore[1][1];
            highScore[1][0] = playerIndex;
            highScore[1][1] = money;
        }
        else if (money < highScore[2][1])
        {
            highScore[2][0] = playerIndex;
            highScore[2][1] = money;
        }
        
        byte[] RMScore = null;
        try 
        {
            // The table is serialized row by row as six ints (24 bytes), the same layout that
            // rqHighScore and the read above expect.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 2; j++)
                    outputStream.writeInt(highScore[i][j]);
            }
            
            RMScore = baos.toByteArray();
            baos.close();
            outputStream.close();
        } catch (Exception ex) {}
        
        try {          
            // Opens with create set to true. A new store has no records, so addRecord stores the
            // table as record 1; when exactly one record exists, it is overwritten instead.
            RecordStore record = RecordStore.openRecordStore("RichManScore", true); 
 
            if (record.getNumRecords() != 1)
            {
                record.addRecord(RMScore, 0, RMScore.length);
            }
            else
            {
                record.setRecord(1, RMScore, 0, RMScore.length);
            }
            record.closeRecordStore();   
        } catch (Exception ex) {}
    }
    
    /**
     * Builds one sentence per player, naming each player through GV_charIndex and choosing
     * singular or plural words through giveMeWord.
     */
    void rqGameStatus( int money1, int money2, int money3,
                        int land1, int land2, int land3,
                        int house1, int house2, int house3,
                        int hotel1, int hotel2, int hotel3)
    {
        String r1 = characterNames[Displayable_GameScreen.GV_charIndex[0]] + ": " + 
                    money1 + " US dollars, " + land1 + " " + giveMeWord(0, land1) + ", " +
                    house1 + " " + giveMeWord(1, house1) + " and " + hotel1 + " " + giveMeWord(2, hotel1)+ ".";
        
        String r2 = "\n\n" + characterNames[Displayable_GameScreen.GV_charIndex[1]] + ": " + 
                    money2 + " US dollars, " + land2 + " " + giveMeWord(0, land2) + ", " +
                    house2 + " " + giveMeWord(1, house2) + " and " + hotel2 + " " + giveMeWord(2, hotel2)+ ".";
        
        String r3 = "\n\n" + characterNames[Displayable_GameScreen.GV_charIndex[2]] + ": " + 
                    money3 + " US dollars, " + land3 + " " + giveMeWord(0, land3) + ", " +
                    house3 + " " + giveMeWord(1, house3) + " and " + hotel3 + " " + giveMeWord(2, hotel3)+ ".";
                    
        if (money1 < 0) r1 = "Player1: bankrupted";
        if (money2 < 0) r2 = "\nPlayer2: bankrupted";
        if (money3 < 0) r3 = "\nPlayer3: bankrupted";
                        
        // Mode 3 form with the move flag off.
        dpForm.activate("Game status", 3, r1 + r2 + r3, false);
        Display.getDisplay(this).setCurrent(dpForm);
    }
    
    /**
     * Type 0 is land, 1 is house and 2 is hotel, and any other type gives an empty string. Only a
     * count of exactly 1 is singular, so 0 gives "lands".
     */
    String giveMeWord(int type, int num)
    {
        switch (type)
        {
            case 0:
                return (num == 1)?"land":"lands";
            case 1:
                return (num == 1)?"house":"houses";
            case 2:
                return (num == 1)?"hotel":"hotels";
            default:
                return "";
        }
    }
    /**
     * Type 0 offers the named land for purchase, type 3 offers a hotel and any other type offers a
     * house. All three use form mode 0 and show the price.
     */
    void rqBuyLand(int landIndex, int price, int move, int type)
    {
        if (type == 0) dpForm.activate("Land", 0, "Do you want to buy " + getLandName(landIndex) +" ?"
                                        + "\nUS$" + price, (move != 0));
        else if (type == 3) dpForm.activate("Land", 0, "Do you wish to build a hotel ?\nUS$" + price, (move != 0));
        else dpForm.activate("Land", 0, "Do you wish to build a house ?\nUS$" + price, (move != 0));
        Display.getDisplay(this).setCurrent(dpForm);
    }
    
    public void startApp()
    {
        // MIDP calls startApp at launch and again on each resume from pause, so the splash screen
        // is shown at both times.
        Display.getDisplay(this).setCurrent(splashScreen);
    }
    
    public void pauseApp(){}
    public void destroyApp(boolean unconditional){}
    /**
     * Static so that other classes can end the app; destroyApp must run before notifyDestroyed
     * tells the platform the MIDlet is finished.
     */
    public static void quitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void buyLand()
    {
        // Records the purchase on the game screen, then hands the turn on through changePlay,
        // which shows the game screen again.
        GameScreen.buyLand();
        changePlay();
    }
}
