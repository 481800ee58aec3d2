/*
 * 服务器替身（stand-in）：代替 App 自己的服务器（/ai/chat、/pay/create、/pay/query），只在本机开发、测试用。
 * - /ai/chat 背后的大模型不在此重建：回复按请求里的字句（所求之事、求签者、签等）拼出来。
 * - 支付是计费替身：订单一律未付；只有测试在进程内调 markPaid 才算付了，没有哪个 HTTP 路径、参数能付款。
 * 启动：java stubs/AppServer.java [端口]，默认 8787，正是 ServerApi 的默认地址。
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServer {

    /** 订单号 → 是否已付。 */
    public final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    private final AtomicInteger serial = new AtomicInteger();
    private final HttpServer http;

    public AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** 只给测试在进程内调用：把这一单记成已付。 */
    public void markPaid(String orderId) { orders.replace(orderId, true); }

    public static void main(String[] args) throws IOException {
        AppServer s = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("服务器替身已启动：http://localhost:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        switch (ex.getRequestURI().getPath()) {
            case "/ai/chat":
                reply = "{\"ok\":true,\"content\":" + quote(chat(field(req, "system"), field(req, "user"))) + "}";
                break;
            case "/pay/create":
                String amount = field(req, "amount");
                if (amount.isEmpty() || !(Double.parseDouble(amount) > 0)) {
                    reply = "{\"ok\":false,\"msg\":\"香资数目不对，没能下单\"}";
                    break;
                }
                String id = "QQ" + System.currentTimeMillis() + "-" + serial.incrementAndGet();
                orders.put(id, false);
                reply = "{\"ok\":true,\"orderId\":" + quote(id) + ",\"payUrl\":" + quote("stubpay:" + id) + "}";
                break;
            case "/pay/query":
                Boolean paid = orders.get(field(req, "orderId"));
                reply = paid == null ? "{\"ok\":false,\"msg\":\"没有这笔订单\"}" : "{\"ok\":true,\"paid\":" + paid + "}";
                break;
            default:
                reply = "{\"ok\":false,\"msg\":\"没有这个接口\"}";
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** 大模型的替身：要签文（提示词里有 ## 签诗）就按那份 Markdown 排出一支签，否则写五段解惑。 */
    static String chat(String system, String user) {
        String q = after(user, "【所求之事】");
        if (system.contains("## 签诗")) {
            String name = after(user, "姓名：");
            String level = after(system, "签 · ");
            return "# " + after(system, "\n# ") + "\n"
                    + "## 签诗\n"
                    + "> " + name + "心问" + q + "\n"
                    + "> 一支" + level + "落案前\n"
                    + "> 莫把" + q + "看作难\n"
                    + "> 守得云开见" + level + "\n"
                    + "## 白话解签\n"
                    + name + "，你问的是「" + q + "」，眼下这事卡在心里，进也不是退也不是。\n"
                    + "抽到的是" + level + "，这股气正在慢慢转，别急着一口气定输赢。\n"
                    + "往稳处使劲，先把「" + q + "」里最要紧的一处看清，再说下一步。\n"
                    + "## 宜\n"
                    + "- 宜就「" + q + "」先听后说\n"
                    + "- 宜守" + level + "之心，缓中求进\n"
                    + "- 宜把心事讲给信得过的人\n"
                    + "## 忌\n"
                    + "- 忌为「" + q + "」一时冲动\n"
                    + "- 忌只听一面之词\n"
                    + "- 忌拿" + level + "当定论";
        }
        String name = after(user, "【求签者】").split("，")[0];
        String level = after(user, "【已抽到的签】");
        return "①" + name + "问「" + q + "」，根子在心里那份放不下。\n"
                + "②眼下最要紧的是看清「" + after(user, "【签上怎么说】") + "」这句话的分量。\n"
                + "③" + level + "的气势正往顺处走，如同节令更替，不必强求一时。\n"
                + "④签上劝的是" + after(user, "【签上说的宜】") + "；提防的是" + after(user, "【签上说的忌】") + "，走偏时心会先乱。\n"
                + "⑤「" + q + "」这件事，主意还得你自己拿，稳住了便是好兆头。";
    }

    /** marker 之后那一行的文字（紧跟的换行跳过）；找不到 marker 时为空。 */
    private static String after(String text, String marker) {
        int i = text.indexOf(marker);
        if (i < 0) return "";
        String rest = text.substring(i + marker.length());
        if (rest.startsWith("\n")) rest = rest.substring(1);
        int end = rest.indexOf('\n');
        return end < 0 ? rest : rest.substring(0, end);
    }

    /** 平铺 JSON 对象里一个字段的值：字符串去引号、解转义，其他原样；没有这个字段时为空。 */
    static String field(String json, String key) {
        int i = json.indexOf("\"" + key + "\":");
        if (i < 0) return "";
        i += key.length() + 3;
        if (json.charAt(i) != '"') {
            int end = i;
            while (end < json.length() && ",}".indexOf(json.charAt(end)) < 0) end++;
            return json.substring(i, end).trim();
        }
        StringBuilder sb = new StringBuilder();
        for (i++; json.charAt(i) != '"'; i++) {
            char ch = json.charAt(i);
            if (ch == '\\') {
                ch = json.charAt(++i);
                if (ch == 'u') { ch = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; }
                else if (ch == 'n') ch = '\n';
                else if (ch == 't') ch = '\t';
                else if (ch == 'r') ch = '\r';
                else if (ch == 'b') ch = '\b';
                else if (ch == 'f') ch = '\f';
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
