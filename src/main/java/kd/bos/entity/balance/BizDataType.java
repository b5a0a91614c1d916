package kd.bos.entity.balance;

/**
 * The business meaning of a balance field's value. Occurred, in, initial and out fields get a
 * snapshot column; cover and period fields are copied to the snapshot as they are.
 */
public enum BizDataType {
    OCC("1"),
    IN("2"),
    INIT("3"),
    OUT("4"),
    COVER("5"),
    PER("6");

    private final String number;

    BizDataType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
