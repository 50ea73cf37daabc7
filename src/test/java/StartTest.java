import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Client.start();
	}

	@Test
	public void a_rulesThenCover() {
		Client.waitForWindow("玩家守则");
		Client.key(Client.LEFT_SOFT);
		Client.waitForPanel(StartScreen.class);
		assertNull(Client.topWindow());
	}
}
