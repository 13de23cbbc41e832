package com.telrinia.telrinia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinia.telrinia.activities.MainActivity;
import com.telrinia.telrinia.classes.Deck;
import com.wenchao.cardstack.CardStack;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.BillingService;
import stubs.Device;
import stubs.GameServer;

/**
 * Each test starts on a fresh install: Robolectric has created the application, whose start-up
 * calls reach the game server stand-in; the unpaid billing stand-in is behind bindService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @Before
    public void startDevice() throws Exception {
        Device.installBilling(new BillingService(RuntimeEnvironment.getApplication(), server));
        Device.settle();
    }

    @After
    public void finishCalls() throws Exception {
        Device.settle();
    }

    @SuppressWarnings("unchecked")
    protected static ActivityController<MainActivity> launchMain() throws Exception {
        return (ActivityController<MainActivity>) Device.launch();
    }

    protected static <T extends View> T find(Activity activity, Class<T> type) {
        return Device.find(activity.getWindow().getDecorView(), type);
    }

    protected static Menu menu(Activity activity) {
        return find(activity, Toolbar.class).getMenu();
    }

    /** Chooses an entry of the navigation drawer: 0 Play, 1 My Decks, 2 Store. */
    protected static void choose(MainActivity main, int position) throws Exception {
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, position, position);
        Device.settle();
    }

    /** The activity that the app asked to start last. */
    protected static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static Deck deck(String name) {
        return Deck.find(Deck.class, "name = ?", name).get(0);
    }

    /** Drags the top card dx pixels sideways and lets go. */
    protected static void swipe(CardStack cards, float dx) throws Exception {
        long now = SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200 + dx, 200, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 200 + dx, 200, 0));
        Device.settle();
    }

    /** Confirms the dialog on screen. */
    protected static void confirmDialog() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
    }

    /** How many requests of the action the server stand-in has kept so far. */
    protected static int sent(String action) {
        return server.kept(action).size();
    }

    /** The question id of the last request of the action. */
    protected static String lastSent(String action) {
        List<Map<String, String>> kept = server.kept(action);
        return kept.get(kept.size() - 1).get("questionID");
    }
}
