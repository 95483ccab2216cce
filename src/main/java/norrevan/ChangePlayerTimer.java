package norrevan;

import java.util.TimerTask;

//This timer calls back the screen that scheduled it.

public class ChangePlayerTimer extends TimerTask {
	Displayable_GameScreen gs=null;
	DP_Canvas dc=null;
	SplashScreen ss=null;
	DP_Form df=null;
	int type=0;
	public ChangePlayerTimer(Displayable_GameScreen gs, int type){
		this.gs=gs;
		this.type=type;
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
	 * type 0 ends the turn and any other type calls turnPC.
	 */
	public void run() {
		if(gs!=null){
			if(type==0){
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
