package kd.bos.metadata.balance.policy;

/**
 * A logic column of the balance table and the source it is filled from.
 */
public class BalanceLogicConf {

    private String logicCol;
    private String logicSrc;

    public String getLogicCol() {
        return logicCol;
    }

    public void setLogicCol(String logicCol) {
        this.logicCol = logicCol;
    }

    public String getLogicSrc() {
        return logicSrc;
    }

    public void setLogicSrc(String logicSrc) {
        this.logicSrc = logicSrc;
    }
}
