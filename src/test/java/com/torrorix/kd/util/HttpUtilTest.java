package com.torrorix.kd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torrorix.kd.server.KdServer;

/** HttpUtil reaches the server stand-in through the kd.server setting, with the code's own addresses. */
public class HttpUtilTest {
	@Test
	public void getReachesServerStandIn() {
		KdServer server = KdServer.start();
		try {
			String brands = HttpUtil.get("http://203.0.113.8:8088/mobileKD/brandpage.aspx");
			// The reply is the assertion message, so a failure shows the whole of it.
			assertTrue(brands, brands.endsWith("#|") && brands.contains("3,BMW"));
			// Wrong password: 2, the code LoginActivity shows as login_namepwd_error.
			assertEquals("2#|", HttpUtil.get("http://203.0.113.10:8088/mobileKD/Login.aspx?UserID=demo&Password=nope&UserType=0"));
		} finally {
			// Stopped in finally, even when an assertion fails.
			server.stop();
		}
	}
}
