package com.galdarix.internet.smartairV1.app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.galdarix.internet.smartairV1.AppDriver;
import com.galdarix.internet.smartairV1.AppTestBase;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartLoginJobTest extends AppTestBase {
	private StandInServer server;

	@Before
	public void startStandIn() throws Exception {
		server = StandInServer.start(0);
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	@Test
	public void loginOpensTheMainTabsWithTheUnits() throws Exception {
		LoginActivity login = AppDriver.startToLogin();
		AppDriver.setServer(login, server.httpPort());
		AppDriver.account("ann", "secret1", "A0B1C2D30001");
		AppDriver.typeAndLogin(login, "ann", "secret1");
		MainTabHostActivity main = AppDriver.next(login, MainTabHostActivity.class);
		assertEquals(1, AppDriver.app().gloableModuleList.size());
		assertEquals("127.0.0.1", AppDriver.app().loginInfo.getIp());
	}
}
