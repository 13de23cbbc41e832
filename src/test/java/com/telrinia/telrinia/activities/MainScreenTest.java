/*
 * Walks the main screen through the navigation drawer. The home item opens the drawer, and each
 * entry closes it, sets the action bar title, shows that screen's list or cards and changes the
 * menu. The filter and help items are visible only on Play, and help starts HelpActivity. slide is
 * called after each drawer change, because the drawer's animation would not otherwise finish.
 */
package com.telrinia.telrinia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.telrinia.telrinia.AppTest;
import com.telrinia.telrinia.R;
import com.wenchao.cardstack.CardStack;

import org.junit.Test;

import java.time.Duration;

import stubs.Device;

public class MainScreenTest extends AppTest {

    /** Lets the drawer's slide run to its end; Robolectric draws no frames that would drive it. */
    private static void slide(DrawerLayout drawer) throws Exception {
        // Moving the main looper's clock one second ahead covers the slide's duration, and
        // computeScroll then applies the drawer's final position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        Device.settle();
    }

    @Test
    public void theDrawerSwitchesScreensAndTheMenuFollows() throws Exception {
        MainActivity main = launchMain().get();
        assertEquals("Play", main.getSupportActionBar().getTitle());
        // Play is the first screen, and the card stack shows the starter deck's three cards.
        assertEquals(3, find(main, CardStack.class).getChildCount());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Home reaches NavigationDrawerFragment's onOptionsItemSelected, which opens the drawer
        // since it was closed.
        shadowOf(main).clickMenuItem(android.R.id.home);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.navigation_drawer)));

        // Choosing My Decks closes the drawer and invalidates the menu, so the filter and help
        // items are rebuilt as hidden.
        choose(main, 1);
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.navigation_drawer)));
        assertEquals("My Decks", main.getSupportActionBar().getTitle());
        assertNotNull(main.findViewById(R.id.decks_list));
        assertFalse(menu(main).findItem(R.id.action_filter).isVisible());
        assertFalse(menu(main).findItem(R.id.action_help).isVisible());

        choose(main, 2);
        assertEquals("Store", main.getSupportActionBar().getTitle());
        assertNotNull(main.findViewById(R.id.store_list));
        assertFalse(menu(main).findItem(R.id.action_filter).isVisible());

        // Returning to Play restores both menu items, and the help item must start HelpActivity.
        choose(main, 0);
        assertEquals("Play", main.getSupportActionBar().getTitle());
        Menu menu = menu(main);
        assertTrue(menu.findItem(R.id.action_filter).isVisible());
        assertTrue(menu.findItem(R.id.action_help).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.action_help));
        assertEquals(HelpActivity.class.getName(), started().getComponent().getClassName());
    }
}
