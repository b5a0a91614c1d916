package kd.bos.metadata.balance.policy;

/**
 * Which source bill rows a rule updates the balance from; no condition takes every row.
 */
public class BalanceDataFilterPolicy {

    private BalanceCondition balanceCondition;

    public BalanceCondition getBalanceCondition() {
        return balanceCondition;
    }

    public void setBalanceCondition(BalanceCondition balanceCondition) {
        this.balanceCondition = balanceCondition;
    }
}
