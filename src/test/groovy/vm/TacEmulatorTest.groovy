/*
 * Tests TacEmulator in two ways. run assembles a program and drives an emulator inside this JVM
 * with stdin and stdout redirected, then returns the final State. cli starts the emulator as a
 * separate java process and returns its exit status and both output streams. The tests cover
 * arithmetic, branches, calls, memory, the runtime library, flags and error reports.
 */
package vm

import ir.TacAssembly
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertThrows

class TacEmulatorTest {
  String out

  /** Assembles and runs a program as TacEmulator.main loads it; captures what it prints. */
  State run(String text, String input = '', String... args) {
    def prog = new TacAssembly().assemble(text)
    def stdin = System.in, stdout = System.out
    def buf = new ByteArrayOutputStream()
    System.in = new ByteArrayInputStream(input.bytes)
    System.out = new PrintStream(buf, true)
    try {
      def em = new TacEmulator()
      em.load(prog.code, prog.labels)
      // Data is loaded at address 1, matching the assembler's numbering of data labels from 1.
      em.loadMem(prog.data, 1)
      em.loadArguments(args)
      return em.go()
    } finally {
      System.in = stdin
      System.out = stdout
      out = buf.toString()
    }
  }

  static List<Long> locals(State s) {
    (0..<s.locals.size()).collect { s.locals.get(it) }
  }

  /** Starts TacEmulator.main in its own JVM, as a user does; gives [exit status, stdout, stderr]. */
  static List cli(String... args) {
    def java = System.getProperty('java.home') + '/bin/java'
    def p = ([java, '-cp', System.getProperty('java.class.path'), 'vm.TacEmulator'] + args.toList()).execute()
    // Closing the child's stdin means any read sees end of input at once instead of blocking.
    // waitForProcessOutput drains both pipes so the child never stalls on a full buffer.
    p.outputStream.close()
    def out = new StringBuffer(), err = new StringBuffer()
    p.waitForProcessOutput(out, err)
    [p.exitValue(), out.toString(), err.toString()]
  }

  static String file(String text) {
    def f = File.createTempFile('prog', '.tac')
    f.deleteOnExit()
    f.text = text
    f.path
  }

  @Test
  void runsAProgramFileWithItsArguments() {
    assert cli('examples/fact.tac', '5') == [0, 'fact = 120\nHALTED\n $0 = 5\n $1 = 120\n', '']
    // The numeric argument arrives in $0 as a number. The non-numeric one arrives as a memory
    // address, here 1, which println reads as a string.
    assert cli(file('param $1\ncall :println\nret'), '7', 'hi') == [0, 'hi\nHALTED\n $0 = 7\n $1 = 1\n', '']
  }

  @Test
  void arithmeticAndComparisons() {
    def s = run('''
      = 7 $0
      = 3 $1
      + $0 $1 $2
      - $0 $1 $3
      - $0 $4
      * $0 $1 $5
      / $0 $1 $6
      % $0 $1 $7
      ! $0 $8
      && $0 0 $9
      || 0 $1 $10
      == $0 7 $11
      != $0 7 $12
      < $1 $0 $13
      <= $0 $0 $14
      > $1 $0 $15
      >= $1 $0 $16
      ! 0 $17
      && 1 $1 $18
      || 0 0 $19
      ret''')
    assert locals(s) == [7, 3, 10, 4, -7, 21, 2, 1, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0]
    // A ret from the top frame ends the run with pc set to -1.
    assert s.pc == -1
  }

  @Test
  void branchesTakeTheirJumpOnlyWhenTheConditionHolds() {
    def s = run('''
      if 0 :bad
      if 1 :a
      goto :bad
      :a
      if! 1 :bad
      if! 0 :b
      goto :bad
      :b
      if= 1 2 :bad
      if= 2 2 :c
      goto :bad
      :c
      if!= 2 2 :bad
      if!= 1 2 :d
      goto :bad
      :d
      = 1 $0
      ret
      :bad
      = 2 $0
      ret''')
    assert locals(s) == [1]
  }

  @Test
  void callsAndReturns() {
    def s = run('''
      param 5
      call :fact $1
      param 2
      param 3
      call :add $2
      = 9 $3
      call :noValue $3
      call :add $4
      param 1
      call :add
      ret
      :fact
      if!= $0 0 :rec
      ret 1
      :rec
      - $0 1 $1
      param $1
      call :fact $2
      * $0 $2 $3
      ret $3
      :add
      + $0 $1 $2
      param 99
      ret $2
      :noValue
      ret''')
    // Arguments reach the callee as $0, $1 in order. noValue returns nothing, so $3 keeps 9. The
    // param 99 left pending inside add never reaches the later call, which yields 0. The last call
    // has no destination, so only five locals exist.
    assert locals(s) == [0, 120, 5, 9, 0]

    s = run('''
      call :quit
      param 7
      call :printi
      ret
      :quit
      param 1
      call :printi
      call :exit
      ret''')
    // exit inside quit halts the whole program, so the printi after the call never runs.
    assert out == '1'
    assert s.pc == -1
  }

  @Test
  void memoryAndData() {
    def s = run('''
      [] :s $1
      + :s 1 $2
      [] $2 $3
      []= $2 72
      param :s
      call :print
      [] :p $4
      [] :n $5
      ret
      .data
      :n
      -3
      :s
      2
      "hi"
      :p
      (:s)''')
    assert out == 'Hi'
    // :s marks a word holding 2 followed by the characters, which is the layout print reads. The
    // store through $2 replaces the first character.
    assert locals(s) == [0, 2, 3, 104, 2, -3]

    [' [] -1 $1', ' []= -1 5'].each { ins ->
      assertThrows(TacEmulator.ViolationException) { run(ins) }
    }
  }

  @Test
  void runtimeLibrary() {
    def s = run('''
      call :eof $1
      call :readi $2
      call :readln $3
      call :readi $4
      call :readln $5
      call :readln $6
      call :eof $7
      param $3
      param $6
      call :stringCat $8
      param $8
      call :print
      param $4
      call :printi
      param 0
      call :printb
      param :num
      param 9
      call :stoi $9
      param $8
      param 9
      call :stoi $10
      param 42
      call :itos $11
      param $11
      call :stoa $12
      param $12
      call :println
      param 2
      call :alloc $13
      ret
      .data
      :num
      3
      "-12"''', 'oops\n12\nab\n')
    assert out == 'ab12false42\n'
    def v = locals(s)
    // readi on the non-numeric line gives 0, and the readln after it returns a string that adds
    // nothing to the concatenation. stoi on 'ab' yields 9, its second argument.
    assert v[1, 2, 4, 7, 9, 10] == [0, 0, 12, 1, -12, 9]
    assert v[11] != v[12]
    // alloc extends memory at its end: the returned address plus the 2 requested words equals the
    // new memory size.
    assert s.mem.size() == v[13] + 2
  }

  @Test
  void flags() {
    def (status, out, err) = cli('-h')
    assert status == 0
    assert out.contains('usage: TacEmulator [flags] filename $0 $1 $2 ...')

    def prog = file('+ $0 2 $1\n[] $1 $2\nparam $2\ncall :println\nret')
    // With these flags, the word at $0 + 2 leads to 'yz'. The output begins with a header that
    // repeats the file and arguments, and it has no final dump.
    assert cli('-c', '-q', '-a', prog, 'x', 'yz') == [0, "# 3ac-emu $prog x yz\nyz\n", '']

    prog = file('= 4 $0\nret')
    assert cli('-v', prog) == [0, 'pc = 0    @   = 4 $0\npc = 1    @   ret\nHALTED\n $0 = 4\n', '']
    // -v traces each instruction before it runs, and -vv also dumps the locals after each one.
    assert cli('-vv', prog) == [0, 'pc = 0    @   = 4 $0\n $0 = 4\npc = 1    @   ret\n $0 = 4\nHALTED\n $0 = 4\n', '']
  }

  @Test
  void errorReports() {
    def (status, out, err) = cli()
    assert [status, err] == [1, 'not enough arguments.\nusage: TacEmulator [flags] filename $0 $1 $2 ...\n']

    (status, out, err) = cli(file('+ 1 @x $0'))
    assert [status, err] == [1, '3AC assembler error; invalid token: @x\n']

    (status, out, err) = cli(file('= 1 $1\n/ $1 0 $2'))
    // A runtime exception prints the state at the failing instruction, then the Java stack trace,
    // on stderr.
    assert err.startsWith('Exception caught during execution; current state:\npc = 1    @   / $1 0 $2\n $0 = 0\n $1 = 1\nError trace:\njava.lang.ArithmeticException')
  }
}
