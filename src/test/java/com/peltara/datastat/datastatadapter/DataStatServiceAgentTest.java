/*
 * Checks DataStatServiceAgent against an in-process DataStatService under Robolectric, covering
 * listener callbacks, version tagging, buffering before connection, the buffer limit, and
 * rebinding after a disconnect or a failed call. Each test starts from a fresh singleton and binds
 * through bind(). It then polls with waitFor until the agent or the service reaches the expected
 * state, and compares the result with strings built by sent().
 */
package com.peltara.datastat.datastatadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.peltara.datastat.service.DataStatService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStatServiceAgentTest {

	private static final ComponentName COMPONENT = new ComponentName("com.peltara.datastat", "com.peltara.datastat.service.DataStatService");
	private final DataStatService service = new DataStatService();
	private final List<String> heard = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private DataStatServiceAgent agent;

	@Before
	public void newAgent() throws Exception {
		// Clears the private static singleton by reflection, so queued records and connection
		// state from one test cannot leak into the next.
		Field instance = DataStatServiceAgent.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		agent = DataStatServiceAgent.getInstance();
	}

	private void bind(boolean registered) {
		if (registered) {
			shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, service);
		}
		agent.bindService(app, new DataStatServiceAgent.BindCallBackListener() {
			public void onServiceConnected() {
				heard.add("connected");
			}

			public void onServiceDisconnected() {
				heard.add("disconnected");
			}
		});
	}

	/**
	 * Polls up to 200 times. Each poll advances the main looper by 50 ms and sleeps briefly so
	 * that work on other threads can progress. The final assert fails the test if the condition
	 * never became true.
	 */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Builds the line the service is expected to store, with the version field added by the agent.
	 * For example, sent("page", 1) gives page {"n":1,"appversion":"v1.0"}.
	 */
	private static String sent(String catagray, int n) {
		return catagray + " {\"n\":" + n + ",\"appversion\":\"v1.0\"}";
	}

	@Test
	public void connectTellsListener() throws Exception {
		bind(true);
		waitFor(agent::isConnected);
		assertEquals(Arrays.asList("connected"), heard);
	}

	@Test
	public void recordWhileConnectedReachesServiceWithAppVersion() throws Exception {
		bind(true);
		waitFor(agent::isConnected);
		agent.record("page", "{\"n\":1}");
		waitFor(() -> service.records.size() == 1);
		assertEquals(sent("page", 1), service.records.get(0));
	}

	@Test
	public void recordsBeforeConnectionArriveInOrderWithoutBadJson() throws Exception {
		// These records are made before any bind. The test expects the agent to hold them and
		// deliver them once connected, with the malformed one left out.
		agent.record("a", "{\"n\":1}");
		agent.record("bad", "{not json");
		agent.record("b", "{\"n\":2}");
		bind(true);
		waitFor(() -> service.records.size() == 2);
		assertEquals(Arrays.asList(sent("a", 1), sent("b", 2)), service.records);
	}

	@Test
	public void queueKeeps101AndDropsOldest() throws Exception {
		// 103 records go in against an expected limit of 101. The two oldest, n=0 and n=1, should
		// be dropped, so delivery runs from n=2 to n=102.
		for (int i = 0; i < 103; i++) {
			agent.record("q", "{\"n\":" + i + "}");
		}
		bind(true);
		waitFor(() -> service.records.size() == 101);
		assertEquals(sent("q", 2), service.records.get(0));
		assertEquals(sent("q", 102), service.records.get(100));
	}

	@Test
	public void disconnectTellsListenerAndRebinds() throws Exception {
		bind(true);
		waitFor(agent::isConnected);
		// Simulates the service going away by calling the first recorded connection directly.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(COMPONENT);
		assertFalse(agent.isConnected());
		agent.record("a", "{\"n\":1}");
		waitFor(() -> service.records.size() == 1);
		assertEquals(Arrays.asList("connected", "disconnected", "connected"), heard);
		assertEquals(sent("a", 1), service.records.get(0));
	}

	@Test
	public void failedCallOtherThanRemoteReconnects() throws Exception {
		// No service is registered here, yet the test expects the agent to report connected.
		// Recording then fails with something other than a RemoteException. Once the service is
		// registered, the test expects the agent to reconnect and deliver both records in order.
		bind(false);
		waitFor(agent::isConnected);
		shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, service);
		agent.record("a", "{\"n\":1}");
		agent.record("a", "{\"n\":2}");
		waitFor(() -> service.records.size() == 2);
		assertEquals(Arrays.asList(sent("a", 1), sent("a", 2)), service.records);
	}
}
