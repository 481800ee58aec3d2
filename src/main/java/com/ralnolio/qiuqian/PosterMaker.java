/*
 * Renders three kinds of 1080×1440 share posters purely with Canvas drawing calls, and writes a
 * finished bitmap out as a PNG in the app cache. Each public build method paints a gradient
 * background and a red header, then lays out its text blocks from top to bottom. It threads a
 * running y baseline through helpers that return where the next block should start. drawQrCode
 * fills a bottom-right rectangle with a ZXing-encoded link, or with a placeholder when the link is
 * blank. drawWrapped breaks text by measured width, and wrap breaks it by a fixed character count.
 * Callers hand the returned bitmap to save, which names each file by the current time.
 */
package com.ralnolio.qiuqian;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 海报生成器：
 *  - 全部由 Canvas 绘制（无需任何图片资源）
 */
public class PosterMaker {

    /** 构建一张签文海报 Bitmap；downloadUrl 为 null 或空时二维码区域渲染占位。 */
    public static Bitmap build(Fortune f, String wisher, String downloadUrl) {
        // Every coordinate below is an absolute pixel position against this 1080×1440 size, so
        // changing W or H does not move the hard-coded y positions.
        int W = 1080;
        int H = 1440;
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 背景：纵向渐变（米金底纹）
        p.setShader(new LinearGradient(0, 0, 0, H,
                Color.parseColor("#FBF3E2"), Color.parseColor("#F0DFC0"),
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, p);
        p.setShader(null);

        // 顶部朱红色条
        p.setShader(new LinearGradient(0, 60, 0, 250,
                Color.parseColor("#B3231C"), Color.parseColor("#8C1710"),
                Shader.TileMode.CLAMP));
        // The bar is inset 60 px from the left, right and top edges, and spans y 60 to 250. The
        // gradient above uses the same y range, so the full red-to-dark range covers exactly the
        // bar.
        c.drawRect(60, 60, W - 60, 250, p);
        p.setShader(null);

        // 标题
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setColor(Color.parseColor("#F6E7C8"));
        tp.setTextSize(58);
        // drawText takes the baseline as y, so 168 and 218 put both header lines inside the red
        // bar.
        c.drawText("问神求签", W / 2f, 168, tp);
        tp.setTextSize(26);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        c.drawText("灵签卜算阁 · 六位神明坐镇", W / 2f, 218, tp);

        // 编号 + 签级
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setColor(Color.parseColor("#3A1A12"));
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        tp.setTextSize(40);
        c.drawText(f.number, 100, 350, tp);

        // Number and level share baseline 350; LEFT at x=100 and RIGHT at W-100 pin them to
        // opposite margins.
        tp.setTextAlign(Paint.Align.RIGHT);
        tp.setColor(Color.parseColor("#B3231C"));
        tp.setTextSize(32);
        c.drawText(f.level, W - 100, 350, tp);

        // 签诗（每句一行，居中）
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setColor(Color.parseColor("#3A1A12"));
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        tp.setTextSize(36);
        // Poem lines are neither wrapped nor capped, so a longer poem pushes everything below it
        // down. With four lines, the baselines are 440, 502, 564 and 626, and y leaves the loop at
        // 688.
        float y = 440;
        for (int i = 0; i < f.poem.size(); i++) {
            c.drawText(f.poem.get(i), W / 2f, y, tp);
            y += 62;
        }

        // 解签
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setTextSize(28);
        tp.setColor(Color.parseColor("#5A3325"));
        // The explanation starts 40 px below the poem and is wrapped to 880 px from x=100, with a
        // 46 px line height and at most 9 lines before the ellipsis. The return value is the next
        // free baseline.
        y = drawWrapped(c, f.explanation, 100, y + 40, W - 200, 46, 9, tp);

        // 落款
        y += 30;
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setColor(Color.parseColor("#8C1710"));
        tp.setTextSize(24);
        // The date is taken when the poster is drawn, not from the fortune.
        String date = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(new Date());
        // The signature sits at baseline 1130 or lower, and moves down only if the explanation ran
        // further. For example, y=900 becomes 930 after the gap above, and is raised to 1130.
        float sy = Math.max(y, 1130);
        c.drawText("求签者：" + wisher + "　签到：" + date, 100, sy, tp);
        tp.setColor(Color.parseColor("#9A8570"));
        tp.setTextSize(22);
        c.drawText("签文仅供个人参考", 100, sy + 44, tp);

        // 二维码区域（右下角）
        RectF qrRect = new RectF(W - 268, 1156, W - 88, 1336);
        // This check covers only null or empty. A whitespace-only URL takes the else branch, where
        // drawQrCode draws its own placeholder under the install caption.
        if (downloadUrl == null || downloadUrl.length() == 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(2);
            border.setColor(Color.parseColor("#C8A05A"));
            c.drawRoundRect(qrRect, 10, 10, border);
            Paint qp = new Paint(Paint.ANTI_ALIAS_FLAG);
            qp.setColor(Color.parseColor("#B3231C"));
            qp.setTextSize(22);
            qp.setTextAlign(Paint.Align.CENTER);
            c.drawText("下载地址待配置", W - 178, 1254, qp);
            qp.setColor(Color.parseColor("#9A8570"));
            qp.setTextSize(16);
            c.drawText("装上后扫码即得完整版", W - 178, 1290, qp);
        } else {
            drawQrCode(c, downloadUrl, qrRect);
            Paint qp = new Paint(Paint.ANTI_ALIAS_FLAG);
            qp.setColor(Color.parseColor("#8C1710"));
            qp.setTextSize(22);
            qp.setTextAlign(Paint.Align.CENTER);
            // Baseline 1376 keeps the caption below the white backing drawn by drawQrCode, which
            // extends 12 px past the rect to y 1348.
            c.drawText("扫码安装「静心解惑」", W - 178, 1376, qp);
        }

        return out;
    }

    /**
     * 今日宜忌海报：摘要 + 宜 / 忌 两段 + 节令说明 + 下载二维码。
     */
    public static Bitmap buildDaily(String dateText, String summary, List<String> yiList,
                                    List<String> jiList, String season, String downloadUrl) {
        int W = 1080;
        int H = 1440;
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);

        // 背景：纵向渐变
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, 0, H,
                Color.parseColor("#FBF3E2"), Color.parseColor("#F0DCBC"),
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, p);

        // 上半区朱红渐变
        Paint head = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Unlike the main poster, this header gradient runs diagonally from (0,0) to (W,300) and
        // fills the full width.
        head.setShader(new LinearGradient(0, 0, W, 300,
                Color.parseColor("#B3231C"), Color.parseColor("#8C1710"),
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, 300, head);

        // 日期 + 标题
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        tp.setColor(Color.parseColor("#F9EFD8"));
        tp.setTextSize(74);
        // Letter spacing is in ems, and it widens the gaps already written into the spaced title
        // string.
        tp.setLetterSpacing(0.28f);
        c.drawText("今 日 宜 忌", W / 2f, 152, tp);
        tp.setTextSize(26);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        tp.setColor(Color.parseColor("#EFDCB8"));
        c.drawText(dateText, W / 2f, 212, tp);

        // 摘要（最多两行）
        float summaryY = 386;
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        tp.setTextSize(30);
        tp.setColor(Color.parseColor("#5A3325"));
        // wrap needs a non-null summary. Only the first two 22-character pieces are drawn, and the
        // rest is dropped without an ellipsis. For example, 50 characters split into 22, 22 and 6,
        // and 44 of them are shown.
        String[] summaryLines = wrap(summary, 22);
        float cy = summaryY;
        for (int i = 0; i < summaryLines.length && i < 2; i++) {
            c.drawText(summaryLines[i], W / 2f, cy, tp);
            cy += 46;
        }

        // 宜
        float startY = 486;
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        tp.setTextSize(40);
        tp.setColor(Color.parseColor("#8C1710"));
        c.drawText("宜", 92, startY, tp);
        // drawItems starts 22 px under the heading baseline and returns the y after its last item.
        // The added 66 px is the gap before the 忌 heading.
        startY = drawItems(c, yiList, 92, startY + 22, Color.parseColor("#3A1A12"),
                Color.parseColor("#7A5B48")) + 66;

        // 忌
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        tp.setTextSize(40);
        tp.setColor(Color.parseColor("#7A3B33"));
        c.drawText("忌", 92, startY, tp);
        float afterJi = drawItems(c, jiList, 92, startY + 22, Color.parseColor("#3A1A12"),
                Color.parseColor("#7A5B48"));

        // 节令说明（位置限制在 1150~1272 之间）
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        sp.setTextAlign(Paint.Align.LEFT);
        sp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        sp.setTextSize(24);
        sp.setColor(Color.parseColor("#9A8570"));
        // Worked examples: afterJi 1000 gives 1052, which is raised to 1150; afterJi 1300 gives
        // 1352, which is capped to 1272.
        float seasonY = Math.max(afterJi + 52, 1150);
        if (seasonY > 1272) seasonY = 1272;
        c.drawText(season, 92, seasonY, sp);
        sp.setTextSize(20);
        c.drawText("宜忌只作方向，具体的事还得自己拿主意", 92, seasonY + 36, sp);

        // 二维码
        RectF qrRect = new RectF(W - 258, 1150, W - 92, 1316);
        // A null or blank URL is handled inside drawQrCode, so the caption is drawn either way.
        drawQrCode(c, downloadUrl, qrRect);
        Paint qp = new Paint(Paint.ANTI_ALIAS_FLAG);
        qp.setColor(Color.parseColor("#8C1710"));
        qp.setTextSize(21);
        qp.setTextAlign(Paint.Align.CENTER);
        c.drawText("扫码看今日", W - 175, 1352, qp);
        return out;
    }

    /** 逐条绘制 "标题||描述" 格式的条目：标题一行，有描述时下面再画一行；返回最后的 y 位置。 */
    private static float drawItems(Canvas c, List<String> items, float x, float startY, int titleColor, int bodyColor) {
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setTextAlign(Paint.Align.LEFT);
        t.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        t.setTextSize(32);
        t.setColor(titleColor);

        Paint b = new Paint(Paint.ANTI_ALIAS_FLAG);
        b.setTextAlign(Paint.Align.LEFT);
        b.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        b.setTextSize(22);
        b.setColor(bodyColor);

        // Each item advances y by 40 before its title. An item with a description then adds 26 to
        // the description baseline plus 6, 72 in total; an item without one adds 26, 66 in total.
        float y = startY;
        for (int i = 0; i < items.size(); i++) {
            String text = items.get(i);
            String title = text;
            String desc = "";
            int sep = text.indexOf("||");
            // Requiring sep > 0 means text starting with "||" keeps the whole string as its title.
            // Only the first "||" splits, so any later ones stay in desc.
            if (sep > 0) {
                title = text.substring(0, sep);
                desc = text.substring(sep + 2);
            }
            y += 40;
            c.drawText(title, x, y, t);
            if (desc.length() > 0) {
                y += 26;
                c.drawText(desc, x, y, b);
                y += 6;
            } else {
                y += 26;
            }
        }
        return y;
    }

    /** 简单按字数折成多行（不做复杂排版） */
    private static String[] wrap(String text, int perLine) {
        // Ceiling division gives the piece count. For example, len 45 with perLine 22 gives 3
        // pieces, [0,22), [22,44) and [44,45). Empty text gives an empty array, and perLine must
        // be positive.
        int len = text.length();
        int size = (len + perLine - 1) / perLine;
        String[] out = new String[size];
        for (int i = 0; i < size; i++) {
            int s = i * perLine;
            int e = Math.min(len, s + perLine);
            out[i] = text.substring(s, e);
        }
        return out;
    }

    /** 祝福海报：浅色复古底 + 居中愿语 + 祈愿人 + 二维码 */
    public static Bitmap buildBlessing(String wisher, List<String> verses, String downloadUrl) {
        int W = 1080;
        int H = 1440;
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);

        // 浅色底纹
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, 0, H,
                Color.parseColor("#FBF3E2"), Color.parseColor("#F2E1C4"),
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, p);

        // 顶部朱红条 + 「祈 福」大字
        Paint head = new Paint(Paint.ANTI_ALIAS_FLAG);
        head.setShader(new LinearGradient(0, 0, W, 330,
                Color.parseColor("#B3231C"), Color.parseColor("#8C1710"),
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, 330, head);

        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setColor(Color.parseColor("#F9EFD8"));
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        tp.setTextSize(84);
        tp.setLetterSpacing(0.30f);
        c.drawText("祈 福", W / 2f, 168, tp);
        tp.setTextSize(32);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        tp.setColor(Color.parseColor("#EFDCB8"));
        c.drawText("心香一炷 · 愿有所归", W / 2f, 236, tp);

        // 愿语
        float y = 430;
        // Alignment is still CENTER from the header paint, so verses are centered on W/2.
        tp.setColor(Color.parseColor("#3A1A12"));
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        tp.setTextSize(44);
        // Verses are neither wrapped nor capped, and step 82 px from 430. An eighth verse lands at
        // 1004, just above the fixed closing line at 1010.
        for (int i = 0; i < verses.size(); i++) {
            c.drawText(verses.get(i), W / 2f, y, tp);
            y += 82;
        }

        // 底部短句
        tp.setTextSize(26);
        tp.setColor(Color.parseColor("#9A8570"));
        c.drawText("愿以此愿，与众同祈", W / 2f, 1010, tp);

        // 二维码
        RectF qrRect = new RectF(W - 268, 1156, W - 88, 1336);
        drawQrCode(c, downloadUrl, qrRect);
        Paint qp = new Paint(Paint.ANTI_ALIAS_FLAG);
        qp.setColor(Color.parseColor("#8C1710"));
        qp.setTextSize(22);
        qp.setTextAlign(Paint.Align.CENTER);
        c.drawText("扫码同祈 · 静心解惑", W - 178, 1376, qp);

        // 底部落款
        Paint left = new Paint(Paint.ANTI_ALIAS_FLAG);
        left.setColor(Color.parseColor("#5A3325"));
        left.setTextSize(28);
        left.setTextAlign(Paint.Align.LEFT);
        String date = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(new Date());
        // The signature baseline 1150 sits beside the QR square, whose white backing begins at x
        // 800.
        c.drawText("祈愿人：" + wisher + "　" + date, 100, 1150, left);
        left.setTextSize(22);
        left.setColor(Color.parseColor("#9A8570"));
        c.drawText("愿语仅供参考，愿你一切安好", 100, 1194, left);
        return out;
    }

    /**
     * 用 ZXing 把内容编码成二维码，逐格居中绘制到 rect 里。
     * content 为 null / 空白时改画「待配置」占位框。
     */
    private static void drawQrCode(Canvas c, String content, RectF rect) {
        // trim makes whitespace-only content count as blank, so callers can pass any string.
        if (content == null || content.trim().length() == 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(2);
            border.setColor(Color.parseColor("#C8A05A"));
            c.drawRoundRect(rect, 10, 10, border);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextAlign(Paint.Align.CENTER);
            p.setColor(Color.parseColor("#B3231C"));
            p.setTextSize(20);
            c.drawText("下载地址待配置", rect.centerX(), rect.centerY() - 4, p);
            p.setColor(Color.parseColor("#9A8570"));
            p.setTextSize(16);
            c.drawText("配上链接即出二维码", rect.centerX(), rect.centerY() + 28, p);
            return;
        }

        // The QR square is the shorter side of rect, truncated to int.
        int size = (int) Math.min(rect.width(), rect.height());
        // 外层白底衬一下，防二维码边缘跟底色混在一起
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.WHITE);
        // The white backing extends 12 px beyond rect on every side, and stays under the error
        // text if encoding fails.
        c.drawRoundRect(new RectF(rect.left - 12, rect.top - 12, rect.right + 12, rect.bottom + 12), 12, 12, bg);

        Map<EncodeHintType, Object> hints = new HashMap<>();
        // MARGIN 1 keeps a one-module quiet zone inside the square, and the white backing adds
        // more around it.
        hints.put(EncodeHintType.MARGIN, 1);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            // ZXing scales the code to at least size×size, so usually cell equals size and pixel
            // is 1. If the code needs more modules than size, the matrix is wider, and pixel drops
            // below 1 so the drawing still fits the square.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int cell = matrix.getWidth();
            float pixel = size / (float) cell;
            // The origin centers the square in rect when rect is not square. Both rects used here
            // are square, so the offset is 0.
            float originX = rect.left + (rect.width() - size) / 2f;
            float originY = rect.top + (rect.height() - size) / 2f;
            Paint cellPaint = new Paint();
            cellPaint.setColor(Color.parseColor("#26100C"));
            for (int ix = 0; ix < cell; ix++) {
                for (int iy = 0; iy < matrix.getHeight(); iy++) {
                    if (matrix.get(ix, iy)) {
                        c.drawRect(originX + ix * pixel, originY + iy * pixel,
                                originX + (ix + 1) * pixel, originY + (iy + 1) * pixel, cellPaint);
                    }
                }
            }
        } catch (Throwable t) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.parseColor("#B3231C"));
            p.setTextSize(20);
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText("二维码生成失败", rect.centerX(), rect.centerY(), p);
        }
    }

    /** 简单折行 + 溢出省略（行数上限 maxLines） */
    private static float drawWrapped(Canvas c, String text, float x, float y, float width, float lineH, int maxLines, Paint p) {
        // Null or empty text draws nothing and returns y unchanged.
        if (text == null || text.length() == 0) return y;
        StringBuilder line = new StringBuilder();
        int lines = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                c.drawText(line.toString(), x, y, p);
                line.setLength(0); y += lineH; lines++;
            } else {
                line.append(ch);
                float w = p.measureText(line.toString());
                // line.length() > 1 lets a single glyph wider than width be kept on its own line
                // instead of never being placed. On overflow, the last char is removed and then
                // starts the next line.
                if (w > width && line.length() > 1) {
                    line.deleteCharAt(line.length() - 1);
                    c.drawText(line.toString(), x, y, p);
                    y += lineH; line.setLength(0); line.append(ch); lines++;
                }
            }
            // This is checked after every char, so once maxLines lines are drawn, the ellipsis
            // goes on the following line. For example, from y 728 with lineH 46 and 9 lines, the
            // ellipsis sits at 1142 and 1188 is returned.
            if (lines >= maxLines) {
                c.drawText("……", x, y, p);
                y += lineH;
                return y;
            }
        }
        // Any unfinished last line is flushed here. The returned y is always the baseline after
        // the last drawn line.
        if (line.length() > 0) {
            c.drawText(line.toString(), x, y, p);
            y += lineH;
        }
        return y;
    }

    /** 保存到 cache/share 目录，返回生成的 PNG 文件 */
    public static File save(Context ctx, Bitmap bmp) throws Exception {
        // The file goes under the app's cache directory in a "share" folder. If the folder cannot
        // be created, the caller gets an exception.
        File dir = new File(ctx.getCacheDir(), "share");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("创建缓存目录失败");
        }
        // The name comes from the current millis, so two saves in the same millisecond give the
        // same name and the later one overwrites the first.
        File file = new File(dir, "ralnolio_" + System.currentTimeMillis() + ".png");
        FileOutputStream os = new FileOutputStream(file);
        try {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
        } finally {
            // Closing in finally releases the stream even when compress or flush throws, and the
            // exception still reaches the caller.
            os.close();
        }
        return file;
    }
}
