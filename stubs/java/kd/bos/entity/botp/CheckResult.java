/*
 * Stand-in for the platform: the messages of a metadata check; it passes when there are none.
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {

    private final List<CheckMessage> messages = new ArrayList<>();

    public void addMessage(CheckMessage message) {
        messages.add(message);
    }

    public boolean isPass() {
        return messages.isEmpty();
    }

    public List<CheckMessage> getMessages() {
        return messages;
    }
}
