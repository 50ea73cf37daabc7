/*
 * Gives empty bodies for every EventSink callback, so a subclass overrides only the events it
 * cares about.
 */
import java.util.Vector;

/**
 * <p>标题: EmptyListener</p>
 * <p>描述: 空事件接收器</p>
 */
public abstract class EmptyListener implements EventSink {
  public void onEvent(BattleRoster roster){
  }

  public void onBatch(Vector states, Boolean selection, boolean retry) {
  }

  public void onStart(){
  }

  public void onToggle(boolean status){
  }

  public void onEnd(){
  }

  public void onText(String input){
  }

  public void onKey(char code){
  }

  public void onCode(int type){
  }
}
