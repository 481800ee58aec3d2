/*
 * Drives MainActivity through its buttons under Robolectric, with a fresh AppServer on a free port
 * and a fresh activity with filled inputs for every test. Background replies reach the activity
 * only while the paused main looper runs, which until() does. The tests cover a drawn slip, a
 * network failure and an explanation gated on payment. They also cover the three posters, whose
 * PNGs are read back through the FileProvider URI and checked by size and sample pixels.
 */
package com.ralnolio.qiuqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppServer;

/** The jobs, run from the launcher Activity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Contains 考研, which sends Deity.pick to WENCHANG; AppServer puts the question into the first
     * poem line.
     */
    static final String QUESTION = "今年考研能不能上岸";

    AppServer server;
    MainActivity activity;

    @Before public void start() throws Exception {
        // FileProvider caches its roots per authority in a static map, and each test has a new cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Port 0 lets the system pick a free port; ServerApi.base is static, so it is aimed at
        // this server before any button is tapped.
        server = new AppServer(0);
        ServerApi.base = "http://localhost:" + server.port();
        // setup() takes the activity through create, start and resume, so the views read below
        // exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.nameIn.setText("林小满");
        activity.genderIn.setText("女");
        activity.birthdayIn.setText("1998-03-21");
        activity.questionIn.setText(QUESTION);
    }

    @After public void stop() { server.stop(); }

    /** Runs the main looper on a fake clock while background threads answer; false after ms of real time. */
    static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (done.getAsBoolean()) return true;
            // Each pass advances the main looper's fake clock by 100 ms and runs what is due, then
            // sleeps 10 ms of real time so server and client threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    void drawSlip() throws InterruptedException {
        activity.drawBtn.performClick();
        // fortune turns non-null only in draw()'s success callback, so this waits up to 30 s for a
        // parsed slip.
        assertTrue(until(() -> activity.fortune != null, 30000));
    }

    @Test public void drawsASlipForTheQuestion() throws Exception {
        assertEquals("静心解惑", activity.getString(R.string.app_name));
        assertEquals(0xFFC8A05A, activity.getResources().getColor(R.color.brand_gold));
        drawSlip();
        Deity deity = Deity.pick(QUESTION).deity;
        assertEquals(Deity.WENCHANG, deity);
        assertTrue(activity.deityView.getText().toString().startsWith("文昌帝君：" + deity.line));
        String slip = activity.slipView.getText().toString();
        // AppServer answers with four quoted poem lines and three 宜 and three 忌 bullets, which
        // these size checks rely on.
        assertEquals(4, activity.fortune.poem.size());
        assertTrue(activity.fortune.poem.get(0).contains(QUESTION));
        assertTrue(slip.startsWith(activity.fortune.number + " · " + activity.fortune.level));
        assertTrue(slip.contains(activity.fortune.explanation));
        for (String line : activity.fortune.poem) assertTrue(slip.contains(line));
        assertEquals(3, activity.fortune.yi.size());
        assertEquals(3, activity.fortune.ji.size());
        for (String item : activity.fortune.yi) assertTrue(slip.contains(item));
        for (String item : activity.fortune.ji) assertTrue(slip.contains(item));
    }

    @Test public void noServerShowsAiClientsMessage() throws Exception {
        // With the server gone the connection fails; the text checked is what AiClient reports,
        // and the panel stays GONE because the success callback never ran.
        server.stop();
        activity.drawBtn.performClick();
        assertTrue(until(() -> activity.slipView.getText().toString().contains("网络"), 30000));
        assertEquals("网络连接被中断，正在重试", activity.slipView.getText().toString());
        assertEquals(android.view.View.GONE, activity.after.getVisibility());
    }

    @Test public void explanationOnlyAfterPayment() throws Exception {
        drawSlip();
        activity.explainBtn.performClick();
        // An entry in orders means /pay/create was called and the pay dialog is waiting.
        assertTrue(until(() -> !server.orders.isEmpty(), 10000));
        // A condition that never holds just runs the looper for 2 s, giving any polling time to
        // act while the order is unpaid.
        until(() -> false, 2000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // AppServer's explanation starts with ①, so its absence shows nothing was requested before
        // payment.
        assertFalse(activity.explainView.getText().toString().contains("①"));

        server.markPaid(server.orders.keySet().iterator().next());
        assertTrue(until(() -> activity.explainView.getText().toString().contains("⑤"), 30000));
        String[] lines = activity.explainView.getText().toString().split("\n");
        assertEquals(5, lines.length);
        // Each of the five lines starts with its own circled number; substring(i, i + 1) takes
        // one, as each is a single char.
        for (int i = 0; i < 5; i++) assertTrue(lines[i].startsWith("①②③④⑤".substring(i, i + 1)));
    }

    /** Taps the button and reads back the PNG that the chooser hands on. */
    Bitmap share(Button button) throws Exception {
        drawSlip();
        button.performClick();
        // The next started activity is the chooser; the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralnolio.qiuqian.fileprovider", uri.getAuthority());
        // Reading through the content resolver goes through FileProvider, which is why start()
        // clears its cache.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            Bitmap png = BitmapFactory.decodeStream(in);
            assertEquals(1080, png.getWidth());
            assertEquals(1440, png.getHeight());
            return png;
        }
    }

    @Test public void sharesTheSlipPosterWithTheWholeReading() throws Exception {
        Bitmap png = share(activity.posterBtn);
        // The reading's first line (baseline 728 under four poem lines) starts at the left margin x = 100.
        int inMargin = 0, atMargin = 0;
        // Scans 35 rows by 200 columns just above that baseline; pixels with red under 0xB0 count
        // as ink, split at x = 95 into margin and text.
        for (int y = 700; y < 735; y++) {
            for (int x = 0; x < 200; x++) {
                if (Color.red(png.getPixel(x, y)) < 0xB0) {
                    if (x < 95) inMargin++; else atMargin++;
                }
            }
        }
        assertEquals(0, inMargin);
        assertTrue(atMargin > 0);
    }

    static boolean vermilion(int pixel) { return Color.red(pixel) > 0x80 && Color.green(pixel) < 0x40; }

    @Test public void sharesTheDailyPoster() throws Exception {
        Bitmap png = share(activity.dailyBtn);
        // Its red head ends at y = 300, the blessing poster's at 330.
        assertTrue(vermilion(png.getPixel(540, 280)));
        assertFalse(vermilion(png.getPixel(540, 320)));
    }

    @Test public void sharesTheBlessingPoster() throws Exception {
        assertTrue(vermilion(share(activity.blessBtn).getPixel(540, 320)));
    }
}
