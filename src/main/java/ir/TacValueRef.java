package ir;

/**
 * A wrapper for referring to values (as arguments and results
 * of machine instructions).
 */
public class TacValueRef {
    /**
     * Different types of value references.
     */
    public enum Kind {
        IMMEDIATE, LOCAL, LABEL;
    }

    public final Kind kind;

    /**
     * The immediate value, local index, or Program index of this reference.
     *
     * The value depends on the kind:
     *
     *  * `IMMEDIATE`: the value of the immediate
     *
     *  * `LOCAL`: index of the local variable
     *
     *  * label *with name*: this value is zero
     *
     *  * label *without name*: index of the label in the Program
     */
    public final int val;

    /**
     * The name of the label if it has one. `null` otherwise.
     */
    public final String name;

    /**
     * Construct a value reference.
     *
     * @param kind an enum specifying the kind of the reference (immediate, local variable, label, etc.)
     * @param vi immediate value, local index, or position of label in Program
     */
    public TacValueRef(Kind kind, int vi) {
        this.kind = kind;
        this.val = vi;
        this.name = null;
    }

    /**
     * Construct a named label value reference.
     *
     * @param kind an enum specifying Kind.LABEL
     * @param name name of the label
     */
    public TacValueRef(Kind kind, String name) {
        this.kind = kind;
        // Named labels keep val at zero; lookups must use name whenever name is non-null.
        this.val = 0;
        this.name = name;
    }

    /**
     * Shorthand for an immediate; equivalent to imm(value) and to the (Kind, int) constructor with
     * IMMEDIATE.
     */
    public TacValueRef(int value) {
        this.kind = Kind.IMMEDIATE;
        this.val  = value;
        this.name = null;
    }

    @Override
    public String toString() {
        switch (kind) {
        case IMMEDIATE:
            return String.format("%d", val);
        case LOCAL:
            return String.format("$%d", val);
        // A named label prints by name; an unnamed one prints its Program index, so ":3" means
        // index 3, not a name.
        case LABEL:
            return this.name == null
                ? String.format(":%d", val)
                : ":" + this.name;
        default:
            return "?";
        }
    }

    public static TacValueRef imm(int immediate) {
        return new TacValueRef(Kind.IMMEDIATE, immediate);
    }

    public static TacValueRef loc(int index) {
        return new TacValueRef(Kind.LOCAL, index);
    }

    /**
     * Unnamed label resolved through the label map by its integer key, not used as a raw
     * instruction index.
     */
    public static TacValueRef lbl(int instructionIndex) {
        return new TacValueRef(Kind.LABEL, instructionIndex);
    }

    public static TacValueRef lbl(String label) {
        return new TacValueRef(Kind.LABEL, label);
    }
}
