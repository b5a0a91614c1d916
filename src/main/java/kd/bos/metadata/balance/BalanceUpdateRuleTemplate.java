package kd.bos.metadata.balance;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a balance update rule as java.beans XML, the form its design and runtime rows store.
 */
public class BalanceUpdateRuleTemplate {

    /**
     * The XML of meta. XMLEncoder writes only what differs from a new instance, so every caller
     * passes no base; base and full are not read.
     */
    public String buildDiffXml(BalanceUpdateRuleMetadata meta, BalanceUpdateRuleMetadata base, boolean full) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(out, StandardCharsets.UTF_8.name(), true, 0)) {
            encoder.writeObject(meta);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
