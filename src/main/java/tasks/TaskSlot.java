package tasks;

/**
 * A rules game enabled in the course (Media TypeID 2): its game id and how many rounds it plays.
 */
public class TaskSlot {
    public int typeId;
    public int count;

    public TaskSlot(int typeId, int count) {
        this.typeId = typeId;
        this.count = count;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getCount() {
        return count;
    }
}
