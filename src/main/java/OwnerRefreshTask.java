/*
 * On each timer run, schedules a kill if the owner's game is ready. It then resets the owner's
 * active state to false whether or not it was ready.
 */
import java.util.TimerTask;

/**
 * <p>标题: OwnerRefreshTask</p>
 * <p>描述: 定时检查并重置状态</p>
 */
final class OwnerRefreshTask extends TimerTask {
  private final RandomEncounter owner;

  OwnerRefreshTask(RandomEncounter owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    if (owner.game.isReady())
      RandomEncounter.scheduleKill(owner);
    RandomEncounter.resetActive(owner, false);
  }

}
