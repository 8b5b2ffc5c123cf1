/*
 * Looks up the raw audio resource ID for a fixed spoken prompt and returns it as an int, without
 * playing anything itself. A single static method switches on the exact label text: status words
 * such as 正确 or 发货, item counts written as "1个" through "50个", and positions written as "1号位"
 * through "50号位". Any text outside those labels yields 0, so whatever plays the sound has to check
 * for 0 before using the ID. The class holds no state, so calls can come from any thread and in
 * any order.
 */
package com.df.cloud.util;

import com.df.cloud.R;

/**
 * Stateless holder for the lookup; adding a new prompt means adding an audio file under res/raw
 * and a matching case below, since the R.raw constant has to exist for this file to compile.
 */
public class VoicePlayUtil {
    /**
     * Matches the whole string, with no trimming, normalising or parsing of numbers. For example "
     * 5个" with a leading space, "05个", "五个" and "51个" all fall through and return 0. A null
     * argument throws NullPointerException, because a Java switch on a String dereferences it
     * before comparing.
     */
    public static int play(String text){
        // Stays 0 when no case matches. Android never assigns 0 to a real resource, so 0 is
        // unambiguous as "no sound for this text".
        int music=0;
        // A String switch compares by equals, so the labels are case- and whitespace-sensitive.
        // Java rejects duplicate case labels at compile time, so each label maps to exactly one
        // resource.
        switch (text) {
            case "正确":
                music = R.raw.correct;
                break;
            case "错误":
                music = R.raw.error;
                break;
            case "异常":
                music = R.raw.abnormal;
                break;
            case "冻结":
                music = R.raw.freeze;
                break;
            case "发货":
                music = R.raw.ship;
                break;
            case "退款":
                music = R.raw.refund;
                break;
            // "退款和发货" has to be sent as one exact string. Sending "退款" and "发货" separately returns
            // the two single-word resources instead.
            case "退款和发货":
                music = R.raw.refundandship;
                break;
            case "发货完成":
                music = R.raw.post_complete;
                break;
            case "预包核对正确":
                music = R.raw.prepackagecorrect;
                break;
            case "验货完成":
                music = R.raw.inspectioncompleted;
                break;
            case "已出库":
                music = R.raw.outofstock;
                break;
            // Count prompts run from "1个" to "50个" with Arabic digits and no padding. A caller
            // building the label from a number n would produce n + "个", e.g. 7 gives "7个" and
            // R.raw.seven. Anything above 50 or below 1, including "0个", returns 0.
            case "1个":
                music = R.raw.one;
                break;
            case "2个":
                music = R.raw.two;
                break;
            case "3个":
                music = R.raw.three;
                break;
            case "4个":
                music = R.raw.four;
                break;
            case "5个":
                music = R.raw.five;
                break;
            case "6个":
                music = R.raw.six;
                break;
            case "7个":
                music = R.raw.seven;
                break;
            case "8个":
                music = R.raw.eight;
                break;
            case "9个":
                music = R.raw.nine;
                break;
            case "10个":
                music = R.raw.ten;
                break;
            case "11个":
                music = R.raw.eleven;
                break;
            case "12个":
                music = R.raw.twelve;
                break;
            case "13个":
                music = R.raw.thirteen;
                break;
            case "14个":
                music = R.raw.fourteen;
                break;
            case "15个":
                music = R.raw.fifteen;
                break;
            case "16个":
                music = R.raw.sixteen;
                break;
            case "17个":
                music = R.raw.seventeen;
                break;
            case "18个":
                music = R.raw.eighteen;
                break;
            case "19个":
                music = R.raw.nineteen;
                break;
            // From 20 upward the resource names switch to an underscore form, e.g. "21个" maps to
            // twenty_one. A new count has to follow the same pattern so its R.raw constant exists.
            case "20个":
                music = R.raw.twenty;
                break;
            case "21个":
                music = R.raw.twenty_one;
                break;
            case "22个":
                music = R.raw.twenty_two;
                break;
            case "23个":
                music = R.raw.twenty_three;
                break;
            case "24个":
                music = R.raw.twenty_four;
                break;
            case "25个":
                music = R.raw.twenty_five;
                break;
            case "26个":
                music = R.raw.twenty_six;
                break;
            case "27个":
                music = R.raw.twenty_seven;
                break;
            case "28个":
                music = R.raw.twenty_eight;
                break;
            case "29个":
                music = R.raw.twenty_nine;
                break;
            case "30个":
                music = R.raw.thirty;
                break;
            case "31个":
                music = R.raw.thirty_one;
                break;
            case "32个":
                music = R.raw.thirty_two;
                break;
            case "33个":
                music = R.raw.thirty_three;
                break;
            case "34个":
                music = R.raw.thirty_four;
                break;
            case "35个":
                music = R.raw.thirty_five;
                break;
            case "36个":
                music = R.raw.thirty_six;
                break;
            case "37个":
                music = R.raw.thirty_seven;
                break;
            case "38个":
                music = R.raw.thirty_eight;
                break;
            case "39个":
                music = R.raw.thirty_nine;
                break;
            case "40个":
                music = R.raw.forty;
                break;
            case "41个":
                music = R.raw.forty_one;
                break;
            case "42个":
                music = R.raw.forty_two;
                break;
            case "43个":
                music = R.raw.forty_three;
                break;
            case "44个":
                music = R.raw.forty_four;
                break;
            case "45个":
                music = R.raw.forty_five;
                break;
            case "46个":
                music = R.raw.forty_six;
                break;
            case "47个":
                music = R.raw.forty_seven;
                break;
            case "48个":
                music = R.raw.forty_eight;
                break;
            case "49个":
                music = R.raw.forty_nine;
                break;
            // The last count case. "50个" returns R.raw.fifty, and any higher count gets no sound
            // at all.
            case "50个":
                music = R.raw.fifty;
                break;
            // Position prompts mirror the counts, from "1号位" to "50号位", and use a separate set of
            // resources whose names end in _p. So "3号位" returns three_p, while "3个" returns three.
            case "1号位":
                music = R.raw.one_p;
                break;
            case "2号位":
                music = R.raw.two_p;
                break;
            case "3号位":
                music = R.raw.three_p;
                break;
            case "4号位":
                music = R.raw.four_p;
                break;
            case "5号位":
                music = R.raw.five_p;
                break;
            case "6号位":
                music = R.raw.six_p;
                break;
            case "7号位":
                music = R.raw.seven_p;
                break;
            case "8号位":
                music = R.raw.eight_p;
                break;
            case "9号位":
                music = R.raw.nine_p;
                break;
            case "10号位":
                music = R.raw.ten_p;
                break;
            case "11号位":
                music = R.raw.eleven_p;
                break;
            case "12号位":
                music = R.raw.twelve_p;
                break;
            case "13号位":
                music = R.raw.thirteen_p;
                break;
            case "14号位":
                music = R.raw.fourteen_p;
                break;
            case "15号位":
                music = R.raw.fifteen_p;
                break;
            case "16号位":
                music = R.raw.sixteen_p;
                break;
            case "17号位":
                music = R.raw.seventeen_p;
                break;
            case "18号位":
                music = R.raw.eighteen_p;
                break;
            case "19号位":
                music = R.raw.nineteen_p;
                break;
            // The underscore naming starts here for positions too. "20号位" gives twenty_p and
            // "21号位" gives twenty_one_p.
            case "20号位":
                music = R.raw.twenty_p;
                break;
            case "21号位":
                music = R.raw.twenty_one_p;
                break;
            case "22号位":
                music = R.raw.twenty_two_p;
                break;
            case "23号位":
                music = R.raw.twenty_three_p;
                break;
            case "24号位":
                music = R.raw.twenty_four_p;
                break;
            case "25号位":
                music = R.raw.twenty_five_p;
                break;
            case "26号位":
                music = R.raw.twenty_six_p;
                break;
            case "27号位":
                music = R.raw.twenty_seven_p;
                break;
            case "28号位":
                music = R.raw.twenty_eight_p;
                break;
            case "29号位":
                music = R.raw.twenty_nine_p;
                break;
            case "30号位":
                music = R.raw.thirty_p;
                break;
            case "31号位":
                music = R.raw.thirty_one_p;
                break;
            case "32号位":
                music = R.raw.thirty_two_p;
                break;
            case "33号位":
                music = R.raw.thirty_three_p;
                break;
            case "34号位":
                music = R.raw.thirty_four_p;
                break;
            case "35号位":
                music = R.raw.thirty_five_p;
                break;
            case "36号位":
                music = R.raw.thirty_six_p;
                break;
            case "37号位":
                music = R.raw.thirty_seven_p;
                break;
            case "38号位":
                music = R.raw.thirty_eight_p;
                break;
            case "39号位":
                music = R.raw.thirty_nine_p;
                break;
            case "40号位":
                music = R.raw.forty_p;
                break;
            case "41号位":
                music = R.raw.forty_one_p;
                break;
            case "42号位":
                music = R.raw.forty_two_p;
                break;
            case "43号位":
                music = R.raw.forty_three_p;
                break;
            case "44号位":
                music = R.raw.forty_four_p;
                break;
            case "45号位":
                music = R.raw.forty_five_p;
                break;
            case "46号位":
                music = R.raw.forty_six_p;
                break;
            case "47号位":
                music = R.raw.forty_seven_p;
                break;
            case "48号位":
                music = R.raw.forty_eight_p;
                break;
            case "49号位":
                music = R.raw.forty_nine_p;
                break;
            // The last position case. "51号位" or higher falls out of the switch with the value
            // still 0.
            case "50号位":
                music = R.raw.fifty_p;
                break;
        }
        // Returns either the matched resource ID or 0. The switch has no default branch, so any
        // unmatched label leaves music at the value set before the switch.
        return music;
    }
}
