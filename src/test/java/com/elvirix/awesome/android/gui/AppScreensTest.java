package com.elvirix.awesome.android.gui;

import static com.elvirix.awesome.android.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.NullAudioFactory;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

/** The about, register, overview, T620 and APN screens. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    private AppTestSupport app;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutFromTheMenuShowsTheAccountAndVersions() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        tabs.findViewById(R.id.button_menu).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (tabs.getString(R.string.menu_about).equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        AboutActivity about = app.launchStarted(AboutActivity.class);
        app.await("the about screen bound", () -> text(about, R.id.about_alias_data).length() > 0);
        assertEquals("Test", text(about, R.id.about_alias_data));
        assertEquals("public", text(about, R.id.about_customer_data));
        assertEquals(PTTProtocol.VERSION_IMPL.getVersionString(), text(about, R.id.about_clientapi_data));
        assertEquals(de.zaldevex.telco.voip.protocol.PTTVersion.SERVER_VERSION.getVersionString(), text(about, R.id.about_server_version_data));
    }

    /** The tab screen that Android brings back after the app's process ended sends the user to the login. */
    @Test
    public void tabScreenWithoutTheServiceGoesToTheLogin() throws Exception {
        ReflectionHelpers.setStaticField(PTTService.class, "INSTANCE", null);
        app.launch(ElvirixTabActivity.class, new Intent(app.app(), ElvirixTabActivity.class));
        assertNotNull(app.launchStarted(LoginActivity.class));
    }

    @Test
    public void registerIsFilledFromTheDeviceAccount() throws Exception {
        shadowOf(AccountManager.get(app.app())).addAccount(new Account("jane.doe@example.org", "com.example"));
        app.launchLogin();
        RegisterActivity register = app.launch(RegisterActivity.class, new Intent(app.app(), RegisterActivity.class));
        app.await("the register screen bound", () -> text(register, R.id.register_email).length() > 0);
        assertEquals("jane.doe@example.org", text(register, R.id.register_email));
        assertEquals("jane.doe", text(register, R.id.register_username));
        register.findViewById(R.id.register_create).performClick();
        assertFalse(register.findViewById(R.id.register_create).isEnabled());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
    }

    @Test
    public void overviewTabShowsTheGroupAndOpensTheOtherTabs() throws Exception {
        LoginActivity login = app.launchLogin();
        // the start tab of the overview brands; the service sets this from the brand, which in
        // this build has none
        PTTService.currentBrandingOverview = true;
        app.fillInAndConnect(login, "public", "test", "test");
        app.await("the tab screen", () -> shadowOf(app.app()).peekNextStartedActivity() != null);
        ElvirixTabActivity tabs = app.launchStarted(ElvirixTabActivity.class);
        tabs.getTabHost().setCurrentTabByTag("overview");
        app.await("the overview tab", () -> OverviewActivity.getInstance() != null);
        OverviewActivity overview = OverviewActivity.getInstance();
        app.await("the group on the overview", () -> "Lobby".equals(text(overview, R.id.groupname)));
        assertEquals("1. Lobby", text(overview, R.id.button_group1));
        overview.findViewById(R.id.open_groups).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        Intent open = shadowOf(app.app()).getNextStartedActivity();
        assertEquals(ElvirixTabActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(tabs.getString(R.string.TabNameGroups), open.getStringExtra("Open"));
    }

    @Test
    public void t620ScreenShowsTheGroupAndTheSpeaker() throws Exception {
        ShadowBuild.setModel("T620");
        // the other logs in first: the service shows only a speaker that its client list holds,
        // and it takes in a user who comes later on a timer of its own
        J2SEClient other = new InMemoryClient();
        WAVAudioFactory wav = new WAVAudioFactory();
        other.setAudioFactory(wav, true);
        wav.setSourceFile("conf/wave/voice1.wav");
        app.connect(other, "test2");
        app.login("test", "test");
        T620Activity t620 = app.launchStarted(T620Activity.class);
        assertEquals("Lobby", text(t620, R.id.groupName));
        try {
            assertTrue(other.getCallController().startGroupCall());
            app.await("the speaker", () -> "Test Two".equals(text(t620, R.id.speakerText)));
            assertEquals("Lobby", text(t620, R.id.groupName));
            other.getCallController().stopCall();
        } finally {
            other.stopClient();
        }
    }

    @Test
    public void apnDialogOpensTheApnSettings() throws Exception {
        app.launchLogin();
        app.launch(NotifyDialogsActivity.class, new Intent(app.app(), NotifyDialogsActivity.class).putExtra("request", 5));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.app().getString(R.string.apn_dialog_settings), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(app.app()).getNextStartedActivity().getAction());
    }
}
