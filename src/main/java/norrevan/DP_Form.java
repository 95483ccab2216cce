/*
 * Shows a titled message under the bar image with Yes and No, Ok, or Back commands chosen by an
 * info code, and passes the choice to MIDlet1. When activated with comp set, commands are ignored,
 * and a ChangePlayerTimer calls finished after two seconds to take the default action for that
 * code.
 */
package norrevan;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public class DP_Form extends Form implements CommandListener{
	MIDlet1 midlet1;
	int actionIndex;
	Command OkC,YesC,NoC,BackC;
	boolean Comp;
	Image bar;
	private Timer timer;
	public DP_Form(MIDlet1 midlet1,Image bar){
		super(null);
		this.midlet1=midlet1;
		this.bar=bar;
		actionIndex=0;
		OkC = new Command("Ok", Command.ITEM, 0); 
	    YesC = new Command("Yes", Command.ITEM, 0);
	    NoC = new Command("No", Command.ITEM, 0);
	    BackC = new Command("Back", Command.ITEM, 0);
	    timer=new Timer();
		this.setCommandListener(this);
		// The bar stays as item 0; the placeholder at item 1 is what clearMessage replaces on the
		// first activate.
		this.append(bar);
		this.append("just once");
	    }
	    public void activate(String title,int info,String message,boolean comp){
	    	this.setTitle(title);
		    clearMessage();	 
		    this.actionIndex=info;
	    	Comp=comp;
	    	// Info 0 asks Yes or No, above 2 gives Back and 1 or 2 give Ok; the same value, kept
	    	// as actionIndex, steers commandAction and finished.
	    	if(info==0){
	    		removeCommand(OkC);
	    		removeCommand(BackC);
	    		addCommand(YesC);
	    		addCommand(NoC);
	    	}else if(info>2){
	    		removeCommand(YesC);
	    		removeCommand(NoC);
	    		removeCommand(OkC);
	    		addCommand(BackC);
	    	}else{
	    		removeCommand(YesC);
	    		removeCommand(NoC);
	    		removeCommand(BackC);
	    		addCommand(OkC);
	    	}
    	    
	    	this.append(message);
	    	if(comp==true){
	    		scheduleChange();
	    	}
	    }
	    private void clearMessage() { 
		  // Item 1 is the previous message, so after activate the form holds only the bar and the
		  // new message.
		  if (size() != 0)
		       delete(1); 
	    }
	    private void scheduleChange() {
	    	timer.schedule(new ChangePlayerTimer(this), 2000);
	    }
	    public void commandAction(Command c, Displayable d) {
	    	// While comp is set, the timer's call to finished decides what happens.
	    	if(Comp==true){
	    		return;
	    	}
	    	if(c.getLabel()=="Ok"){
	    		midlet1.changePlay();
	    	}
	    	else if(c.getLabel()=="Yes"){
	    		midlet1.buyLand();
	    	}
	    	else if(c.getLabel()=="No"){
	    		midlet1.changePlay();
	    	}else if(c.getLabel()=="Back"&&actionIndex==4){
	    		midlet1.gobackCardCanvas();
	    	}else if(c.getLabel()=="Back"&&actionIndex==5){
	    		midlet1.rqMenuList();
	    	}else if(c.getLabel()=="Back"){
	    		midlet1.gobackGameScreen();
	    	}
	    }
		public void finished() {
			// On the timed path, info 0 buys the land, 11 calls changePlay(true), and any other
			// code calls changePlay().
			if(actionIndex==0){
				midlet1.buyLand();
			}else if(actionIndex==11){
				midlet1.changePlay(true);
			}
			else{		
				midlet1.changePlay();
			}
		}

}
