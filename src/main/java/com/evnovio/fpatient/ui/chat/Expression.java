/*
 * Maps emoji names to drawables through two parallel arrays: NAMES[i] is drawn with IDS[i], so
 * both must keep the same order and length, 60 each. getExpressionInput builds the input panel
 * pages from them, and getId does the reverse lookup from a name.
 */
package com.evnovio.fpatient.ui.chat;

import android.content.Context;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.evnovio.fpatient.R;

/**
 * 表情：60 个表情按中文名标记，聊天文字中写作 [名称]，分三页显示。
 */
public class Expression {

	private static final String[] NAMES = {
			"傲慢", "白眼", "鄙视", "闭嘴", "擦汗", "菜刀", "呲牙", "大兵", "大哭", "得意",
			"发呆", "发怒", "奋斗", "尴尬", "鼓掌", "害羞", "憨笑", "哈欠", "坏笑", "饥饿",
			"惊恐", "惊讶", "可爱", "可怜", "抠鼻", "酷", "快哭了", "骷髅", "困", "篮球",
			"冷汗", "流汗", "流泪", "难过", "撇嘴", "啤酒", "乒乓", "敲打", "亲亲", "糗大了",
			"色", "衰", "睡", "调皮", "偷笑", "吐", "委屈", "微笑", "吓", "西瓜",
			"嘘", "阴险", "疑问", "右哼哼", "晕", "再见", "折磨", "咒骂", "抓狂", "左哼哼" };

	private static final int[] IDS = {
			R.drawable.aoman, R.drawable.baiyan, R.drawable.bishi, R.drawable.bizui, R.drawable.cahan, R.drawable.caidao,
			R.drawable.ciya, R.drawable.dabing, R.drawable.daku, R.drawable.deyi, R.drawable.fadai, R.drawable.fanu,
			R.drawable.fendou, R.drawable.ganga, R.drawable.guzhang, R.drawable.haixiu, R.drawable.hanxiao, R.drawable.haqian,
			R.drawable.huaixiao, R.drawable.jie, R.drawable.jingkong, R.drawable.jingya, R.drawable.keai, R.drawable.kelian,
			R.drawable.koubi, R.drawable.ku, R.drawable.kuaikule, R.drawable.kulou, R.drawable.kun, R.drawable.lanqiu,
			R.drawable.lenghan, R.drawable.liuhan, R.drawable.liulei, R.drawable.nanguo, R.drawable.piezui, R.drawable.pijiu,
			R.drawable.pingpang, R.drawable.qiaoda, R.drawable.qinqin, R.drawable.qiudale, R.drawable.se, R.drawable.shuai,
			R.drawable.shui, R.drawable.tiaopi, R.drawable.touxiao, R.drawable.tu, R.drawable.weiqu, R.drawable.weixiao,
			R.drawable.xia, R.drawable.xigua, R.drawable.xu, R.drawable.yinxian, R.drawable.yiwen, R.drawable.youhengheng,
			R.drawable.yun, R.drawable.zaijian, R.drawable.zhemo, R.drawable.zhouma, R.drawable.zhuakuang, R.drawable.zuohengheng };

	/**
	 * The page count is NAMES.length / PAGE_SIZE by integer division, so NAMES.length must stay a
	 * multiple of it: 60 / 20 = 3 pages.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * 表情面板的各页，每页的子视图即一个表情，其 tag 为中文名
	 */
	public static GridLayout[] getExpressionInput(Context context) {
		GridLayout[] pages = new GridLayout[NAMES.length / PAGE_SIZE];
		// 6dp in pixels: density 2.0 gives 12 and 1.5 gives 9.
		int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < NAMES.length; i++) {
			// Pages start at i = 0, 20 and 40. With 7 columns, each page's 20 icons lay out as
			// rows of 7, 7 and 6.
			if (i % PAGE_SIZE == 0) {
				pages[i / PAGE_SIZE] = new GridLayout(context);
				pages[i / PAGE_SIZE].setColumnCount(7);
			}
			ImageView face = new ImageView(context);
			face.setImageResource(IDS[i]);
			face.setPadding(padding, padding, padding, padding);
			// The tag carries the name back to whichever click listener the caller attaches.
			face.setTag(NAMES[i]);
			pages[i / PAGE_SIZE].addView(face);
		}
		return pages;
	}

	/**
	 * 表情名对应的图片，未知的名称返回 0
	 */
	public static int getId(String name) {
		// Linear search; a null or unknown name matches nothing and falls through to 0.
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return IDS[i];
			}
		}
		return 0;
	}
}
