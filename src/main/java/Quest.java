/*
 * Holds one quest's grid position, state, title, description, conditions and effects, and
 * serializes them in a fixed binary layout, so write and read must keep the same field order. Game
 * events reach onEvent, which advances the progress of conditions whose type matches the event.
 * checkReady then moves state 1 to 4 once every condition's isSatisfied returns 1, and revalidate
 * moves 4 back to 1 when one no longer does. Both mirror the new state into MainCanvas.cellGrid at
 * [row][col].
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Quest implements KeyListener {

    int row;

    int col;

    int state;

    private int kind;

    int subtype;

    String title;

    String description;

    QuestCondition[] conditions;

    QuestEffect[] effects;

    public final void write(DataOutputStream stream) throws IOException
    {
        // The header is kind and subtype as single bytes, then state, col and row as shorts, then
        // the two UTF strings; read consumes them in the same order.
        stream.writeByte(kind);
        stream.writeByte(subtype);
        stream.writeShort(state);
        stream.writeShort(col);
        stream.writeShort(row);
        stream.writeUTF(title);
        stream.writeUTF(description);
        stream.writeShort(conditions.length);
        for (int i = 0; i < conditions.length; i++) {
            QuestCondition qc = conditions[i];
            stream.writeShort(qc.group);
            stream.writeShort(qc.type);
            // A type-2 condition stores its text in place of param, so the record length depends
            // on the type, and read branches on the same test.
            if (qc.type == 2) {
                try {
                    // A failure here is reported through Debug.report and the loop goes on to
                    // write goal and progress.
                    stream.writeUTF(qc.text);
                } catch (Exception e) {
                    Debug.report();
                }
            } else {
                stream.writeShort(qc.param);
            }
            stream.writeShort(qc.goal);
            stream.writeShort(qc.progress);
        }

        // Each effect is three shorts (kind, param, value), matching the order QuestEffect.read
        // expects.
        stream.writeShort(effects.length);
        for (int i = 0; i < effects.length; i++) {
            QuestEffect qe = effects[i];
            stream.writeShort(qe.kind);
            stream.writeShort(qe.param);
            stream.writeShort(qe.value);
        }
    }

    public final void read(DataInputStream stream) throws IOException
    {
        kind = MainCanvas.readByte(stream);
        subtype = MainCanvas.readByte(stream);
        state = MainCanvas.readShort(stream);
        col = MainCanvas.readShort(stream);
        row = MainCanvas.readShort(stream);
        title = stream.readUTF();
        description = stream.readUTF();
        // The count is a signed short, so a negative count makes the array creation throw
        // NegativeArraySizeException.
        int n = stream.readShort();
        conditions = new QuestCondition[n];
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = new QuestCondition(this);
            QuestCondition qc = conditions[i];
            qc.group = stream.readShort();
            qc.type = stream.readShort();
            if (qc.type == 2) {
                qc.text = stream.readUTF();
                // The literal text "null" leaves itemId at 0; any other text must parse as an
                // integer, or parseInt throws NumberFormatException.
                if (qc.text != null && !qc.text.equals("null")) {
                    qc.itemId = Integer.parseInt(qc.text);
                }
            } else {
                qc.param = stream.readShort();
            }
            qc.goal = stream.readShort();
            qc.progress = stream.readShort();
            // initial is the value that onEvent and isSatisfied match against; for type 2, param
            // is never read, so initial is the field default 0.
            qc.initial = qc.param;
        }

        n = stream.readShort();
        effects = new QuestEffect[n];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new QuestEffect(this);
            effects[i].read(stream);
        }
    }

    /**
     * Writes state and row into the entry of MainCanvas.mapQuests at index and returns that entry;
     * an exception from the state assignment is reported and the method carries on.
     */
    public static Quest setStateAt(int index, int state, int row) {
        try {
            MainCanvas.mapQuests[index].state = state;
        } catch (Exception e) {
            Debug.report();
        }
        MainCanvas.mapQuests[index].row = row;
        return MainCanvas.mapQuests[index];
    }

    public final int getProgress(int n) {
        // An index at or past the end gives 0, and negative progress is shown as 0, so progress -3
        // reads as 0.
        if (n < conditions.length) {
            if (conditions[n].progress < 0) {
                return 0;
            }
            return conditions[n].progress;
        }
        return 0;
    }

    public final int getTarget(int n) {
        // Gives the condition's goal, or 0 when n is at or past the end of conditions.
        if (n < conditions.length) {
            return conditions[n].goal;
        }
        return 0;
    }

    /**
     * Sets the state and tells whether it is 2 (handed in).
     */
    public final boolean enterState(int newState) {
        this.state = newState;
        if (this.state == 2) {
            return true;
        } else {
            this.state = newState;
            return false;
        }
    }

    /**
     * Scans in order and returns the group of the first condition whose group is 0 or 2, else -1;
     * groups {5, 2, 0} give 2.
     */
    public final int getStatus() {
        if (conditions != null) {
            for (int i = 0; i < conditions.length; i++) {
                if (conditions[i].group == 0) {
                    return 0;
                }
                if (conditions[i].group == 2) {
                    return 2;
                }
            }

        }
        return -1;
    }

    /**
     * Only conditions whose type equals event change, and param means something different for each
     * type.
     */
    public final void onEvent(int event, int param) {
        if (conditions != null) {
            for (int i = 0; i < conditions.length; i++) {
                QuestCondition cond = conditions[i];
                // Type 0 counts events: initial -1 accepts any param, and group -1 accepts any
                // player. Progress is capped at goal, so with goal 3 a fourth event leaves it at
                // 3.
                if (cond.type == 0 && event == 0) {
                    if (cond.initial == param
                            || cond.initial == -1) {
                        if (cond.group == -1
                                || cond.group == SaveManager.playerId) {
                            cond.progress++;
                            if (cond.progress >= cond.goal) {
                                cond.progress = cond.goal;
                            }
                        }
                    }
                } else if (cond.type == 1 && event == 1) {
                    // Type 1 sets progress to param only when param equals initial, so the
                    // condition records reaching one exact value.
                    if (cond.group == -1
                            || cond.group == SaveManager.playerId) {
                        if (cond.initial == param) {
                            cond.progress = param;
                        }
                    }
                } else if (cond.type == 4 && event == 4) {
                    // Adds the milliseconds since startTime, then restarts the clock; compound
                    // assignment narrows the long sum to int, so if startTime is 1500 ms earlier,
                    // progress grows by 1500.
                    cond.progress +=
                            System.currentTimeMillis() - cond.startTime;
                    cond.startTime = System.currentTimeMillis();
                } else if (cond.type == 5 && event == 5) {
                    // Unlike types 0, 1 and 2, type 5 ignores group.
                    if (param == cond.initial) {
                        cond.progress = param;
                    }
                } else if (cond.type == 2 && event == 2) {
                    if (cond.group == -1
                            || cond.group == SaveManager.playerId) {
                        // Type 2 increments without a cap at goal.
                        cond.progress++;
                    }
                } else if (cond.type == 6 && event == 6) {
                    cond.progress = Actor.defaultValue;
                }
            }

        }
    }

    //所有条件满足时将状态1设为4
    public final void checkReady() {
        // Only a quest in state 1 can become ready.
        if (state == 1) {
            boolean allMet = true;
            for (int i = 0; i < conditions.length; i++) {
                if (conditions[i].isSatisfied() != 1) {
                    allMet = false;
                    break;
                }
            }
            if (allMet) {
                state = 4;
                // cellGrid is indexed row first, then col.
                MainCanvas.cellGrid[row][col] = 4;
            }
        }
    }

    //状态4时重新检查条件，未全部满足则退回状态1
    public final void revalidate() {
        if (state == 4) {
            //检测进度
            boolean allMet = true;
            for (int i = 0; i < conditions.length; i++) {
                if (conditions[i].isSatisfied() != 1) {
                    allMet = false;
                    break;
                }
            }
            if (allMet) {
                state = 4;
                MainCanvas.cellGrid[row][col] = 4;
            } else {
                state = 1;
                MainCanvas.cellGrid[row][col] = 1;
            }
        }
    }
}
