package kd.bos.metadata.balance;

/**
 * A field of a balance table; its biz data type is the number of a BizDataType.
 */
public interface IBalanceField {

    String getBizDataType();
}
