// Stand-in for the host platform: an operation validator: gets the operated bills and adds messages that stop the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final List<String> messages = new ArrayList<>();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void initializeConfiguration() {
    }

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * Keeps only the message text and ignores the data entity, title and level, which the
     * platform's validator records with each message.
     */
    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
