/*
 * Stand-in for the platform: one message of a metadata check.
 */
package kd.bos.entity.botp;

public class CheckMessage {

    private final CheckPoint checkPoint;
    private final CheckMessageType msgType;
    private final String message;

    public CheckMessage(CheckPoint checkPoint, CheckMessageType msgType, String message) {
        this.checkPoint = checkPoint;
        this.msgType = msgType;
        this.message = message;
    }

    public CheckPoint getCheckPoint() {
        return checkPoint;
    }

    public CheckMessageType getMsgType() {
        return msgType;
    }

    public String getMessage() {
        return message;
    }
}
