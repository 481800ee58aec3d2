/*
 * Maps a free-text question to one of six fixed Deity constants plus a category label, and draws a
 * random fortune level. pick blanks a few compound words, then tests keyword groups in a fixed
 * order through matches, so the first group that hits wins. A null or unmatched question falls
 * back to TUDIGONG. randomLevel does not depend on pick.
 */
package com.ralnolio.qiuqian;

/** 6 尊神明：名字、签文"灵魂短句"、求问类型。 */
public class Deity {
    public final String name;
    public final String line;   // 灵魂短句
    public final String duty;   // 职责

    public Deity(String name, String line, String duty) {
        this.name = name; this.line = line; this.duty = duty;
    }

    public static final Deity YUELAO = new Deity("月老", "红线在手，专管人间姻缘", "姻缘感情");
    public static final Deity WENCHANG = new Deity("文昌帝君", "一支笔管天下功名", "学业功名");
    public static final Deity ZHAOGONGMING = new Deity("赵公明", "正财偏财，皆有其道", "求财问利");
    public static final Deity GUANSHENG = new Deity("关圣帝君", "忠义立身，决断在心", "事业决断");
    public static final Deity MAZU = new Deity("妈祖", "渡海护航，一路平安", "出行远行");
    public static final Deity TUDIGONG = new Deity("土地公", "门前三分地，事事都关情", "家宅杂事");

    /**
     * Lists the six constants in declaration order; pick does not read this array.
     */
    public static final Deity[] ALL = {YUELAO, WENCHANG, ZHAOGONGMING, GUANSHENG, MAZU, TUDIGONG};

    /** 按关键词匹配神明；无法判断一律落到土地公。 */
    public static Pick pick(String q) {
        if (q == null) return new Pick("家宅琐事", TUDIGONG);
        // 事情、情况、考虑 only contain the one-character keys 情 and 考, so they are blanked out first.
        q = q.replaceAll("事情|情况|考虑", " ");
        // Tested first, so a question that also contains a later key still gets 禁忌话题; for example
        // 股票赚钱 hits 股票 here before 赚 in the 财运 group.
        if (matches(q, "病|医|药|健康|身体|治疗|癌|怀孕|手术|体检|化验|住院|医生|医院|投资|理财|股票|基金|彩票|赌博|起诉|判刑|官司|律师")) {
            return new Pick("禁忌话题", TUDIGONG);
        }
        if (matches(q, "爱|情|恋|婚|姻缘|喜欢|表白|分手|复合|对象|男朋友|女朋友|老公|老婆|相亲|告白")) {
            return new Pick("姻缘感情", YUELAO);
        }
        if (matches(q, "考|学|考试|考研|高考|学业|成绩|升学|面试|求职|功名|证书|录取")) {
            return new Pick("学业功名", WENCHANG);
        }
        if (matches(q, "钱|财|赚|生意|工资|收入|加薪|奖金|回本|亏")) {
            return new Pick("财运", ZHAOGONGMING);
        }
        // Reached only when no earlier group matched, so 换工作加薪 lands in 财运 through 加薪 rather than
        // here.
        if (matches(q, "工作|事业|职业|离职|辞职|换工作|跳槽|创业|项目|选择|决定|决断|升职|领导|上班|打工|岗位|同事|老板|公司")) {
            return new Pick("事业决断", GUANSHENG);
        }
        if (matches(q, "旅行|出差|出国|搬家|远行|出行|旅游|坐飞机|高铁|签证|机票")) {
            return new Pick("出行远行", MAZU);
        }
        // 无法判断 → 土地公
        return new Pick("家宅琐事", TUDIGONG);
    }

    private static boolean matches(String q, String keys) {
        // keys is a bar-separated list, and split takes a regex, so the bar is escaped; each key
        // is a plain substring test with no word boundaries.
        for (String k : keys.split("\\|")) {
            if (q.contains(k)) return true;
        }
        return false;
    }

    /** 抽签等级：上上签 10% / 上签 30% / 中签 45% / 下签 15%。 */
    public static String randomLevel() {
        // r falls in 0..99, and the cut points 10, 40 and 85 give bands of 10, 30, 45 and 15
        // values, matching the stated percentages.
        int r = (int) (Math.random() * 100);
        if (r < 10) return "上上签";
        if (r < 40) return "上签";
        if (r < 85) return "中签";
        return "下签";
    }

    /**
     * Immutable result of pick; the package-private constructor means only this package creates
     * instances.
     */
    public static final class Pick {
        public final String category;
        public final Deity deity;
        Pick(String category, Deity deity) { this.category = category; this.deity = deity; }
    }
}
