package kd.bos.metadata.balance.model;

/**
 * A balance update rule as the deprecated BalanceUpdateRuleCache names it. Nothing builds it.
 */
public class BalanceUpdateRule {
}
