package vm;

import ir.TacInstruction;
import ir.TacValueRef;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The state of the 3AC virtual machine.
 *
 * This class holds the list of labels (Program), the machine state (stack and position in program),
 * the memory of the global; it also allows easy interact with the program, e.g., for inspecting the code,
 * values in memory, and the state.
 */
class State {
    /** Linear list of 3AC instructions */
    List<TacInstruction> code;

    /**
     * Mapping of labels to instruction index. This can be changed after
     * the program is loaded to inject implementations of library functions
     * (see `libraryCall` in TacEmulator).
     */
    Map<Object,Integer> labels;

    /**
     * Activation record. Contains the instruction for where to continue
     * execution after a function call and where to store the return
     * value, as well as the local variables of the function.
     */
    static class ActivationRecord {
        Buffer locals = new Buffer();
        int retaddr;
        int retloc = -1;

        ActivationRecord() {
            this.retaddr = -1;
        }
    }

    /**
     * The stack of activation records. Each call (stored in `locals`)
     * stores the return address of the caller.
     */
    Stack<ActivationRecord> activationStack;

    // Shortcut for `activationStack.peek().locals`. This need to be updated whenever `activationStack` gets modified
    Buffer locals;

    /** Register machine state. At the moment, only the program counter */
    int pc;

    /** A separate memory that is used as a heap */
    Buffer mem;

    State() {
        code = new ArrayList<>();
        labels = new HashMap<>();
        activationStack = new Stack<>();

        ActivationRecord topAr = new ActivationRecord();
        activationStack.push(topAr);
        locals = topAr.locals;

        mem = new Buffer();
        pc = 0;
    }

    long eval(TacValueRef arg) {
        switch (arg.kind) {
        case IMMEDIATE:
            return arg.val;
        case LOCAL:
            return locals.get(arg.val);
        case LABEL:
            // Named labels are looked up by string and unnamed ones by Integer key; both share one
            // map, so a library name and a user label with the same name collide and the later put
            // wins.
            Integer lv = arg.name == null ? labels.get(arg.val) : labels.get(arg.name);
            if (lv == null) {
                throw new RuntimeException(String.format("label '%s' not found", arg));
            }
            // Library entries resolve to negative codes, which "call" uses to tell a library call
            // from a jump.
            return lv;
        default:
            // unreachable
            throw new RuntimeException();
        }
    }

    long[] eval(TacValueRef[] args) {
        long[] retval = new long[args.length];
        for (int i = 0; i < args.length; ++i) {
            retval[i] = eval(args[i]);
        }
        return retval;
    }

    void store(TacValueRef argloc, long value) {
        switch (argloc.kind) {
        case LOCAL:
            locals.set(argloc.val, value);
            break;
        default:
            throw new RuntimeException("cannot store to immediate or label: " + argloc);
        }
    }

    /** Return activation record for the next call.
     *
     * This will return the topmost AR if no subroutine has been called
     * since the AR creation.
     */
    ActivationRecord nextAR() {
        // A new record is pushed only while locals still points at the top frame; once pending
        // params exist, later params and the call reuse that pending record instead of stacking
        // another.
        if (locals == activationStack.peek().locals) {
            activationStack.push(new ActivationRecord());
        }
        return activationStack.peek();
    }

    void storeParam(long value) {
        // delaying the call of nextAR() allows us to delay the creation of AR
        // until we're sure it is needed (until a parameter is passed or `call`
        // is invoked)
        ActivationRecord ar = nextAR();
        // Parameters are appended in order, so the first "param" becomes $0 of the callee, the
        // second $1.
        ar.locals.set(ar.locals.size(), value);
    }

    /**
     * Call the subroutine.
     *
     * <p>Mutually inverse with State.ret().
     *
     * @param label at which to start execution
     */
    void call(int label) {
        call(label, -1);
    }

    void call(int label, int retloc) {
        ActivationRecord ar = nextAR();
        this.locals = ar.locals;
        // Return resumes after the call instruction; retloc -1 means the caller wants no result
        // stored.
        ar.retaddr = pc + 1;
        ar.retloc = retloc;
        pc = label;
    }

    /**
     * Return from a call.
     *
     * Pops the stack to the previous frame and sets pc
     * to the stored return address.
     *
     * <p>Mutually inverse with State.call().
     *
     * @param returnValue a value to be placed in the current
     *                    frame at position retloc specified
     *                    at call if withRetVal is true; ignored otherwise
     * @param withRetVal true of returnValue specifies the value to be
     *                   assigned to retloc (at call) in the previous frame
     */
    void ret(boolean withRetVal, long returnValue) {
        // first discard any pending AR that has not been called yet
        while (locals != activationStack.peek().locals) {
            // Pending records from "param" without a matching "call" would otherwise be popped as
            // if they were the returning frame.
            activationStack.pop();
        }
        ActivationRecord ar = activationStack.pop();
        // Returning from the outermost frame empties the stack; locals then still refers to the
        // discarded frame's buffer.
        if (!activationStack.isEmpty()) {
            locals = activationStack.peek().locals;
            if (withRetVal && ar.retloc != -1) {
                locals.set(ar.retloc, returnValue);
            }
        }
        // The outermost record holds retaddr -1, so returning from it sets pc to -1, which halts
        // go().
        pc = ar.retaddr;
    }

    int string(String s) {
        int ptr = mem.size();
        // address 0 is a null pointer
        if (ptr == 0) {
            // Skipping address 0 keeps any real object pointer non-zero. An empty heap puts the
            // first string at 1: "ab" stores 2 at 1, then 'a' at 2 and 'b' at 3.
            ++ptr;
        }
        int head = ptr;
        mem.set(ptr++, s.length());
        for (int i = 0; i < s.length(); ++i) {
            mem.set(ptr++, s.charAt(i));
        }
        return head;
    }

    int ints(int[] values) {
        int ptr = mem.size();
        // address 0 is a null pointer
        if (ptr == 0) {
            ++ptr;
        }
        int head = ptr;
        // Layout is length first, then elements; a pointer refers to the length cell.
        mem.set(ptr++, values.length);
        for (int value : values) {
            mem.set(ptr++, value);
        }
        return head;
    }

    int strings(String[] ss) {
        int[] ptrs = new int[ss.length];
        for (int i = 0; i < ss.length; ++i) {
            ptrs[i] = string(ss[i]);
        }
        // Each string is written before the pointer array, so the array lands after all of them in
        // memory.
        return ints(ptrs);
    }

    String stringAt(int ptr) {
        int sz = (int) mem.get(ptr);
        // Rejects lengths reaching past the last cell: a length 2 at ptr 5 needs mem.size() of at
        // least 8.
        if (ptr + sz >= mem.size()) {
            throw new Error("string overflow");
        }
        char[] values = new char[sz];
        for (int i = 0; i < sz; ++i) {
            values[i] = (char) mem.get(ptr + 1 + i);
        }
        return new String(values);
    }

    TacInstruction currentInstruction() {
        return code.get(pc);
    }

    String currentInstructionRepr() {
        try {
            return currentInstruction().toString();
        } catch (Throwable e) {
            // Called from tracing and dumps, including a halted or out-of-range pc, so it must not
            // throw.
            return "<out-of-bounds>";
        }
    }

    void dumpPc(PrintStream out) {
        out.println(
            pc == -1
                ? "HALTED"
                : String.format("pc = %d    @   %s", pc, currentInstructionRepr())
        );
    }

    void dumpLocals(PrintStream out) {
        for (int i = 0; i < locals.size(); ++i) {
            long val = locals.get(i);
            out.println(String.format(" $%d = %d", i, val));
        }
    }

    void dump(PrintStream out) {
        dumpPc(out);
        dumpLocals(out);
    }

    void dump() {
        dump(System.out);
    }

    void dumpPc() {
        dumpPc(System.out);
    }

    void dumpLocals() {
        dumpLocals(System.out);
    }
}
