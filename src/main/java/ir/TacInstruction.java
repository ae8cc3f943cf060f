package ir;

/**
 * A single 3AC instruction: an operator and its argument value references.
 */
public class TacInstruction {
    /** The operator, e.g. `+`, `if=` or `call`; `:` marks a label and `#` a data word. */
    public final String op;

    /** The arguments in the order the assembly text writes them; never null. */
    public final TacValueRef[] args;

    /**
     * Construct an instruction.
     *
     * @param op the operator
     * @param args the argument value references, none for e.g. `ret`
     */
    public TacInstruction(String op, TacValueRef... args) {
        this.op = op;
        this.args = args;
    }

    public String getOp() {
        return op;
    }

    public TacValueRef[] getArguments() {
        return args;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(op);
        for (TacValueRef arg : args) {
            b.append(' ').append(arg);
        }
        return b.toString();
    }
}
