package norrevan;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Provides an operation list to select from
 */

public class Displayable_MenuList extends List implements CommandListener {

	private MIDlet1 midlet;

	private Image[] headIcons;
	

	/**
	 * Constructor
	 */
	public Displayable_MenuList(MIDlet1 m) {
		super("Choose", List.IMPLICIT);

		midlet = m;

		// Cut the character head icons out of the sheet
		try {
			Image sheet = Image.createImage("/res/image/heads.png");
			headIcons=new Image[3];
			for(int i=0;i<3;i++){
				// The heads sheet is a vertical strip of 16x16 icons. Icon i is shifted up by 16 *
				// i.
				headIcons[i]=Image.createImage(16,16);
				headIcons[i].getGraphics().drawImage(sheet, 0
					,0-16*i,Graphics.LEFT|Graphics.TOP);
			}
			sheet=null;

		} catch (Exception e) { }
		this.append("New game",null);
		this.append("Resume",null);
		this.append("High score",null);
		this.append("Exit",null);
		// Set up this Displayable to listen to command events
		this.setCommandListener(this);

		// Add the Select and Exit commands
		this.addCommand(new Command("Select", Command.OK, 0));
		this.addCommand(new Command("Exit", Command.EXIT, 1));
	}


	/**
	 * Called when a command is invoked.
	 */
	public void commandAction(Command c, Displayable d) {
		if(c.getLabel()=="Exit"){
			// Exit Game
			MIDlet1.quitApp();	
		}else{
			// Four entries means the main menu is still shown. Otherwise the character list is
			// shown, and its index 0..2 picks the character.
			if(this.size()==4){
				switch (this.getSelectedIndex()){
					case 0: this.newGame();break;
					case 1: this.resume();break;
					case 2: this.highScore();break;
					case 3: MIDlet1.quitApp();break;
				}
			}else{
				midlet.rqGameScreen(this.getSelectedIndex());
			}
		}
	}

	/**
	 * Handle choose newGame.
	 */
	private void newGame(){
		// Deleting index 0 four times removes all main-menu entries. This leaves three entries, so
		// the next Select goes to rqGameScreen.
		for(int i=0;i<4;i++){
			this.delete(0);
		}
		this.setTitle("Select Character");
		// A new immutable image is made from each mutable icon.
		this.append("MayMay",Image.createImage(headIcons[0]));
		this.append("Uncle Ben",Image.createImage(headIcons[1]));
		this.append("Duchess",Image.createImage(headIcons[2]));
	}
	/**
	 * Handle choose resume
	 */
	private void resume(){
		// Resume uses 3, which comes after the character indices 0..2.
		midlet.rqGameScreen(3);
	}
	
	private void highScore(){
		midlet.rqHighScore();
	}
}
