/*
 * Holds a rule's list of field mappings. The list starts empty, and setBalanceFieldMapItems
 * replaces it with the caller's list rather than a copy.
 */
package kd.bos.metadata.balance.policy;

import java.util.ArrayList;
import java.util.List;

public class BalanceFieldMapPolicy {

    private List<BalanceFieldMapItem> balanceFieldMapItems = new ArrayList<>();

    public List<BalanceFieldMapItem> getBalanceFieldMapItems() {
        return balanceFieldMapItems;
    }

    public void setBalanceFieldMapItems(List<BalanceFieldMapItem> balanceFieldMapItems) {
        this.balanceFieldMapItems = balanceFieldMapItems;
    }
}
