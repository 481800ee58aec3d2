/*
 * Builds the whole screen in code and runs one flow. The question picks a deity through
 * Deity.pick, and a random level is drawn. AiClient then asks for a slip, and FortuneParser turns
 * the reply into the shared fortune field. Only a successful reply reveals the after panel, so
 * explain() and the three share buttons always find pick and fortune set. explain() goes through
 * PayFlow and starts a second AiClient request only from its paid callback. The share buttons
 * render a PosterMaker Bitmap and pass it to share().
 */
package com.ralnolio.qiuqian;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** 入口：填信息求签 → 显示签文 → 请香看解惑 → 分享三种海报。界面全在代码里搭。 */
public class MainActivity extends Activity {

    /** 海报上二维码的下载地址；留空时海报画「下载地址待配置」占位。 */
    public static String downloadUrl = "";
    /** 解惑的香资（元）。 */
    static final double EXPLAIN_PRICE = 6.6;
    // 今日宜忌海报的节令短句，按 冬(12–2月) 春 夏 秋 排。
    private static final String[] SEASONS = {
            "冬令收藏，宜静养蓄力，缓缓图之", "春令生发，宜顺势起步，莫负好时光",
            "夏令长养，宜勤勉不躁，心静自然凉", "秋令收敛，宜盘点收成，留有余地"};

    private final AiClient ai = new AiClient();
    /**
     * Package-visible so MainActivityTest can fill the inputs and read the views and buttons
     * directly.
     */
    EditText nameIn, genderIn, birthdayIn, questionIn;
    TextView deityView, slipView, explainView;
    Button drawBtn, explainBtn, posterBtn, dailyBtn, blessBtn;
    // 抽到签之后才露出来的按钮区。
    LinearLayout after;
    /**
     * Replaced at the start of every draw(), before the server answers; explain() reads the deity
     * name from it.
     */
    Deity.Pick pick;
    /**
     * Null until the first successful draw and replaced only on success, so after a failed redraw
     * it still holds the previous slip while the panel stays hidden.
     */
    Fortune fortune;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = PayFlow.dp(this, 18);
        box.setPadding(pad, pad, pad, pad);

        // Each helper appends to the box it is given, so the call order here is the top-to-bottom
        // order on screen.
        nameIn = input(box, "姓名");
        genderIn = input(box, "性别");
        birthdayIn = input(box, "出生日期（如 1990-05-12）");
        questionIn = input(box, "所求之事");
        drawBtn = button(box, "求签", new View.OnClickListener() {
            @Override public void onClick(View v) { draw(); }
        });
        deityView = text(box, 17, 0xFF8A1710);
        slipView = text(box, 15, 0xFF3A1A12);

        after = new LinearLayout(this);
        after.setOrientation(LinearLayout.VERTICAL);
        // Starts hidden so that explain and the share buttons, which all dereference fortune,
        // cannot be tapped before a slip exists.
        after.setVisibility(View.GONE);
        box.addView(after);
        explainBtn = button(after, "请一炷香，看解惑", new View.OnClickListener() {
            @Override public void onClick(View v) { explain(); }
        });
        explainView = text(after, 15, 0xFF5A3325);
        posterBtn = button(after, "分享签文海报", new View.OnClickListener() {
            // The name is read when the button is tapped, so an edit made after drawing shows on
            // the poster.
            @Override public void onClick(View v) { share(PosterMaker.build(fortune, nameIn.getText().toString(), downloadUrl)); }
        });
        dailyBtn = button(after, "分享今日宜忌", new View.OnClickListener() {
            @Override public void onClick(View v) {
                String today = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date());
                // MONTH runs 0–11; adding 1 and taking %12 puts December at 0, so /3 gives 0 for
                // Dec–Feb, 1 for Mar–May, 2 for Jun–Aug and 3 for Sep–Nov, the order of SEASONS.
                // August: 7+1=8, 8%12=8, 8/3=2, the summer line.
                String season = SEASONS[(Calendar.getInstance().get(Calendar.MONTH) + 1) % 12 / 3];
                share(PosterMaker.buildDaily(today, fortune.explanation, fortune.yi, fortune.ji, season, downloadUrl));
            }
        });
        blessBtn = button(after, "分享祈福海报", new View.OnClickListener() {
            @Override public void onClick(View v) { share(PosterMaker.buildBlessing(nameIn.getText().toString(), fortune.poem, downloadUrl)); }
        });

        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);
    }

    /** 求签：按所问选神、抽签等，请服务器写签文。 */
    void draw() {
        // Trimmed once and reused for the pick, the prompt and fortune.question, so all three see
        // the same text.
        final String question = questionIn.getText().toString().trim();
        pick = Deity.pick(question);
        // The level is drawn here on the device and put into the prompt; it also goes to the
        // parser, which per RulesTest keeps a level written in the reply instead.
        final String level = Deity.randomLevel();
        deityView.setText(pick.deity.name + "：" + pick.deity.line + "\n所问：" + pick.category);
        slipView.setText("正在请" + pick.deity.name + "赐签…");
        // Clearing the old explanation and hiding the panel keeps the previous slip's buttons out
        // of reach while the new request runs.
        explainView.setText("");
        after.setVisibility(View.GONE);
        ai.generate(AiClient.fortuneSystem(pick.deity.name, level),
                AiClient.fortuneUser(nameIn.getText().toString(), genderIn.getText().toString(),
                        birthdayIn.getText().toString(), question, level),
                900, new AiClient.Callback() {
                    @Override public void onSuccess(String content) {
                        fortune = FortuneParser.parse(content, level);
                        // Stored on the fortune so a later explain() asks about this draw's
                        // question even if the input is edited afterwards.
                        fortune.question = question;
                        // Layout: number · level, a blank line, the poem one line each, the
                        // reading under 白话解签, then 宜 and 忌 items joined with full-width
                        // semicolons.
                        slipView.setText(fortune.number + " · " + fortune.level + "\n\n"
                                + TextUtils.join("\n", fortune.poem) + "\n\n白话解签\n" + fortune.explanation
                                + "\n\n宜：" + TextUtils.join("；", fortune.yi)
                                + "\n忌：" + TextUtils.join("；", fortune.ji));
                        after.setVisibility(View.VISIBLE);
                    }
                    @Override public void onFailure(String message) { slipView.setText(message); }
                });
    }

    /** 解惑：先过打赏弹窗，付了才请同一位神把细处说透。 */
    void explain() {
        // One callback takes both the AI result and a payment failure, so every outcome of a tap
        // ends in explainView.
        final AiClient.Callback show = new AiClient.Callback() {
            @Override public void onSuccess(String content) { explainView.setText(content); }
            @Override public void onFailure(String message) { explainView.setText(message); }
        };
        // No AI request starts until PayFlow calls paid(); each tap opens a new payment, and the
        // old explanation stays on screen until then.
        PayFlow.open(this, "解惑 · " + pick.deity.name, EXPLAIN_PRICE, new PayFlow.OnPaid() {
            @Override public void paid() {
                explainView.setText("正在请" + pick.deity.name + "细说…");
                // Question, level, reading and items come from fortune rather than the inputs, so
                // the prompt matches the slip that was paid for; name, gender and birthday are
                // read fresh.
                ai.generate(AiClient.explainSystem(pick.deity.name),
                        AiClient.explainUser(nameIn.getText().toString(), genderIn.getText().toString(),
                                birthdayIn.getText().toString(), fortune.question, fortune.level,
                                fortune.explanation, TextUtils.join("；", fortune.yi), TextUtils.join("；", fortune.ji)),
                        900, show);
            }
        }, new PayFlow.OnFail() {
            @Override public void fail(String msg) { show.onFailure(msg); }
        });
    }

    /** 存成 PNG，经 FileProvider 交给分享面板。 */
    private void share(Bitmap poster) {
        try {
            // Saving or building the URI may throw; any exception ends as a short toast with its
            // message, and no share sheet opens.
            File file = PosterMaker.save(this, poster);
            // Must equal the authority the app declares for its FileProvider; MainActivityTest
            // expects com.ralnolio.qiuqian.fileprovider.
            Uri uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "分享海报"));
        } catch (Exception e) {
            Toast.makeText(this, "海报没存下来：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private EditText input(LinearLayout box, String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        box.addView(e);
        return e;
    }

    private Button button(LinearLayout box, String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(0xFF3A1A12);
        b.setBackgroundColor(getResources().getColor(R.color.brand_gold));
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = PayFlow.dp(this, 10);
        box.addView(b, lp);
        return b;
    }

    private TextView text(LinearLayout box, int sp, int color) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setPadding(0, PayFlow.dp(this, 10), 0, 0);
        box.addView(t);
        return t;
    }
}
