/*
 * Runs a three-address-code program on a State: load fills the code list and a label map that
 * starts with the built-in library names, and the other load methods seed locals and heap memory.
 * go repeatedly calls step, which executes the instruction at pc and advances pc by one unless the
 * instruction jumped. A call whose target evaluates to a negative number goes to libraryCall,
 * which reads the pending parameters and performs I/O or heap work instead of jumping. Heap
 * strings are a length cell followed by one cell per character. main parses flags, assembles the
 * file, places its data at address 1, loads arguments and then runs the program.
 */
package vm;

import ir.TacAssembly;
import ir.TacInstruction;
import ir.TacValueRef;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A three-address-code virtual machine.
 *
 * The program is a list of instructions, with optional
 * labels on each (if a label is defined more than once,
 * it is considered to be associated to the first occurrence).
 */
public class TacEmulator {
    private State state;

    /**
     * NONE prints nothing, INSTRUCTIONS prints pc and the instruction before each step, and FULL
     * also prints the locals after it.
     */
    enum Trace {
        NONE, INSTRUCTIONS, FULL
    }

    private Trace trace = Trace.NONE;

    public TacEmulator() {
        this.state = new State();
        this.lib = new Library();
    }

    /**
     * Library names are put first, so a program label with the same name replaces the library
     * code. pc is reset to 0, but locals, heap and the activation stack are left as they are.
     */
    public void load(Collection<TacInstruction> code, Map<Object, Integer> labels) {
        this.state.code.clear();
        this.state.code.addAll(code);
        this.state.labels = new HashMap<>();
        this.state.labels.putAll(LIBCALLS);
        this.state.labels.putAll(labels);
        this.state.pc = 0;
    }

    /**
     * Writes into the locals of the current activation record, which before any call is the
     * outermost frame.
     */
    public void load(Map<Integer, Long> localValues) {
        for (Map.Entry<Integer, Long> kv : localValues.entrySet()) {
            this.state.locals.set(kv.getKey(), kv.getValue());
        }
    }

    /**
     * main passes 1 as the start because address 0 is kept as the null pointer.
     */
    public void loadMem(Iterable<Integer> mem, int startPointer) {
        int ptr = startPointer;
        for (int value : mem) {
            this.state.mem.set(ptr++, value);
        }
    }

    /**
     * Each argument that parses as a long goes into $i directly; any other argument is written to
     * the heap as a string and $i holds its address. For example, arguments "5 hi" give $0 = 5 and
     * $1 = the address of a string of length 2.
     */
    public void loadArguments(String[] args) {
        for (int i = 0; i < args.length; ++i) {
            try {
                long l = Long.parseLong(args[i]);
                this.state.locals.set(i, l);
            } catch (NumberFormatException e) {
                this.state.locals.set(i, this.state.string(args[i]));
            }
        }
    }

    @SuppressWarnings("serial")
    public static class ViolationException extends Error {
        /**
         * Extends Error rather than Exception, which is why main catches it separately from
         * Exception.
         */
        ViolationException(String msg) {
            super(msg);
        }
    }

    /**
     * Execute an instruction in the current state.
     *
     * <p>
     * Throws an exception if the state of the machine got into an invalid state. (This includes
     * placing immediates in the rhs of operators etc.).
     *
     * @param ti the instruction to be executed, usually at the position pointed to by State.pc
     * @return true iff the instruction resulted in a jump to a label (false otherwise, e.g., if the
     *         next instruction is pc+1, but not if a label just follows the current instruction)
     */
    public boolean execute(TacInstruction ti) {
        boolean jumped = false;
        TacValueRef[] args = ti.getArguments();
        // Every argument is evaluated before dispatch, so a missing label throws before anything
        // is traced or changed.
        long[] vals = this.state.eval(args);

        if (this.trace == Trace.INSTRUCTIONS || this.trace == Trace.FULL) {
            this.state.dumpPc();
        }

        switch (ti.getOp()) {
            case "param":
                // The value is appended to a pending activation record, which becomes the callee's
                // frame at the next call.
                this.state.storeParam(vals[0]);
                break;
            case "call":
                // Library codes are negative while instruction indexes are not, so the sign alone
                // picks the path; jumped stays false so step moves past the call.
                if (vals[0] < 0) {
                    libraryCall(vals, args);
                } else {
                    jumped = true;
                    if (args.length > 1) {
                        // The second argument is passed as its raw local index, not its value,
                        // because State.ret writes the return value into that slot of the caller's
                        // frame.
                        this.state.call((int) vals[0], args[1].val);
                    } else {
                        this.state.call((int) vals[0]);
                    }
                }
                break;
            case "ret":
                // With the outermost frame, State.ret leaves the stack empty and sets pc to -1,
                // its initial retaddr, so go stops.
                if (vals.length == 0) {
                    this.state.ret(false, 0);
                } else {
                    this.state.ret(true, vals[0]);
                }
                jumped = true;
                break;
            case "if":
                // Argument layout is condition then target; a false condition falls through to pc
                // + 1.
                if (vals[0] != 0) {
                    this.state.pc = (int) vals[1];
                    jumped = true;
                }
                break;
            case "[]":
                // The layout is address then destination local; only negative addresses are
                // rejected here.
                if (vals[0] < 0) {
                    throw new ViolationException("bad memory address");
                }
                this.state.store(args[1], this.state.mem.get((int) vals[0]));
                break;
            case "[]=":
                if (vals[0] < 0) {
                    throw new ViolationException("bad memory address");
                }
                // The layout is address then value to write.
                this.state.mem.set((int) vals[0], vals[1]);
                break;
            case "=":
                this.state.store(args[1], vals[0]);
                break;
            case "if!":
                if (vals[0] == 0) {
                    this.state.pc = (int) vals[1];
                    jumped = true;
                }
                break;
            case "if=":
                if (vals[0] == vals[1]) {
                    this.state.pc = (int) vals[2];
                    jumped = true;
                }
                break;
            case "if!=":
                if (vals[0] != vals[1]) {
                    this.state.pc = (int) vals[2];
                    jumped = true;
                }
                break;
            case "goto":
                this.state.pc = (int) vals[0];
                jumped = true;
                break;
            case "+":
                this.state.store(args[2], vals[0] + vals[1]);
                break;
            case "-":
                // Three arguments mean binary subtraction; two mean negation with the result in
                // the second.
                if (args.length == 3) {
                    this.state.store(args[2], vals[0] - vals[1]);
                } else {
                    this.state.store(args[1], -vals[0]);
                }
                break;
            case "*":
                this.state.store(args[2], vals[0] * vals[1]);
                break;
            case "/":
                // Java long division truncates toward zero, and a zero divisor throws
                // ArithmeticException, which main reports as an Exception.
                this.state.store(args[2], vals[0] / vals[1]);
                break;
            case "%":
                this.state.store(args[2], vals[0] % vals[1]);
                break;
            case "!":
                this.state.store(args[1], vals[0] == 0 ? 1 : 0);
                break;
            case "&&":
                this.state.store(args[2], vals[0] != 0 && vals[1] != 0 ? 1 : 0);
                break;
            case "||":
                // Stores 0 only when both operands are zero and 1 otherwise, so any nonzero value
                // counts as true.
                this.state.store(args[2], vals[0] == 0 && vals[1] == 0 ? 0 : 1);
                break;
            case "!=":
                this.state.store(args[2], vals[0] != vals[1] ? 1 : 0);
                break;
            case "==":
                this.state.store(args[2], vals[0] == vals[1] ? 1 : 0);
                break;
            case "<":
                this.state.store(args[2], vals[0] < vals[1] ? 1 : 0);
                break;
            case "<=":
                this.state.store(args[2], vals[0] <= vals[1] ? 1 : 0);
                break;
            case ">":
                this.state.store(args[2], vals[0] > vals[1] ? 1 : 0);
                break;
            case ">=":
                this.state.store(args[2], vals[0] >= vals[1] ? 1 : 0);
                break;
            default:
                throw new ViolationException("invalid instruction " + ti);
        }

        if (this.trace == Trace.FULL) {
            this.state.dumpLocals();
        }

        return jumped;
    }

    private Library lib;

    void libraryCall(long vals[], TacValueRef[] args) {
        // nextAR returns the record holding the parameters, or creates an empty one when no param
        // was given.
        long ret = libraryCall((int) vals[0], state.nextAR());
        // discard the activation record holding the library call's parameters
        this.state.activationStack.pop();
        // The result is stored only when the call names a destination local; otherwise it is
        // dropped.
        if (args.length > 1) {
            this.state.store(args[1], ret);
        }
    }

    /**
     * Parameters are read from the argument record's locals in the order they were passed,
     * starting at index 0.
     */
    long libraryCall(int code, State.ActivationRecord ar) {
        long ret = 0;
        Buffer args = ar.locals;

        switch (code) {
            case -0x400d: // exit
                // step then adds one because jumped is false, giving pc = -1, which makes go stop.
                this.state.pc = -2;
                break;
            case -0x4001: // alloc
                ret = this.lib.alloc((int) args.get(0));
                break;
            case -0x4002: // stringCat
                ret = this.lib.stringCat((int) args.get(0), (int) args.get(1));
                break;
            case -0x4003: // print
                this.lib.print((int) args.get(0));
                break;
            case -0x4004: // println
                this.lib.println((int) args.get(0));
                break;
            case -0x4005: // printi
                this.lib.printi(args.get(0));
                break;
            case -0x4006: // printb
                this.lib.printb(args.get(0));
                break;
            case -0x4007: // readi
                ret = this.lib.readi();
                break;
            case -0x4008: // readln
                ret = this.lib.readln();
                break;
            case -0x4009: // eof
                ret = this.lib.eof();
                break;
            case -0x400a: // stoi
                ret = this.lib.stoi((int) args.get(0), args.get(1));
                break;
            case -0x400b: // itos
                ret = this.lib.itos(args.get(0));
                break;
            case -0x400c: // stoa
                ret = this.lib.stoa((int) args.get(0));
                break;
            default:
                // Any negative target that has no case here ends execution with this error.
                throw new ViolationException(String.format("invalid library call code=%x", code));
        }

        return ret;
    }

    class Library {
        Scanner in;

        Library() {
            in = new Scanner(System.in);
        }

        /**
         * Addresses are heap indexes, so with a heap of size 10 a call alloc(3) returns 10 and
         * writes 0 to cell 12.
         */
        int alloc(int size) {
            int ptr = TacEmulator.this.state.mem.size();
            // address 0 is a null pointer
            if (ptr == 0) {
                ++ptr;
            }
            // Touching the last cell grows memory to cover the block, so the next alloc or string
            // starts after it. Size 0 or less returns the current end and reserves nothing. On an
            // empty heap the first block starts at address 1.
            if (size > 0) {
                // make sure the memory extends to the last element
                // of the new allocation by setting it to 0
                TacEmulator.this.state.mem.set(ptr + size - 1, 0);
            }
            return ptr;
        }

        int stringCat(int s1, int s2) {
            // Both source strings are read out and a new length-prefixed copy of the joined text
            // is appended at the end of the heap; the inputs are left unchanged.
            return TacEmulator.this.state.string(
                TacEmulator.this.state.stringAt(s1) +
                TacEmulator.this.state.stringAt(s2)
            );
        }

        void print(int s) {
            System.out.print(TacEmulator.this.state.stringAt(s));
        }

        void println(int s) {
            System.out.println(TacEmulator.this.state.stringAt(s));
        }

        void printi(long v) {
            System.out.print(v);
        }

        void printb(long v) {
            // Prints the Java boolean text, true for any nonzero value and false for zero.
            System.out.print(v != 0);
        }

        long readi() {
            try {
                // On non-numeric input the bad token is skipped, so a following readi reads the
                // next one.
                return in.nextInt();
            } catch (InputMismatchException e) {
                in.next();
                return 0;
            }
        }

        int readln() {
            // Scanner.nextLine returns the rest of the current line, so after a readi on the same
            // line it can return an empty string.
            return TacEmulator.this.state.string(in.nextLine());
        }

        long eof() {
            // Scanner.hasNext skips whitespace, so input that has only blank lines left counts as
            // end of file and gives 1.
            return in.hasNext() ? 0 : 1;
        }

        long stoi(int s, long otherwise) {
            try {
                // Integer.parseInt rejects surrounding spaces and values outside the int range,
                // and in those cases the second parameter is returned instead.
                return Integer.parseInt(
                    TacEmulator.this.state.stringAt(s)
                );
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        int itos(long v) {
            return TacEmulator.this.state.string(Long.toString(v));
        }

        int stoa(int s) {
            // Appends a fresh copy of the string at the end of the heap and returns the new
            // address.
            return TacEmulator.this.state.string(
                TacEmulator.this.state.stringAt(s)
            );
        }

    }

    /**
     * Names map to negative codes that must match the cases in libraryCall; load merges them into
     * the label map so a named call target evaluates to its code.
     */
    static final Map<String, Integer> LIBCALLS = new HashMap<String, Integer>() {
        {
            put("alloc", -0x4001);
            put("stringCat", -0x4002);
            put("print", -0x4003);
            put("println", -0x4004);
            put("printi", -0x4005);
            put("printb", -0x4006);
            put("readi", -0x4007);
            put("readln", -0x4008);
            put("eof", -0x4009);
            put("stoi", -0x400a);
            put("itos", -0x400b);
            put("stoa", -0x400c);
            put("exit", -0x400d);
        }
    };

    public void step() {
        // Uses the jumped flag so a taken jump, call or ret keeps the pc it set. A pc past the end
        // of the code makes the list lookup throw IndexOutOfBoundsException.
        if (!this.execute(this.state.currentInstruction())) {
            ++this.state.pc;
        }
    }

    public State go() {
        // Only pc == -1 halts, which is reached by returning from the outermost frame or by the
        // exit library call.
        while (this.state.pc != -1) {
            this.step();
        }
        return this.state;
    }

    public void traceOn() {
        this.traceOn(Trace.INSTRUCTIONS);
    }

    public void traceOn(Trace t) {
        this.trace = t;
    }

    /**
     * Used only to echo the command line when -c is given.
     */
    private static String join(String sep, String[] bs) {
        StringBuilder j = new StringBuilder();
        for (Object item : bs) {
            if (j.length() > 0) {
                j.append(sep);
            }
            j.append(item);
        }
        return j.toString();
    }

    public static void main(String[] args) throws FileNotFoundException {
        String USAGE = "TacEmulator [flags] filename $0 $1 $2 ...";
        Options o = new Options();

        o.addOption("h", "help", false, "Print usage and help information");
        o.addOption("c", false, "Print the command-line arguments as part of the output");
        o.addOption(
            "q", false,
            "Quiet; do not print the state of the registers when the program terminates normally"
        );
        o.addOption("v", false, "Verbose trace; print every instruction before it is executed");
        o.addOption(
            "vv", false,
            "Extra verbose trace; print every instruction and the resulting state of the registers"
        );
        o.addOption(
            "a", false,
            "Store arguments as an array of strings with its address in $0 (instead of the default behavior); this is useful for running 'main'."
        );

        CommandLine cmd = null;
        try {
            CommandLineParser parser = new GnuParser();

            cmd = parser.parse(o, args);
            if (cmd.hasOption("h")) {
                System.err.println();
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp(USAGE + "\n", o);
                System.err.println("\nUse '--' to force treating the rest of the command line as arguments.");
                System.err.println();
                System.exit(0);
            }

            args = cmd.getArgs();
            if (args.length == 0) {
                // The first positional argument is the program file, so at least one must remain
                // after the flags.
                throw new ParseException("not enough arguments.");
            }
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            System.err.println("usage: " + USAGE);
            System.exit(1);
        }

        if (cmd.hasOption('c')) {
            System.out.println("# 3ac-emu " + join(" ", args));
        }

        String tacFn = args[0];
        Scanner progScanner = new Scanner(new File(tacFn));
        // The delimiter matches only at the start of input, so next returns the whole file as one
        // token.
        String progText = progScanner.useDelimiter("\\A").next();
        progScanner.close();
        TacAssembly.AssembledProgram prog = null;
        try {
            prog = new TacAssembly().assemble(progText);
        } catch (RuntimeException err) {
            System.err.println("3AC assembler error; " + err.getMessage());
            System.exit(1);
        }

        TacEmulator em = new TacEmulator();
        if (cmd.hasOption("v")) {
            em.traceOn(TacEmulator.Trace.INSTRUCTIONS);
        }
        if (cmd.hasOption("vv")) {
            // Checked after -v, so when both flags are given the full trace is used.
            em.traceOn(TacEmulator.Trace.FULL);
        }

        // load program
        em.load(prog.code, prog.labels);
        // Data is loaded before the arguments because argument strings are appended at the current
        // end of the heap; in the reverse order the data would overwrite them.
        em.loadMem(prog.data, 1);

        // Drops the program file name so the remaining arguments become $0, $1 and so on.
        args = Arrays.copyOfRange(args, 1, args.length);
        if (cmd.hasOption('a')) {
            // Each argument is written as a heap string, then a length-prefixed array of their
            // addresses is written, and $0 holds that array's address.
            em.state.locals.set(0, em.state.strings(args));
        } else {
            em.loadArguments(args);
        }

        try {
            em.go();
            if (!cmd.hasOption("q")) {
                em.state.dump();
            }
        } catch (Exception | ViolationException e) {
            System.err.println("Exception caught during execution; current state:");
            em.state.dump(System.err);
            System.err.println("Error trace:");
            e.printStackTrace();
        }
    }
}
