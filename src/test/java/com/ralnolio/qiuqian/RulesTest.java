/*
 * Unit tests for the rules under the jobs: Deity.pick's key order, what FortuneParser takes from a
 * reply, how AiClient treats error and blank replies, and a refused order reaching PayFlow's
 * OnFail. The AiClient tests aim the static ServerApi.base at a small HttpServer that replays
 * canned JSON and counts calls.
 */
package com.ralnolio.qiuqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test public void pickOrder() {
        // A forbidden topic wins over the other keys and goes to TUDIGONG under 禁忌话题.
        Deity.Pick forbidden = Deity.pick("炒股票赚钱能不能回本");
        assertEquals("禁忌话题", forbidden.category);
        assertEquals(Deity.TUDIGONG, forbidden.deity);
        // With both 考 and 恋爱 in the question, YUELAO wins.
        assertEquals(Deity.YUELAO, Deity.pick("考研和恋爱选哪个").deity);
        // 事情 and 考虑 only contain the keys 情 and 考.
        assertEquals(Deity.TUDIGONG, Deity.pick("家里的事情怎么安排").deity);
        assertEquals(Deity.GUANSHENG, Deity.pick("要不要考虑换工作").deity);
        // Without any key the pick falls back to 家宅琐事 and TUDIGONG.
        Deity.Pick none = Deity.pick("家里的猫总是半夜叫");
        assertEquals("家宅琐事", none.category);
        assertEquals(Deity.TUDIGONG, none.deity);
    }

    @Test public void parserFillsNumberLevelAndPoem() {
        // The heading keeps the {签号} placeholder, yet number must come out as 第…签 in Chinese
        // numerals; the heading's 上上签 wins over the 下签 argument.
        Fortune f = FortuneParser.parse("# 第{签号}签 · 上上签\n## 签诗\n> 一二三四\n> 五六七八\n## 白话解签\n慢慢来。\n## 宜\n", "下签");
        assertTrue(f.number, f.number.matches("第[一二三四五六七八九十百]+签"));
        assertEquals("上上签", f.level);
        assertEquals(Arrays.asList("一二三四", "五六七八"), f.poem);
        assertEquals("慢慢来。", f.explanation);

        // No 签诗 block: quoted lines of four or more characters, at most four of them.
        Fortune quoted = FortuneParser.parse("> 春风得意马蹄疾\n> 短句\n> 一日看尽长安花\n> 第三句诗\n> 第四句诗\n> 第五句诗\n", "");
        // 短句 is dropped for having under four characters, and 第五句诗 for being a fifth line.
        assertEquals(Arrays.asList("春风得意马蹄疾", "一日看尽长安花", "第三句诗", "第四句诗"), quoted.poem);
        // An empty level argument and no heading give 中签.
        assertEquals("中签", quoted.level);
    }

    @Test public void parserCollectsBullets() {
        // Lines starting with -, * or • become items under their heading; the plain line is
        // skipped.
        Fortune f = FortuneParser.parse("## 宜\n- 宜缓不宜急\n* 宜多听\n不是条目\n## 忌\n• 忌冲动", "中签");
        assertEquals(Arrays.asList("宜缓不宜急", "宜多听"), f.yi);
        assertEquals(Arrays.asList("忌冲动"), f.ji);
    }

    /** A server that answers the given replies in turn, the last one from then on. */
    static HttpServer replying(final AtomicInteger calls, final String... replies) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/", ex -> {
            // Math.min repeats the last reply once calls pass the list: with three replies, the
            // fourth call and later get the third.
            byte[] b = replies[Math.min(calls.getAndIncrement(), replies.length - 1)].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        ServerApi.base = "http://localhost:" + s.getAddress().getPort();
        return s;
    }

    static String[] generate() throws Exception {
        // Slot 0 takes the success content, slot 1 the failure message; the wait ends once either
        // is set.
        final String[] out = new String[2];
        new AiClient().generate("sys", "user", 0, new AiClient.Callback() {
            @Override public void onSuccess(String content) { out[0] = content; }
            @Override public void onFailure(String message) { out[1] = message; }
        });
        assertTrue(MainActivityTest.until(() -> out[0] != null || out[1] != null, 30000));
        return out;
    }

    @Test public void missingKeyFailsAtOnce() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // A 503 carrying a msg is not retried: the msg is shown and the server sees one call.
        HttpServer s = replying(calls, "{\"ok\":false,\"code\":503,\"msg\":\"服务器的密钥还没填\"}");
        try {
            String[] out = generate();
            assertEquals("服务器的密钥还没填", out[1]);
            assertEquals(1, calls.get());
        } finally { s.stop(0); }
    }

    @Test public void busyAndBlankRepliesAreRetried() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // A 503 without msg, then blank content, are both retried, so success comes on the third
        // call.
        HttpServer s = replying(calls, "{\"ok\":false,\"code\":503}", "{\"ok\":true,\"content\":\"  \"}",
                "{\"ok\":true,\"content\":\"# 第三签\"}");
        try {
            String[] out = generate();
            assertEquals("# 第三签", out[0]);
            assertEquals(3, calls.get());
        } finally { s.stop(0); }
    }

    @Test public void payRefusalReachesTheUser() throws Exception {
        AppServer server = new AppServer(0);
        ServerApi.base = "http://localhost:" + server.port();
        try {
            final String[] said = new String[1];
            final boolean[] paid = {false};
            // Amount 0 makes AppServer refuse the order; its msg must reach OnFail, no order is
            // stored and paid() never runs.
            PayFlow.open(Robolectric.buildActivity(MainActivity.class).setup().get(), "解惑", 0,
                    new PayFlow.OnPaid() { @Override public void paid() { paid[0] = true; } },
                    new PayFlow.OnFail() { @Override public void fail(String msg) { said[0] = msg; } });
            assertTrue(MainActivityTest.until(() -> said[0] != null, 30000));
            assertEquals("香资数目不对，没能下单", said[0]);
            assertTrue(server.orders.isEmpty());
            assertFalse(paid[0]);
        } finally { server.stop(); }
    }
}
