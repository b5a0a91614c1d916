/*
 * Plain holder for one mapping, kept in the list of a BalanceFieldMapPolicy. It does no checking
 * of its own, so a valType of "6" with a null expr is accepted here.
 */
package kd.bos.metadata.balance.policy;

/**
 * Maps a balance table field from the source bill. valType "0" takes sourceField, "6" evaluates
 * expr.
 */
public class BalanceFieldMapItem {

    private String targetField;
    private String valType;
    private String sourceField;
    /**
     * Held as a formula object rather than a string; its text is read through
     * BalanceFormula.getExpression.
     */
    private BalanceFormula expr;

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public BalanceFormula getExpr() {
        return expr;
    }

    public void setExpr(BalanceFormula expr) {
        this.expr = expr;
    }
}
