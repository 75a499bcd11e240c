/*
 * Seeds three phone contacts and runs the app's launch up to its main screen. It then draws that
 * screen into a bitmap and saves it as a PNG. Native graphics mode makes drawing into the Canvas
 * produce real pixels.
 */
package com.daltadex.contacts.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Start"): the stand-in phone holds a few contacts, the launcher runs
 * until the main screen shows, and target/screens/main.png is written.
 * mvn test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        addPhoneContact("张三", Phone.TYPE_MOBILE, "13800000001", Phone.TYPE_HOME, "010-88880000");
        addPhoneContact("李四", Phone.TYPE_MOBILE, "13900000002", Phone.TYPE_WORK, "021-55550000");
        addPhoneContact("Wang Wu", Phone.TYPE_MOBILE, "13700000003", Phone.TYPE_OTHER, "0755-1234567");
        DaltaDexMainUi main = launch();
        // A second activity is built from the launched one's intent and made visible, so its
        // window is attached and laid out. The decor view then has a nonzero size, which
        // Bitmap.createBitmap requires.
        main = Robolectric.buildActivity(DaltaDexMainUi.class, main.getIntent()).setup().visible().get();
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen shown: " + new File(dir, "main.png").getAbsolutePath());
    }
}
