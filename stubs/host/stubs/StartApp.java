package stubs;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.telrinia.telrinia.R;
import com.wenchao.cardstack.CardStack;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the app under Robolectric as a device would. Robolectric creates the
 * application from the manifest; this starts the game server stand-in first, hands the billing
 * stand-in to bindService, launches the launcher activity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @Test
    public void start() throws Exception {
        Device.installBilling(new BillingService(RuntimeEnvironment.getApplication(), server));
        Device.settle();
        AppCompatActivity main = (AppCompatActivity) Device.launch().get();

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        CardStack cards = Device.find(main.findViewById(R.id.drawer_layout), CardStack.class);
        TextView top = (TextView) cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.text);
        System.out.println("Top card: " + top.getText());
        Menu menu = Device.find(main.getWindow().getDecorView(), Toolbar.class).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu item: " + menu.getItem(i).getTitle());
            }
        }
    }
}
