/*
 * Stand-in for the platform: where in the checked metadata a check message points.
 */
package kd.bos.entity.botp;

public class CheckPoint {

    private final String fullPoint;

    public CheckPoint(String fullPoint) {
        this.fullPoint = fullPoint;
    }

    public String getFullPoint() {
        return fullPoint;
    }
}
