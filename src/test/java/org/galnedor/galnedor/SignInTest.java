package org.galnedor.galnedor;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SignInTest extends AppTestBase {
    @Test
    public void loginOpensHomeWithTheAccountInTheSideMenu() {
        String name = registerUser();
        login(name, "secret1");
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(name + "@mail.test", ((TextView) activity.findViewById(R.id.tvnEmail)).getText().toString());
    }
}
