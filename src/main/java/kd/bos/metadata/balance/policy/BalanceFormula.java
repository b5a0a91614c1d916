/*
 * Holds the text of the formula that a field mapping's expr evaluates.
 */
package kd.bos.metadata.balance.policy;

public class BalanceFormula {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
