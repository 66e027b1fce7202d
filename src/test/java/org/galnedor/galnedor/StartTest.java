package org.galnedor.galnedor;

import org.galnedor.galnedor.app.view.fragment.LoginScreen;
import org.galnedor.galnedor.app.view.fragment.SplashScreen;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void splashThenLogin() {
        launch();
        assertTrue(top() instanceof SplashScreen);
        waitFor(LoginScreen.class);
    }
}
