/*
 * Shows a payment dialog, creates an order through ServerApi on a worker thread, renders the
 * returned payUrl as a QR code, then polls the order until it is paid, the dialog is dismissed, or
 * the round limit is reached. Worker threads touch the UI only through main.post, and the
 * one-element finished array is the flag shared by the dismiss listener and the poll loop. onPaid
 * runs once payment is confirmed; when onFail is given, an error closes the dialog and calls it
 * instead of leaving the message shown.
 */
package com.ralnolio.qiuqian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

/** 打赏弹窗：调 /pay/create 拿二维码 → 弹窗展示 → 轮询 /pay/query。 */
public class PayFlow {

    public interface OnPaid { void paid(); }
    public interface OnFail { void fail(String msg); }

    public static void open(final Activity a, final String title, final double amount,
                            final OnPaid onPaid) {
        // With no onFail, errors stay shown inside the open dialog.
        open(a, title, amount, onPaid, null);
    }

    public static void open(final Activity a, final String title, final double amount,
                            final OnPaid onPaid, final OnFail onFail) {
        final Handler main = new Handler(Looper.getMainLooper());

        final LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(a, 22);
        box.setPadding(pad, pad, pad, dp(a, 8));

        TextView head = new TextView(a);
        head.setText("扫一扫，请一炷香");
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        head.setTextColor(0xFF8A1710);
        head.setGravity(Gravity.CENTER);
        box.addView(head);

        TextView amt = new TextView(a);
        amt.setText("¥ " + trimAmount(amount));
        amt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        amt.setTextColor(0xFFB3231C);
        amt.setGravity(Gravity.CENTER);
        amt.setPadding(0, dp(a, 6), 0, dp(a, 10));
        box.addView(amt);

        final ImageView qr = new ImageView(a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(a, 220), dp(a, 220));
        box.addView(qr, lp);

        final TextView status = new TextView(a);
        status.setText("正在准备香案…");
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        status.setTextColor(0xFF6E5044);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(a, 12), 0, 0);
        box.addView(status);

        // setCancelable(false) blocks back-press and outside taps, so the 取消 button or a dismiss
        // call is the only way to close; the null listener still dismisses.
        final AlertDialog dialog = new AlertDialog.Builder(a)
                .setView(box).setCancelable(false)
                .setNegativeButton("取消", null).create();
        // An array so the anonymous classes can change it; the listener, the tick and the poll
        // result all run on the main thread.
        final boolean[] finished = {false};
        // 取消 also ends the polling.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { finished[0] = true; }
        });
        dialog.show();

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("title", title);
                    body.put("amount", amount);
                    JSONObject r = ServerApi.post("/pay/create", body);
                    // A missing or false ok counts as failure, and msg has a default when the
                    // server sends none.
                    if (!r.optBoolean("ok")) {
                        final String msg = r.optString("msg", "支付通道还没接通");
                        main.post(new Runnable() { @Override public void run() {
                            status.setText(msg); qr.setVisibility(View.GONE);
                            if (onFail != null) { dialog.dismiss(); onFail.fail(msg); }
                        } });
                        return;
                    }
                    final String orderId = r.optString("orderId");
                    String payUrl = r.optString("payUrl");
                    // encodeQr returns null for an empty payUrl or any encoding error, which
                    // selects the no-QR branch below.
                    final Bitmap bmp = encodeQr(payUrl, dp(a, 220));
                    main.post(new Runnable() { @Override public void run() {
                        if (bmp != null) { qr.setImageBitmap(bmp); status.setText("用支付宝或微信扫这张码，付完自动放内容"); }
                        else { qr.setVisibility(View.GONE); status.setText("二维码没生成出来，稍后再试"); }
                        // Polling starts in both branches, on the main thread.
                        startPolling(a, main, orderId, status, dialog, finished, onPaid);
                    } });
                } catch (Throwable e) {
                    main.post(new Runnable() { @Override public void run() {
                        status.setText("连不上支付服务，检查网络后再试"); qr.setVisibility(View.GONE);
                        if (onFail != null) { dialog.dismiss(); onFail.fail("连不上支付服务，检查网络后再试"); }
                    } });
                }
            }
        }).start();
    }

    private static void startPolling(final Activity a, final Handler main, final String orderId,
                                     final TextView status, final AlertDialog dialog,
                                     final boolean[] finished, final OnPaid onPaid) {
        final int[] rounds = {0};
        // Holder that lets the inner Runnables reschedule tick; it is filled just before the first
        // post.
        final Runnable[] tickRef = new Runnable[1];
        Runnable tick = new Runnable() {
            @Override public void run() {
                // Once finished is set, the tick returns without rescheduling, which ends the
                // loop.
                if (finished[0]) return;
                // Post-increment lets rounds 0..100 through, so up to 101 queries; 2.5 s plus 100
                // waits of 3 s is about 302 s before request time. After the cutoff nothing is
                // rescheduled and the dialog stays open.
                if (rounds[0]++ > 100) {           // 最多约 5 分钟
                    status.setText("这单等太久了，关掉重新点一次"); return;
                }
                // The next tick is posted only after this query returns, so queries never overlap.
                new Thread(new Runnable() { @Override public void run() {
                    boolean paid = false;
                    try {
                        JSONObject b = new JSONObject(); b.put("orderId", orderId);
                        JSONObject r = ServerApi.post("/pay/query", b);
                        // Both ok and paid must be true; a failed request counts as unpaid and is
                        // simply retried.
                        paid = r.optBoolean("ok") && r.optBoolean("paid");
                    } catch (Throwable ignore) { paid = false; }
                    final boolean done = paid;
                    main.post(new Runnable() { @Override public void run() {
                        if (done) {
                            // Set before dismiss, so the dismiss listener setting it again changes
                            // nothing, and onPaid runs after the dialog closes.
                            finished[0] = true;
                            status.setText("香已上，正在说给你听…");
                            dialog.dismiss();
                            onPaid.paid();
                        } else {
                            main.postDelayed(tickRef[0], 3000);
                        }
                    } });
                } }).start();
            }
        };
        tickRef[0] = tick;
        main.postDelayed(tick, 2500);
    }

    private static String trimAmount(double amt) {
        // Whole amounts print without decimals, so 6.0 gives 6 while 6.5 gives 6.50; the 0.001
        // tolerance absorbs rounding error such as 5.9999.
        if (Math.abs(amt - Math.round(amt)) < 0.001) return String.valueOf(Math.round(amt));
        return String.format(Locale.CHINA, "%.2f", amt);
    }

    private static Bitmap encodeQr(String content, int size) {
        if (content == null || content.length() == 0) return null;
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // UTF-8 lets non-ASCII content encode; margin 1 keeps a thin quiet zone inside the
            // size.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // Copies the matrix row by row, black for set modules and white otherwise; index
            // y*size+x matches setPixels with stride size.
            int[] px = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    px[y * size + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            b.setPixels(px, 0, size, 0, 0, size, size);
            return b;
        } catch (Throwable e) { return null; }
    }

    /**
     * Converts density-independent pixels to screen pixels for this activity, truncating the
     * fraction.
     */
    static int dp(Activity a, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, a.getResources().getDisplayMetrics());
    }
}
