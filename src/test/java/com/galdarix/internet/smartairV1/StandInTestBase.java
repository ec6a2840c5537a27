package com.galdarix.internet.smartairV1;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/** A job test against the stand-in of stubs/server: started before each test, stopped after it. */
public abstract class StandInTestBase extends AppTestBase {
	protected StandInServer server;

	@Before
	public void startStandIn() throws Exception {
		server = StandInServer.start(0);
	}

	@After
	public void stopStandIn() {
		AppDriver.releaseLinks();
		if (server != null) {
			server.stop();
		}
	}
}
