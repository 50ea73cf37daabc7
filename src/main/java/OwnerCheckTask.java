/*
 * On each timer run, asks RandomEncounter to schedule a kill only when one is pending and the
 * owner's game is ready.
 */
import java.util.TimerTask;

/**
 * <p>标题: OwnerCheckTask</p>
 * <p>描述: 战斗检查</p>
 */
final class OwnerCheckTask extends TimerTask {
  private final RandomEncounter owner;

  OwnerCheckTask(RandomEncounter owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    if (RandomEncounter.isKillPending(owner) && owner.game.isReady())
      RandomEncounter.scheduleKill(owner);
  }

}
