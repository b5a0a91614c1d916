/*
 * Wraps the FilterCondition that a data filter policy uses to pick which source bill rows a rule
 * reads.
 */
package kd.bos.metadata.balance.policy;

import kd.bos.entity.filter.FilterCondition;

public class BalanceCondition {

    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
