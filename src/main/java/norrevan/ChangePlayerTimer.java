package norrevan;

import java.util.TimerTask;

//This timer calls back the screen that scheduled it.

public class ChangePlayerTimer extends TimerTask {
	Displayable_GameScreen gs=null;
	DP_Canvas dc=null;
	SplashScreen ss=null;
	DP_Form df=null;
	int index2=0;
	public ChangePlayerTimer(Displayable_GameScreen gs, int index){
		this.gs=gs;
		this.index2=index;
	}
	public ChangePlayerTimer(DP_Canvas dc){
		this.dc=dc;
	}
	public ChangePlayerTimer(SplashScreen ss){
		this.ss=ss;
	}
	public ChangePlayerTimer(DP_Form df){
		this.df=df;
	}
	/**
	 * Only the first non-null target set by the constructor is called back. For the game screen,
	 * index 0 ends the turn and any other index calls turnPC.
	 */
	public void run() {
		if(gs!=null){
			if(index2==0){
				gs.changePlay(false);
			}else{
				gs.turnPC();
			}
		}
		else if(dc!=null){
			dc.finished();
		}
		else if(ss!=null){
			ss.nextScreen();
		}else if(df!=null){
			df.finished();
		}
	}
}
