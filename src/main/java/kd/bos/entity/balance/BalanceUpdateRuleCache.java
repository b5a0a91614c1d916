/*
 * Keeps the former static and instance entry points for loading balance update rules, but each
 * method throws a RuntimeException instead of returning rules.
 */
package kd.bos.entity.balance;

import java.util.List;

import kd.bos.metadata.balance.model.BalanceUpdateRule;

@Deprecated
public class BalanceUpdateRuleCache {

   public static BalanceUpdateRule loadRule(String ruleNumber) {
    throw new RuntimeException("method is deprecated");
  }

  public static List<BalanceUpdateRule> loadRulesByBill(String sourceEntityNumber) {
    throw new RuntimeException("method is deprecated");
  }

  public List<BalanceUpdateRule> loadRulesByBalanceTable(String balanceTableNumber) {
    throw new RuntimeException("method is deprecated");
  }
}
