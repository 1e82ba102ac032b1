package kd.bos.entity.ctbotp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bill and the target bills made from it, each with its own targets. */
public class CtBFRowLinkDownNode {
    private CtBFRowId rowId;
    private Map<CtBFRowId, CtBFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public CtBFRowLinkDownNode() {
    }

    public CtBFRowLinkDownNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public CtBFRowId getRowId() { return rowId; }
    public void setRowId(CtBFRowId rowId) { this.rowId = rowId; }
    public Map<CtBFRowId, CtBFRowLinkDownNode> getTNodes() { return tNodes; }
    public void setTNodes(Map<CtBFRowId, CtBFRowLinkDownNode> tNodes) { this.tNodes = tNodes; }
}
