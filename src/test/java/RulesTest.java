import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {

	/** Refusing the rules on the first start ends the MIDlet */
	@Test
	public void refusingTheRulesEndsTheMidlet() throws Exception {
		Client.start();
		Client.waitForWindow("玩家守则");
		// The right soft key is the rules window's 退出 action.
		Client.key(Client.RIGHT_SOFT);
		Client.waitFor("the MIDlet to end", new Client.Condition() {
			public boolean holds() {
				return Client.ended();
			}
		});
		assertNull(GameCanvas.panel);
	}
}
