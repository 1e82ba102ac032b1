// Stand-in for the host platform: the findings of a rule check.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {
    private final List<String> errors = new ArrayList<>();

    public boolean isPass() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }

    public void addErrorMessage(CheckPoint point, String message) {
        String path = point.getPath();
        errors.add(path.isEmpty() ? message : path + ": " + message);
    }
}
