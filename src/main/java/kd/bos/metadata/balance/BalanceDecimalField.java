package kd.bos.metadata.balance;

import kd.bos.metadata.entity.commonfield.DecimalField;

/**
 * A decimal field of a balance table, with the business meaning of its value.
 */
public class BalanceDecimalField extends DecimalField implements IBalanceField {

    private String bizDataType;

    @Override
    public String getBizDataType() {
        return bizDataType;
    }

    public void setBizDataType(String bizDataType) {
        this.bizDataType = bizDataType;
    }
}
