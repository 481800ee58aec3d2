/*
 * Turns Markdown text into a Fortune: a random sign number replaces number placeholders, then the
 * sign number, level, up to four poem lines, the explanation and the 宜/忌 bullet lists are each
 * pulled from the rewritten body. Sections are found by ## headings, and any field whose section
 * is missing keeps its Fortune default.
 */
package com.ralnolio.qiuqian;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 把 Markdown 文本解析成 Fortune（提取签诗 / 白话解签 / 宜忌）。 */
public class FortuneParser {
    private static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    public static Fortune parse(String md, String level) {
        Fortune f = new Fortune();
        if (md == null) return f;

        // 随机签号，替换占位
        int n = (int) (Math.random() * 100) + 1;
        String body = md.replaceAll("第\\s*\\{?\\s*签号\\s*\\}?\\s*签", "第" + chinese(n) + "签");
        body = body.replaceAll("第\\s*[Xx]\\s*签", "第" + chinese(n) + "签");

        // 签号
        Matcher mn = Pattern.compile("第[一二三四五六七八九十百]+签").matcher(body);
        // Takes the first sign number in the text, which need not be the substituted one if the
        // text already had another.
        f.number = mn.find() ? mn.group() : "第" + chinese(n) + "签";

        // 等级
        f.level = (level != null && level.length() != 0) ? level : "中签";
        // 上上签 is tested before 上签 because any text containing 上上签 also contains 上签; a level found
        // in the text overrides the drawn one.
        if (body.contains("上上签")) f.level = "上上签";
        else if (body.contains("上签")) f.level = "上签";
        else if (body.contains("下签")) f.level = "下签";

        // 签诗：## 签诗 区块里的诗句
        Matcher ms = Pattern.compile("##\\s*[^\\n]*签诗[\\s\\S]*?##").matcher(body);
        if (ms.find()) {
            String block = ms.group();
            for (String line : block.split("\n")) {
                String t = line.replaceAll("^>\\s*", "").trim();
                if (t.length() >= 4 && !t.startsWith("#")) f.poem.add(t);
            }
        }
        // Fallback when no 签诗 section yields lines: every quoted line anywhere in the body.
        if (f.poem.isEmpty()) {
            for (String line : body.split("\n")) {
                if (line.startsWith(">")) {
                    String t = line.replaceAll("^>\\s*", "").trim();
                    if (t.length() >= 4) f.poem.add(t);
                }
            }
        }
        while (f.poem.size() > 4) f.poem.remove(f.poem.size() - 1);

        // 白话解签
        Matcher me = Pattern.compile("##\\s*[^\\n]*白话解签[\\s\\S]*?##").matcher(body);
        if (me.find()) {
            String block = me.group().replaceFirst("##\\s*[^\\n]*白话解签", "");
            // The match ends with the next heading's ##; cutting there leaves only the section
            // text.
            int next = block.indexOf("##");
            if (next >= 0) block = block.substring(0, next);
            f.explanation = block.trim();
        }

        // 宜 / 忌
        collectList(body, "宜", f.yi);
        collectList(body, "忌", f.ji);
        return f;
    }

    private static void collectList(String body, String key, List<String> out) {
        // Unlike the other sections, this one may also run to the end of input through $, so a
        // final 宜 or 忌 section is still read.
        Matcher m = Pattern.compile("##\\s*[^\\n]*" + key + "[\\s\\S]*?(##|$)").matcher(body);
        if (!m.find()) return;
        for (String line : m.group().split("\n")) {
            // Accepts bullets made with -, * or • followed by whitespace; blank items are skipped.
            Matcher li = Pattern.compile("^\\s*[-*•]\\s+(.+)$").matcher(line);
            if (li.find()) {
                String t = li.group(1).trim();
                if (t.length() > 0) out.add(t);
            }
        }
    }

    /**
     * Covers 0..100: 10 gives 十, 15 gives 十五, 40 gives 四十, 47 gives 四十七; any value of 100 or more
     * gives 一百.
     */
    private static String chinese(int n) {
        if (n <= 9) return DIGITS[n];
        if (n == 10) return "十";
        if (n < 20) return "十" + DIGITS[n - 10];
        if (n < 100) {
            int t = n / 10, u = n % 10;
            return DIGITS[t] + "十" + (u == 0 ? "" : DIGITS[u]);
        }
        return "一百";
    }
}
