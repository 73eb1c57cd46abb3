/*
 * Reads one quest effect as three shorts and applies it. Only kind 0 acts, handing param and value
 * to SaveManager.recordItemEvent.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class QuestEffect {

    int param;

    int value;

    int kind;

    public final void read(DataInputStream stream) throws IOException
    {
        kind = stream.readShort();
        param = stream.readShort();
        value = stream.readShort();
        // Treats value as unsigned, so a stored -1 becomes 65535.
        if (value < 0) {
            value += 65536;
        }
    }

    final void apply() {
        switch (kind) {
            case 0:
                // Every param except 41 and 42 is lowered by one before it is recorded.
                if ((param != 41) && (param != 42)) {
                    param -= 1;
                }
                SaveManager.recordItemEvent(param, value, null);
                break;
            case 1:
                break;

            case 2:
                break;
        }
    }

    QuestEffect(Quest quest) {
    }
}
