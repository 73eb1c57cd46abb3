/*
 * Runs one outside request off the game thread. Kind 2 sends one billing text message for the
 * purchase loop (SaveManager paintPurchaseResult), which watches status: 0 idle, 1 sending,
 * 3 failed (the purchase ends as failed), 4 failed but may be retried. This platform has no
 * messaging API, so the send always fails. Kind 4, from the title menu, asks the phone to open
 * the game portal, the address the exit screens open.
 */
final class Launcher extends Thread {

    static int status;

    private int kind;

    Launcher(int kind) {
        this.kind = kind;
    }

    Launcher(int kind, String number, String text) {
        this.kind = kind;
        // Busy at once, so the next frame does not start a second send.
        if (kind == 2) {
            status = 1;
        }
    }

    public void run() {
        if (kind == 2) {
            status = 3;
        } else if (kind == 4) {
            try {
                // true means the phone opens it only after the game has exited.
                if (MainCanvas.midlet.platformRequest("http://gameportal.example/gamecms/go/jpgd")) {
                    MainCanvas.exitApp();
                }
            } catch (Exception ex) {
                Debug.logError();
            }
        }
    }
}
