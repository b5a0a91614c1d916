/*
 * Stand-in for the platform: an operation's service plug-in, with empty events and the platform's
 * operation sequence as one method.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractOperationServicePlugIn {

    protected Map<String, Object> operateMeta = new HashMap<>();
    private final OperationOptions option = new OperationOptions();

    public OperationOptions getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    /**
     * The platform's operation sequence on the entities of these ids: loads them with the pk and
     * the prepared field keys, runs the validators, and with no Error message runs the transaction
     * and then its end. Returns the validators' messages.
     */
    public List<String> runOperation(String opKey, String entityName, Object... pkValues) {
        operateMeta.put("type", opKey);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        onPreparePropertys(prepare);
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.addAll(prepare.getFieldKeys());
        DynamicObject[] dataEntities = QueryServiceHelper.query(entityName, String.join(",", fields),
            new QFilter[] {new QFilter("id", "in", Arrays.asList(pkValues))}).toArray(new DynamicObject[0]);

        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        onAddValidators(addValidators);
        List<String> messages = new ArrayList<>();
        boolean error = false;
        for (AbstractValidator validator : addValidators.getValidators()) {
            error |= validator.run(opKey, dataEntities, messages);
        }
        if (error) {
            return messages;
        }
        try (TXHandle tx = TX.required(opKey)) {
            try {
                beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        endOperationTransaction(new EndOperationTransactionArgs(dataEntities));
        return messages;
    }
}
