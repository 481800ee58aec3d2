/*
 * Sends a system prompt and a user prompt to the server route /ai/chat through ServerApi.post on a
 * new background thread, then reports the result once on the main looper through Callback.
 * generate loops over requestOnce. requestOnce sorts each failure into Retryable, which makes the
 * loop wait and try again with a smaller token limit, or a plain exception, which ends the loop at
 * once. The static builders make the prompt pairs for drawing a sign (fortuneSystem with
 * fortuneUser) and for the follow-up explanation (explainSystem with explainUser). Both user
 * prompts carry today's date.
 */
package com.ralnolio.qiuqian;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 签诗 / 解签：经自己的服务器（/ai/chat）生成。
 *
 * 服务端忙、限流、超时、断线都悄悄重试，中间隔着渐长的等待；
 * 重试用尽或遇到重试无用的错误，才给一句实在话。
 */
public class AiClient {

    /**
     * Each generate call reaches exactly one of these methods, posted to the main thread.
     * onSuccess gets only non-empty content, and onFailure gets the message of the last failure.
     */
    public interface Callback {
        void onSuccess(String content);
        void onFailure(String message);
    }

    static final int CONNECT_TIMEOUT_MS = 20000;
    static final int READ_TIMEOUT_MS = 90000;
    /**
     * Attempts are indexed 0 to 5 and no sleep follows the last one. So only the first five
     * BACKOFF_MS entries are read, and the waits add up to at most 600+1200+2000+3000+4000 = 10800
     * ms.
     */
    private static final int MAX_ATTEMPTS = 6;
    // 第 i 次失败后等待 BACKOFF_MS[i] 毫秒；末轮失败不等待。
    private static final long[] BACKOFF_MS = {600, 1200, 2000, 3000, 4000, 5000};

    /** 值得悄悄再来一回的失败；重试无用的错误抛普通异常。 */
    private static class Retryable extends Exception {
        Retryable(String m) { super(m); }
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    public void generate(final String system, final String user,
                         final int maxTokens, final Callback callback) {
        new Thread(new Runnable() {
            public void run() {
                String content = null;
                String err = "网络不通，请检查手机网络";
                // A zero or negative maxTokens becomes 900 before the first attempt.
                int want = maxTokens > 0 ? maxTokens : 900;
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        content = requestOnce(system, user, want);
                        break;
                    } catch (Retryable r) {
                        err = r.getMessage();
                        // 重试时把长度上限收紧一些，但不低于 520。
                        want = Math.max(520, (int) (want * 0.8));
                        if (i < MAX_ATTEMPTS - 1) {
                            // If interrupted while waiting, the thread sets its interrupt flag
                            // again and stops retrying. The callback then gets the message of the
                            // Retryable just caught.
                            try { Thread.sleep(BACKOFF_MS[i]); }
                            catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                        }
                    } catch (Throwable t) {
                        // Any other exception ends the loop without a retry. A null message falls
                        // back to the generic text.
                        err = t.getMessage() != null ? t.getMessage() : "请求失败";
                        break;
                    }
                }
                // The anonymous Runnable can only capture final locals, so the outcome is copied
                // into final variables here.
                final String ok = content;
                final String bad = err;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (ok != null && ok.length() > 0) callback.onSuccess(ok);
                        else callback.onFailure(bad);
                    }
                });
            }
        }).start();
    }

    /** 单次请求。可重试的错误抛 Retryable（让上层悄悄再来），想立刻报死症的直接抛普通异常。 */
    private String requestOnce(String system, String user, int maxTokens) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("system", system == null ? "" : system);
        payload.put("user", user == null ? "" : user);
        // The same 900 default is applied again, so requestOnce stays correct when called with any
        // value.
        payload.put("maxTokens", maxTokens > 0 ? maxTokens : 900);

        JSONObject res;
        try {
            // SocketTimeoutException and UnknownHostException are both subclasses of IOException,
            // so their catch clauses must come before the IOException one. An unknown host means
            // there is no network at all, so it is not retried.
            res = ServerApi.post("/ai/chat", payload);
        } catch (SocketTimeoutException e) {
            throw new Retryable("接口响应超时");
        } catch (UnknownHostException e) {
            throw new Exception("手机网络不通，请检查网络");
        } catch (IOException e) {
            throw new Retryable("网络连接被中断，正在重试");
        }

        // 服务端以 ok = false 表示出错
        if (!res.optBoolean("ok")) {
            // A response without a code reads as 0, which falls through to the generic retry
            // below.
            int code = res.optInt("code", 0);
            String msg = res.optString("msg", "");
            // 密钥 / 还没填 这种死症，重试也是白搭，直接告诉用户。
            if (msg.contains("密钥") || msg.contains("还没填")) throw new Exception(msg);
            // 其他全部当成暂时的小插曲——悄悄再来；msg 有就说，没有才用兜底。
            if (code == 408 || code == 429 || code == 503) {
                throw new Retryable(msg.length() > 0 ? msg : "此刻问签的人太多");
            }
            throw new Retryable(msg.length() > 0 ? msg : "请神未成，正在重试");
        }

        // Content is trimmed first, so a whitespace-only reply also counts as empty and is
        // retried.
        String content = res.optString("content", "").trim();
        if (content.length() == 0) throw new Retryable("接口返回了空内容");
        return content;
    }

    // 把接口的错误码与错误信息译成人话
    @SuppressWarnings("unused")
    private String friendly(String body, int code) {
        String msg = "";
        try {
            JSONObject err = new JSONObject(body).optJSONObject("error");
            if (err != null) msg = err.optString("message", "");
        } catch (Throwable ignored) {}
        String m = msg.toLowerCase();
        if (code == 503 || m.contains("too busy") || m.contains("service_unavailable"))
            return "此刻问签的人太多，接口正忙";
        if (code == 429 || m.contains("rate limit")) return "请求太频繁，被接口限流了";
        if (m.contains("insufficient") || m.contains("balance")) return "接口额度已用尽";
        if (code == 408) return "接口响应超时";
        if (msg.length() > 0) return msg.length() > 60 ? msg.substring(0, 60) + "…" : msg;
        return "接口返回 " + code;
    }

    @SuppressWarnings("unused")
    private String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    // 告诉模型"今天是几号"，两处提示词共用。
    private static String today() {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe, and
        // this runs on generate's worker threads. The date comes from the device clock in the
        // default time zone.
        return new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
    }

    // ============ 提示词：半文半白、白话解签 ============

    public static String fortuneSystem(String deity, String level) {
        // deity and level are inserted verbatim. A null argument appears as the text "null", since
        // StringBuilder.append does that.
        StringBuilder p = new StringBuilder();
        p.append("你是掌管【").append(deity).append("】的神明，为求签者解签。语气半文半白，温厚，肯给实在话。\n");
        p.append("严格按以下 Markdown 输出，不加说明、不加前言：\n");
        p.append("# 第{签号}签 · ").append(level).append("\n");
        p.append("## 签诗\n> 句一\n> 句二\n> 句三\n> 句四\n");
        p.append("## 白话解签\n");
        p.append("分三小段，每段单独一行，合计二百二十字左右。\n");
        p.append("第一段说清眼下处境：他遇到的是什么、卡在哪一步、难在何处。\n");
        p.append("第二段说这股气的走向：会不会转、往哪转、大概什么时候。\n");
        p.append("第三段给两句方向性的提点：往哪边使劲、稳住什么、留意什么。只给方向，不写成指令。\n");
        p.append("通篇白话，不用文言词、不用术语，像长辈当面把话说透。\n");
        p.append("## 宜\n- 一条\n- 一条\n- 一条\n");
        p.append("## 忌\n- 一条\n- 一条\n- 一条\n");
        p.append("签诗四句，每句七到九字；{签号}换成中文数字，如第三十七。\n");
        p.append("宜忌各三条，每条二十四字内，写成方向与态度（如“宜缓不宜急”“忌只听一面之词”），不写办事步骤。\n");
        p.append("全篇不指定具体日期、不点名找谁办、不写金额与期限，不代替求签者做决定。\n");
        p.append("不写空话套话，不涉病情诊断、投资收益承诺与法律结论。");
        return p.toString();
    }

    /**
     * 第二次问神：签已经抽到，再由同一位神把细处说透。
     */
    public static String explainSystem(String deity) {
        StringBuilder p = new StringBuilder();
        p.append("你是掌管【").append(deity).append("】的神明。求签者已抽到签，付了香资，来看细处的解惑。\n");
        p.append("不要签诗、不要签号、不要重复签文，把这件事从头到尾说透。\n");
        p.append("输出五段，每段单独一行，行首依次为①②③④⑤，每段八十至九十字，合计四百字上下。\n");
        p.append("①这事的来处：他眼下的处境是怎么一步步走到今天的，根子在哪；\n");
        p.append("②眼下最要紧的一处：此刻最该看清楚的是什么，最容易看错的是什么；\n");
        p.append("③时势：这股气往哪边顺、哪边逆。可借时令节气作比方，绝不可编造黄历干支与宜忌，不许指明某日某时；\n");
        p.append("④岔口与兆头：有哪几处容易走偏，走偏后是什么样子；又怎么看出在往好处走，给两三个看得见的迹象；\n");
        p.append("⑤收束：只给一句方向话，让他自己拿主意，不替他拍板。\n");
        p.append("通篇白话，像长辈把话说透。只谈道理与方向，不指名去找谁、不写金额与期限、不写成命令。\n");
        p.append("不写空话，不加前言与结尾，不涉病情诊断、投资收益承诺与法律结论。");
        return p.toString();
    }

    /**
     * name, gender, birthday, question, level and signExplain are always written, with null shown
     * as "null". The lines for yi and ji are left out when those values are null or empty.
     */
    public static String explainUser(String name, String gender, String birthday,
                                     String question, String level,
                                     String signExplain, String yi, String ji) {
        StringBuilder u = new StringBuilder();
        u.append("【求签者】").append(name).append("，").append(gender).append("，").append(birthday).append('\n');
        u.append("【所求之事】").append(question).append('\n');
        u.append("【已抽到的签】").append(level).append('\n');
        u.append("【签上怎么说】").append(signExplain).append('\n');
        if (yi != null && yi.length() > 0) u.append("【签上说的宜】").append(yi).append('\n');
        if (ji != null && ji.length() > 0) u.append("【签上说的忌】").append(ji).append('\n');
        u.append("【今日】").append(today()).append("\n");
        u.append("\n请就这件事接着说，只给方向与道理，不要具体指令，不要前言。");
        return u.toString();
    }

    public static String fortuneUser(String name, String gender, String birthday,
                                     String question, String level) {
        StringBuilder u = new StringBuilder();
        // level goes into the request text as well as into the heading template of fortuneSystem.
        // Callers should pass the same value to both.
        u.append("请为以下求签者出一支签，签等为「").append(level).append("」。\n\n");
        u.append("【求签者信息】\n姓名：").append(name).append('\n');
        u.append("性别：").append(gender).append('\n');
        u.append("出生日期：").append(birthday).append("\n\n");
        u.append("【所求之事】\n").append(question).append("\n\n");
        u.append("【今日】").append(today()).append("（只可泛称时令，不可编造黄历干支）\n\n");
        u.append("直接输出签文，不要前言。");
        return u.toString();
    }
}
