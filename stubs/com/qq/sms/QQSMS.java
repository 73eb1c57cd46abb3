// Stand-in for the QQ SMS billing SDK (com.qq.sms), which no registry serves. It lets the game
// run and never lets a purchase succeed: it gives placeholder channel values and texts, the
// plain (not DO) fee mode, and no DO fee code, which the game takes as a failed payment.
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {

    public QQSMS(MIDlet midlet) {
    }

    public String getChannelFirst() {
        return "0";
    }

    public String getChannelSecond() {
        return "0";
    }

    public String getInterChannel() {
        return "0";
    }

    public String getQQ() {
        return "0";
    }

    // 0: not the DO fee mode
    public int getFeeMode() {
        return 0;
    }

    // {text prefix, destination number}: placeholders only
    public String[] requestSMS(int kind) {
        return new String[] { "TEST", "0000" };
    }

    // null: no fee code, so the purchase fails
    public String[] getDoFeeCode(int feeIndex, int gameId) {
        return null;
    }
}
