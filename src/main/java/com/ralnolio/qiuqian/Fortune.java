/*
 * Mutable holder for one reading, whose field defaults are what FortuneParser.parse returns
 * unchanged when its Markdown is null.
 */
package com.ralnolio.qiuqian;

import java.util.ArrayList;
import java.util.List;

/** 一次卜问的结果。 */
public class Fortune {
    public String number = "第一签";
    public String level = "中签";
    public List<String> poem = new ArrayList<String>();   // 四句签诗
    public String explanation = "";
    public List<String> yi = new ArrayList<String>();
    public List<String> ji = new ArrayList<String>();
    public String question = "";
}
