package com.elvirix.awesome.android.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;

import de.zaldevex.telco.voip.protocol.PTTProtocol;

/** The launcher: the login screen filled in as a new user would, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private AppTestSupport app;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void logsInAndOpensTheTabScreenWithTheCurrentGroup() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        assertTrue(app.service().isConnected());
        app.await("the group on the PTT button", () -> "Lobby".equals(((Button) tabs.findViewById(R.id.button_ptt)).getText().toString()));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        LoginActivity login = app.launchLogin();
        app.fillInAndConnect(login, "public", "test", "wrong");
        app.await("the login error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toString(), ShadowToast.getTextOfLatestToast().toString().startsWith(PTTProtocol.getReasonText(4)));
        assertFalse(app.service().isConnected());
        assertFalse(login.isFinishing());
    }
}
