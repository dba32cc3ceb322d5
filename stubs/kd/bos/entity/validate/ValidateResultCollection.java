// Host platform stand-in: the validation results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors;

    public ValidateResultCollection() {
        this(new ArrayList<>());
    }

    public ValidateResultCollection(List<ValidateResult> validateErrors) {
        this.validateErrors = validateErrors;
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
