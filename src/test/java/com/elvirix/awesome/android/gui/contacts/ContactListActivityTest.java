package com.elvirix.awesome.android.gui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

/**
 * A7: contacts are searched, a contact's screen opens, the contact is invited to the current group,
 * and it is added and removed as a buddy.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    private AppTestSupport app;
    private ListView list;

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private List<String> aliases() {
        List<String> aliases = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            aliases.add(((ClientData) list.getAdapter().getItem(i)).getAlias());
        }
        return aliases;
    }

    /** Clicks the contact's row and shows the contact's screen that opens. */
    private ContactActivity open(String alias) {
        int row = aliases().indexOf(alias);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return app.launchStarted(ContactActivity.class);
    }

    @Test
    public void searchesOpensAddsAndRemovesABuddy() throws Exception {
        InMemoryClient test3 = app.connect("test3");
        ElvirixTabActivity tabs = app.login("test", "test");
        // Talk is of type 0, where any member may invite, and Test Three is none of its members
        app.service().getGroupListController().switchGroup(4, null);
        app.await("the switch to Talk", () -> app.service().getCurrentGroup() != null && app.service().getCurrentGroup().getGroupId() == 4);
        tabs.switchTab(4);
        app.idle();
        ContactListActivity contacts = (ContactListActivity) tabs.getLocalActivityManager().getCurrentActivity();
        list = (ListView) contacts.findViewById(R.id.searchUserResults);
        assertEquals(0, list.getAdapter().getCount());

        EditText search = (EditText) contacts.findViewById(R.id.searchUser);
        search.setText("test3");
        app.await("the search result", () -> aliases().equals(List.of("Test Three")));
        // Test Three has no position: the invite is the third row; it invites him, and neither follows nor adds a buddy
        ContactActivity invite = open("Test Three");
        ListView actions = (ListView) invite.findViewById(R.id.ContactControl);
        assertEquals(invite.getString(R.string.users_context_menu_invite), actions.getAdapter().getItem(2));
        actions.performItemClick(null, 2, 2);
        assertTrue(invite.isFinishing());
        app.close(invite);
        assertEquals("still the contact tab", 4, tabs.getTabHost().getCurrentTab());
        app.await("Test Three invited to Talk", () -> {
            MyGroup talk = test3.getGroupListController().getMyGroup(4);
            return talk != null && talk.rights.getStatus() == 2;
        });

        ContactActivity contact = open("Test Three");
        assertEquals("Test Three", ((TextView) contact.findViewById(R.id.ContactUserName)).getText().toString());
        CheckBox buddy = (CheckBox) contact.findViewById(R.id.ContactFavoriteMarker);
        assertFalse(buddy.isChecked());
        buddy.performClick();
        app.close(contact);

        search.setText("");
        app.await("the buddy list", () -> aliases().equals(List.of("Test Three")));
        contact = open("Test Three");
        buddy = (CheckBox) contact.findViewById(R.id.ContactFavoriteMarker);
        assertTrue(buddy.isChecked());
        buddy.performClick();
        app.close(contact);
        app.returnTo(tabs);
        app.await("an empty buddy list", () -> list.getAdapter().getCount() == 0);
    }
}
