/*
 * Mutable record of one task's id, name, path, kind, size, flags, timestamp, state and priority,
 * held in public fields with a setter for each and a getter for all but path, which is read only
 * through its field.
 */
package app.model3;

public class TransferTask {

    /**
     * Size and timestamp are long; the other numeric fields are int.
     */
    public long size;
    public int id;
    public int state;
    public int priority;
    public String name;
    public String path;
    public int kind;

    public int flags;
    public long timestamp;

    /**
     * Parameters run as id, name, kind, path, size, flags, timestamp, state, priority, which is
     * not the field order above, so callers must pass them in this sequence.
     */
    public TransferTask(int id, String name, int kind, String path, long size, int flags, long timestamp, int state, int priority) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.size = size;
        this.kind = kind;
        this.path = path;
        this.flags = flags;
        this.timestamp = timestamp;
        this.priority = priority;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPriority() {
        return priority;
    }

    public int getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public int getFlags() {
        return flags;
    }

    public int getKind() {
        return kind;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Setters store the value as given, with no range or null checks.
     */
    public void setState(int state) {
        this.state = state;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}
