/*
 * Checks that TacAssembly turns source text into instructions, a label map and a flat list of data
 * words, and that malformed input raises a RuntimeException with an exact message.
 */
package ir

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertThrows

class TacAssemblyTest {
  def asm = new TacAssembly()

  @Test
  void mainAssemblesAndRunsItsProgram() {
    def stdout = System.out
    def buf = new ByteArrayOutputStream()
    // main prints to System.out, so its output is caught in a buffer, and the real stream comes
    // back in finally even if main throws.
    System.out = new PrintStream(buf, true)
    try {
      TacAssembly.main()
    } finally {
      System.out = stdout
    }
    assert buf.toString() == '[1, 97, 2, 121, 61, 7, 3]\nHALTED\n $0 = 0\n $1 = 3\n $2 = 0\n $3 = 0\n $4 = 0\n $5 = 0\n'
  }

  @Test
  void codeLabelsAndComments() {
    def prog = asm.assemble('''
      # a comment line
      :1
      :top:
      + $1 -2 $3   # trailing comment

      goto :top
      :end
      ret
      .data
      (:end)
      (:1)''')
    assert prog.code*.toString() == ['+ $1 -2 $3', 'goto :top', 'ret']
    // Labels on their own lines take the index of the next instruction, so :1 and :top both give
    // 0. Comment and blank lines are not counted.
    assert prog.labels == [1: 0, top: 0, end: 2]
    assert prog.data == [2, 0]
  }

  @Test
  void dataForms() {
    def prog = asm.assemble('''
      :a
      ret
      .data
      -7
      +3   # a number
      :s

      # a comment line
      4
      "a\\"\\\\\\n"
      :a
      (:s)
      ( :a )''')
    assert prog.data == [-7, 3, 4, 97, 34, 92, 10, 3, 8]
    // Data labels count from 1: :s stands before the third data word and gets 3. The later :a
    // replaces the code label, and a string adds only its characters.
    assert prog.labels == [a: 8, s: 3]
  }

  @Test
  void errors() {
    ['x\n.data\n5 6': 'invalid data: 5 6', '+ 1 @x $0': 'invalid token: @x',
     'x\n.data\n(:nowhere)': "no such label ':nowhere'"].each { text, message ->
      assert assertThrows(RuntimeException) { asm.assemble(text) }.message == message
    }
  }
}
