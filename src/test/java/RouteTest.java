/*
 * Drives the route task two ways: a whole tour through the running client, then unit checks of
 * HdTask's planRoute and finishStep on a small graph built here. The tour part checks the portal
 * commands the client sends, and their order. It also checks that switching the assistant off
 * stops a tour. The helpers task, graph and steps build an HdTask with a fake context, build a
 * four-node map graph, and turn the queued steps into one string to compare. The shared ready flag
 * feeds the fake context's isReady.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The route task: a whole tour with the running client, then planRoute's and finishStep's rules */
public class RouteTest {

	@Test
	public void theTourWalksEveryPortalOutAndBackAndStops() throws Exception {
		Client.startInGame();
		AssistantTest.openAssistant();
		Client.keys('3', '2');
		AssistantTest.openAssistant();
		// Entry 1 of the assistant menu starts the tour, and its first command moves to map 1.
		Client.key('1');
		// The expected order leaves the village by 2001 and goes on into the cave by 4003. It then
		// comes back by 4004 and 2002, so each portal is walked out and then back.
		assertEquals("map move world 1", Client.waitForCommand("map move"));
		assertEquals("t l 2001", Client.waitForCommand("t l "));
		assertEquals("t l 4003", Client.waitForCommand("t l "));
		// Only the sending of an attack is awaited here, whatever its text, before the tour may
		// take the way back.
		Client.waitForCommand("attack");
		assertEquals("t l 4004", Client.waitForCommand("t l "));
		assertEquals("t l 2002", Client.waitForCommand("t l "));
		// Width 12 is the village map, where the tour ends.
		Client.waitFor("the village", new Client.Condition() {
			public boolean holds() {
				return GameCanvas.panel instanceof GameMap && ((GameMap) GameCanvas.panel).mapWidth == 12;
			}
		});
		// The task is read through its field, and an empty queue means every planned step has been
		// done.
		RouteTask task = (RouteTask) Client.field(Client.assistant(), "currentTask");
		assertTrue(task.queue.isEmpty());
		// off and on again: a new tour starts; off (the assistant menu's command) stops it
		AssistantTest.openAssistant();
		// Entry 1 switches the assistant each time: this press turns it off, and the next one
		// starts a fresh tour from its first portal.
		Client.key('1');
		assertFalse(Client.assistant().isEnabled());
		AssistantTest.openAssistant();
		Client.key('1');
		assertEquals("t l 2001", Client.waitForCommand("t l "));
		GameCanvas.sendCommand("auxiliary *on/off");
		assertFalse(Client.assistant().isEnabled());
		assertTrue(task.queue.isEmpty());
		// The pause gives a stopped tour time to send a further step. The log is scanned under its
		// own lock so it cannot change between size and get.
		Client.pause(3000);
		synchronized (Client.server.log) {
			for (int i = 0; i < Client.server.log.size(); i++) {
				assertFalse(Client.server.log.get(i).startsWith("t l "));
			}
		}
	}

	/**
	 * A one-element array, so the anonymous GameContext reads a value the tests can change. A test
	 * that clears it sets it back to true.
	 */
	static final boolean[] ready = {true};

	/**
	 * The context always reports running, and reports ready as the ready flag says. out receives
	 * what finishStep sends, and the third Vector is passed empty.
	 */
	static HdTask task(Vector out) {
		return new HdTask(new GameContext() {
			public boolean isRunning() {
				return true;
			}

			public boolean isReady() {
				return ready[0];
			}
		}, out, new Vector());
	}

	/**
	 * Nodes in items order are a map 9 with no links, the village 1, the forest 2 and the cave 3.
	 * The tests read each PathLink as an event id and the map it leads to: 2001 goes 1 to 2, 2002
	 * goes 2 to 1, 4003 goes 2 to 3 and 4004 goes 3 to 2. The title names the start node's map id
	 * as text, or is null.
	 */
	static ChannelInfo graph(HdTask task, String title) {
		ChannelInfo info = new ChannelInfo();
		info.title = title;
		MapMove lone = new MapMove(task, "world", 9, "孤岛");
		MapMove village = new MapMove(task, "world", 1, "村庄");
		village.routes.addElement(new PathLink(task, 2001, 2));
		MapMove forest = new MapMove(task, "world", 2, "森林");
		forest.routes.addElement(new PathLink(task, 2002, 1));
		forest.routes.addElement(new PathLink(task, 4003, 3));
		MapMove cave = new MapMove(task, "world", 3, "山洞");
		cave.routes.addElement(new PathLink(task, 4004, 2));
		info.items.addElement(lone);
		info.items.addElement(village);
		info.items.addElement(forest);
		info.items.addElement(cave);
		return info;
	}

	/**
	 * Each step's text is followed by ';', so an empty queue gives "".
	 */
	static String steps(HdTask task) {
		StringBuffer steps = new StringBuffer();
		for (int i = 0; i < task.queue.size(); i++) {
			steps.append(((TaskItem) task.queue.elementAt(i)).text).append(';');
		}
		return steps.toString();
	}

	@Test
	public void planRouteStartsByTitleOrFirstRoutedNodeAndTakesTheBackLinkLast() {
		// The task is given the forest's name and the start is map 2, so no map move is queued.
		// The forest's links go in their order: to the village and back, then to the cave and
		// back.
		HdTask task = task(new Vector());
		task.onText("森林");
		task.planRoute(graph(task, "2"));
		assertEquals("t l 2002;t l 2001;t l 4003;t l 4004;", steps(task));
		// With no title, map 9 is passed over because it has no routes, so the start is the
		// village. The task is still at the forest, so a map move to world 1 comes first. At the
		// forest, 4003 is taken before 2002, the link back to where the tour came from.
		task = task(new Vector());
		task.onText("森林");
		task.planRoute(graph(task, null));
		assertEquals("from the first node with routes, reached first",
				"map move world 1;t l 2001;t l 4003;t l 4004;t l 2002;", steps(task));
		// Title 7 names no node, and the assertion expects an empty plan.
		task = task(new Vector());
		task.planRoute(graph(task, "7"));
		assertEquals("a missing start plans nothing", "", steps(task));
	}

	@Test
	public void planRouteEntersEachNodeOfALoopOnceAndSkipsLinksOutOfTheMap() {
		HdTask task = task(new Vector());
		task.onText("村庄");
		ChannelInfo info = graph(task, "1");
		MapMove village = (MapMove) info.items.elementAt(1);
		// These links close a loop, village to cave by 4006 and cave to village by 4005, and lead
		// to maps outside the graph (9000 to -1, 9001 to 8). The plan must equal the plain one: a
		// node already reached is not entered again, and links to unknown maps are dropped.
		village.routes.addElement(new PathLink(task, 4006, 3));
		village.routes.addElement(new PathLink(task, 9000, -1));
		((MapMove) info.items.elementAt(3)).routes.addElement(new PathLink(task, 4005, 1));
		((MapMove) info.items.elementAt(3)).routes.addElement(new PathLink(task, 9001, 8));
		task.planRoute(info);
		assertEquals("t l 2001;t l 4003;t l 4004;t l 2002;", steps(task));
	}

	@Test
	public void finishStepSendsTheNextStepOnlyWhenReady() {
		Vector out = new Vector();
		HdTask task = task(out);
		task.onText("村庄");
		task.planRoute(graph(task, "1"));
		// Planned from the village with the task already there, four steps are queued. While the
		// context is not ready, finishStep sends nothing and keeps all four. Once it is ready, it
		// sends the head, t l 2001, and drops it.
		ready[0] = false;
		task.finishStep();
		assertTrue(out.isEmpty());
		assertEquals(4, task.queue.size());
		ready[0] = true;
		task.finishStep();
		assertEquals("t l 2001", out.lastElement());
		assertEquals(3, task.queue.size());
	}
}
