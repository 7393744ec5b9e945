/*
 * Shows the agent in use under Robolectric: it binds the agent to an in-process DataStatService,
 * records three events (one with malformed JSON), then runs the main looper until the service
 * holds two records, and prints what arrived and whether the agent is connected.
 */
package com.peltara.datastat.datastatadapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.peltara.datastat.service.DataStatService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: the embedding app's part under Robolectric, with the stand-in service.
 * Run it with: mvn -q test -Dtest=DataStatExample
 */
@RunWith(RobolectricTestRunner.class)
public class DataStatExample {

	@Test
	public void run() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		DataStatService service = new DataStatService();
		// Registers the service object for this component, so that binding under Robolectric hands
		// back this in-process instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.peltara.datastat", "com.peltara.datastat.service.DataStatService"), service);
		DataStatServiceAgent agent = DataStatServiceAgent.getInstance();
		agent.bindService(app, new DataStatServiceAgent.BindCallBackListener() {
			public void onServiceConnected() {
				System.out.println("listener: onServiceConnected()");
			}

			public void onServiceDisconnected() {
				System.out.println("listener: onServiceDisconnected()");
			}
		});
		agent.record("page", "{\"name\":\"home\"}");
		agent.record("click", "{\"button\":\"buy\"}");
		agent.record("broken", "{not json");
		// This waits for two records rather than three, because the malformed one is not expected
		// to arrive. Each round moves the main looper 50 ms ahead so queued binding callbacks can
		// run. The loop gives up after 100 rounds.
		for (int i = 0; i < 100 && service.records.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		for (String record : service.records) {
			System.out.println("service received: " + record);
		}
		System.out.println("isConnected() = " + agent.isConnected());
	}
}
