package app.model;

/**
 * A kind of rule the tutorial shows one example of: the SQL condition that finds it and its id.
 */
public class ConditionItem {
    public String condition;
    public int conditionId;

    public ConditionItem(String condition, int conditionId) {
        this.condition = condition;
        this.conditionId = conditionId;
    }

    public String getCondition() {
        return condition;
    }

    public int getConditionId() {
        return conditionId;
    }
}
