/*
 * Starts MainActivity, waits for LoginScreen, draws the window's decor view into an ARGB_8888
 * bitmap of the same size and writes it as a PNG. It then walks the top fragment's view tree and
 * prints the text of every shown TextView. Native graphics mode makes Robolectric draw real
 * pixels, so the PNG holds the rendered screen.
 */
package org.galnedor.galnedor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.galnedor.galnedor.app.view.fragment.LoginScreen;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: MainActivity under Robolectric against the stand-in backend. Leaves
 * target/start.png of the screen it reached and prints that screen's texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        System.out.println("Backend: " + server.getUrl());
        launch();
        waitFor(LoginScreen.class);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress throws; the target folder must
        // already exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + top().getClass().getSimpleName() + ", screenshot: target/start.png");
        printTexts(top().getView());
    }

    private void printTexts(View view) {
        // isShown also checks ancestors, so text inside a hidden parent is skipped even though the
        // recursion still enters that parent.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead; a field with no hint prints
            // "[null]".
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
