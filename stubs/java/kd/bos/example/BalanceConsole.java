/*
 * Stand-in for the platform: a console that does the platform's part for the balance module.
 * Each run takes one command, calls one job's start the way the platform or an SDK caller does,
 * and prints what came back. Its database is a file (see DB), so a run sees what the last wrote.
 */
package kd.bos.example;

import com.alibaba.fastjson.JSON;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.metadata.balance.BalVerHandle;
import kd.bos.metadata.balance.BalanceFormMetaDaoPlugin;
import kd.bos.metadata.balance.BalanceUpdateRuleMetaDaoPlugin;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleOpPlugin;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class BalanceConsole {

    private static final String USAGE = "commands: sql FILE | save-balance FILE | delete-balance ID"
        + " | balance-op enable|disable NUMBER... | save-rule FILE | rule ID | rules bill|balance NUMBER"
        + " | rule-op enable|disable|delete ID... | rebuild NUMBER | disabled ID...";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println(USAGE);
            return;
        }
        // The signed-in user of this console.
        RequestContext.getOrCreate().setCurrUserId(1L);
        String arg = args[1];
        List<String> rest = Arrays.asList(args).subList(2, args.length);
        switch (args[0]) {
            case "sql":
                for (String sql : new String(Files.readAllBytes(Paths.get(arg)), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.replaceAll("--.*", "").trim().isEmpty()) {
                        DB.execute(DBRoute.meta, sql, new SqlParameter[0]);
                    }
                }
                System.out.println("ran " + arg);
                break;
            case "save-balance":
                EntityMetadata entityMeta = (EntityMetadata) readXml(arg);
                new BalanceFormMetaDaoPlugin().save(new FormMetadata(), entityMeta);
                System.out.println("saved balance table " + entityMeta.getRootEntity().getKey() + " (" + entityMeta.getId() + ")");
                break;
            case "delete-balance":
                new BalanceFormMetaDaoPlugin().delete(arg);
                System.out.println("deleted balance table " + arg);
                break;
            case "balance-op":
                new BalVerHandle().trySaveBalVer4Op(arg, rest);
                System.out.println("recorded " + arg + " of " + rest);
                break;
            case "save-rule":
                System.out.println(BalanceUpdateRuleWriter.save((BalanceUpdateRuleMetadata) readXml(arg)));
                break;
            case "rule":
                BalanceUpdateRuleMetadata meta = new BalanceUpdateRuleReader().loadMeta(arg, false);
                System.out.println(meta == null ? "no rule " + arg : "number " + BalanceUpdateRuleReader.getNumberById(arg)
                    + ", has extensions " + new BalanceUpdateRuleReader().hadExtRules(arg) + "\n" + JSON.toJSONString(meta.getRuleElement()));
                break;
            case "rules":
                boolean byBill = "bill".equals(arg);
                String number = rest.get(0);
                System.out.println("ids " + (byBill ? BalanceUpdateRuleReader.loadRuleIdsBySrcBill(number, true)
                    : BalanceUpdateRuleReader.loadRuleIdsByBalance(number, true)));
                System.out.println(JSON.toJSONString(byBill ? BalanceUpdateRuleReader.loadRulesBySrcBill(number)
                    : BalanceUpdateRuleReader.loadRulesByBalance(number)));
                break;
            case "rule-op":
                List<String> messages = new BalanceUpdateRuleOpPlugin().runOperation(arg, "bal_updaterule", rest.toArray());
                System.out.println(messages.isEmpty() ? arg + " done" : String.join("\n", messages));
                break;
            case "rebuild":
                try {
                    BalanceUpdateRuleWriter.rebuildRuntimeMetaByNumber(arg);
                    System.out.println("rebuilt " + arg);
                } catch (KDException e) {
                    System.out.println(e.getMessage());
                }
                break;
            case "disabled":
                System.out.println(new BalanceUpdateRuleMetaDaoPlugin().loadDisableExtend(new HashSet<>(Arrays.asList(args).subList(1, args.length))));
                break;
            default:
                System.out.println(USAGE);
        }
    }

    private static Object readXml(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return MetadataReader.readXml(in);
        }
    }
}
