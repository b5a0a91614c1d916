package kd.bos.metadata.balance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The versions and cached entries of balance tables and rules, in this process. A version is
 * bumped when what it keys changes; an entry is removed when it may be stale.
 */
class BalanceRuleCacheUtils {

    private static final Map<String, Long> VERSIONS = new ConcurrentHashMap<>();
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

    static void updateRuleVersion(String entityNumber) {
        VERSIONS.merge("rule." + entityNumber, 1L, Long::sum);
    }

    static void updateBalVersion(String balanceNumber) {
        VERSIONS.merge("bal." + balanceNumber, 1L, Long::sum);
    }

    static void removeBalVersion(String balanceNumber) {
        VERSIONS.remove("bal." + balanceNumber);
    }

    static void removeRuleDistributeCache(String ruleNumber) {
        ENTRIES.remove("rule." + ruleNumber);
    }

    static void removeBillRuleListDistributeCache(String sourceEntityNumber) {
        ENTRIES.remove("bill." + sourceEntityNumber);
    }

    static void removeTableRuleListDistributeCache(String balanceTableNumber) {
        ENTRIES.remove("table." + balanceTableNumber);
    }
}
