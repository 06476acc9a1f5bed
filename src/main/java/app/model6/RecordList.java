package app.model6;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The pictures of a choice round, kept across a restart ("listGameData").
 */
public class RecordList implements Serializable {
    public ArrayList<WordRecord> records;

    public RecordList(ArrayList<WordRecord> records) {
        this.records = records;
    }

    public ArrayList<WordRecord> getRecords() {
        return records;
    }
}
