/*
 * Holds the game's fixed text and text measurements: help and info screen lines, colour and marker
 * tables, and hint strings chosen by index. A static block sets up the shared font once when the
 * class is first used and derives every metric field from it.
 */
import com.a.a.bi.l;

public final class GameText {
    public static final int[] pen = new int[]{12802885, 4233169, 14981682, 10957058};
    public static final byte[] markerBytes = new byte[]{-120, -119, -118, -117, -116, -115, -114, -113, -112, -111, -110};
    public static final int[] textColors = new int[]{1, 16777215, 0, 16711680, 65280, 255};
    public static String[] helpTexts = new String[]{"<游戏简介>", "一对指腹为婚", "的男女，因少", "女醉酒开启天", "机盒，穿越到", "奇幻而美丽的", "星辰大陆。恰", "逢大陆巨变前", "夕，想回家的", "两人巧遇龙神", "，夺取灵珠，", "邂逅美女，演", "绎出一幕幕华", "丽刺激的故事", "", "<操作说明>", "方向键：　　", "控制移动方向", "中心键：　　", "确定、对话、", "宝箱　　　　", "0键：", "查看任务", "9键：", "人剑合一", "", "左软键：菜单", "右软键：商店", "", "本游戏不", "支持横屏"};
    public static String[] infoTexts = new String[]{"<游戏名称>", "灵珠-古剑", "星辰变", "", "<游戏开发商>", "示例游戏", "工作室", "", "", "<客服电话>", "000-0000", "0000-000", "<客服邮箱>", "support@", "studio.example", ""};
    public static final l font;
    public static final int fontHeight;
    public static final int sampleCharWidth;
    public static final int halfFontHeight;
    public static final int lineHeight;

    static {
        l.iM();
        font = l.f(0, 0, 8);
        fontHeight = font.getHeight();
        sampleCharWidth = font.b('我');
        halfFontHeight = fontHeight >> 1;
        // With a 16-pixel font, for example, halfFontHeight is 8 and lineHeight is 20, which
        // leaves 4 pixels between lines.
        lineHeight = fontHeight + 4;
    }

    /**
     * Indexes 0 to 5 map to fixed hints, and every other index, negative ones included, gets the
     * default hint. Index 4 is decided by SwordGameCanvas.smsEnabled at call time. When that flag
     * is false, index 4 returns the same text as index 1.
     */
    public static String getHintText(int index) {
        String text;
        switch(index) {
            case 0:
                text = "游戏中9键使用人剑合一，穿越障碍不触敌";
                break;
            case 1:
                text = "游戏系统中可以即时保存游戏";
                break;
            case 2:
                text = "游戏中9键使用人剑合一，穿越障碍不触敌";
                break;
            case 3:
                text = "游戏中0键可以快速查看任务";
                break;
            case 4:
                text = SwordGameCanvas.smsEnabled ? "使用杀，轻松秒杀本次战斗全部怪" : "游戏系统中可以即时保存游戏";
                break;
            case 5:
                text = "英雄死亡后，可以在战斗结束后吃药复活";
                break;
            default:
                text = "如果低于怪物等级，可以在适合地点打怪练级";
        }

        return text;
    }
}
