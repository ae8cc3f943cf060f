/*
 * Turns three-address assembly text into an AssembledProgram made of an instruction list, a label
 * table and a list of integer data words. tokenize splits the text at the first ".data" line: code
 * lines become whitespace-split tuples and data lines stay raw. assemble parses code tuples with
 * parseInstruction and data lines with parseDatum. It then runs makeLabels on each, code based at
 * 0 and data at 1, which removes ':' markers and records their addresses. link merges both label
 * tables into the code program and resolves every data word to an integer.
 */
package ir

import vm.TacEmulator

class TacAssembly {
  Tokens tokenize(String program) {
    def lines = program.readLines().iterator()
    def tokens = new Tokens()
    // the lazy takeWhile consumes the ".data" line, so the rest of the iterator holds the data section
    tokens.code = lines.takeWhile { String line ->
      ! (line =~ /^\s*\.data/)
    }.collect { String line ->
      def x = (line =~ /#.*$/).replaceAll('').trim()
      // Comments are stripped before splitting, so a comment-only or blank line yields null and
      // findAll drops it.
      x ? x.split(/\s+/) : null
    }.findAll { it }
    tokens.data = lines.collect { it }
    tokens
  }

  TacInstruction parseInstruction(String... tuple) {
    if(tuple.length == 0) throw new RuntimeException('empty instruction')
    if(tuple.length == 1) {
      // A lone token starting with ':' is a label definition, with or without a trailing colon;
      // any other lone token becomes an instruction with no arguments.
      def matcher = (tuple[0] =~ /^(:.*):?$/)
      if(matcher) {
        return new TacInstruction(':',
          parseValue(matcher[0][1]))
      } else {
        return new TacInstruction(tuple[0])
      }
    } else {
      return new TacInstruction(tuple[0], tuple[1..-1].collect { x -> parseValue(x) } as TacValueRef[])
    }
  }

  List<TacInstruction> parseDatum(String literal) {
    literal = literal.trim()
    // The cases are tried in order. A bare label names the next data word, "(:x)" stores the
    // address of x, a quoted string gives one word per unescaped character, an integer gives one
    // word, and a blank or comment-only line gives nothing.
    def matcher = (literal =~ /^(:[^\s#]+?)\s*(#.*)?$/)
    if(matcher) {
      [
        new TacInstruction(':',
          parseValue(matcher[0][1]))
      ]
    } else if(matcher = (literal =~ /^[(]\s*(:[^\s#]+)\s*[)]\s*(#.*)?$/)) {
      [
        new TacInstruction('#', parseValue(matcher[0][1]))
      ]
    } else if(matcher = (literal =~ /^"(([^\\]|\\.)*)"\s*(#.*)?$/)) {
      unescapeLiteral(matcher[0][1]).collect {
        new TacInstruction('#', new TacValueRef((int)it))
      }
    } else if(matcher = (literal =~ /^([+-]?\d+)\s*(#.*)?$/)) {
      [new TacInstruction('#', new TacValueRef(Integer.parseInt(matcher[0][1])))]
    } else if(literal =~ /^(#.*)?$/) {
      []
    } else {
      throw new RuntimeException('invalid data: ' + literal)
    }
  }

  TacValueRef parseValue(String token) {
    if(token =~ /^[+-]?\d+$/)  return new TacValueRef(TacValueRef.Kind.IMMEDIATE, Integer.parseInt(token))
    else if(token =~ /^:(\d*?):?$/) {
      def matches = (token =~ /^:(\d*?):?$/)
      return new TacValueRef(TacValueRef.Kind.LABEL, Integer.parseInt(matches[0][1]))
    } else if(token =~ /^:(.*?):?$/) {
      def matches = (token =~ /^:(.*?):?$/)
      return new TacValueRef(TacValueRef.Kind.LABEL, matches[0][1])
    } else if(token =~ /\$(\d+)/) {
      def matches = (token =~ /\$(\d+)/)
      return new TacValueRef(TacValueRef.Kind.LOCAL, Integer.parseInt(matches[0][1]))
    } else {
      throw new RuntimeException('invalid token: ' + token)
    }
  }

  def unescapeLiteral(String literal) {
    def b = new StringBuilder()
    // 0: plain text, 1: previous character was a backslash
    int state = 0
    // A backslash followed by n or r gives a newline or carriage return, and any other escaped
    // character is kept as is (\" gives "). A trailing lone backslash is dropped.
    for(c in literal) {
      switch(state) {
        case 0:
          if (c == '\\') {
            state = 1
          } else {
            b.append(c)
          }
          break
        case 1:
          switch(c) {
            case 'n':
              b.append('\n')
              break
            case 'r':
              b.append('\r')
              break
            default:
              b.append(c)
          }
          state = 0
      }
    }
    b.toString()
  }

  AssembledProgram makeLabels(Iterable<TacInstruction> insn, int baseAddr = 0) {
    def code = []
    def labels = new HashMap<Object, Integer>()
    for (ins in insn) {
      // A label takes the index of the next non-label instruction plus baseAddr, so adjacent
      // labels share an address. In main's program :1 maps to 0, and :2 maps to 7 because seven
      // instructions come before it.
      if(ins.op == ':') {
        // String names and numeric labels share one map, keyed by name when present and otherwise
        // by number.
        labels[ins.args[0].name ?: ins.args[0].val] = code.size() + baseAddr
      } else {
        code.add(ins)
      }
    }
    new AssembledProgram(code: code, labels: labels)
  }

  def datum(AssembledProgram prog, TacValueRef val) {
    switch(val.kind) {
      case TacValueRef.Kind.LABEL:
        def loc = prog.labels.get(val.name ?: val.val)
        if(loc != null)
          return loc
        throw new RuntimeException("no such label '$val'")
      case TacValueRef.Kind.IMMEDIATE:
        return val.val
      default:
        throw new RuntimeException("invalid datum: $val")
    }
  }

  def link(AssembledProgram code, AssembledProgram data) {
    // Data labels overwrite code labels with the same key, and data words can refer to labels from
    // either section.
    code.labels.putAll(data.labels)
    // parseDatum gives every data instruction exactly one argument. In main, :str1 gets address 3
    // (two words before it, plus base 1), so (:str1) resolves to 3 and (:2) resolves to 7.
    code.data = data.code.collect { datum(code, it.getArguments()[0]) }
    return code
  }

  AssembledProgram assemble(Tokens program_tokens) {
    def insn = program_tokens.code.collect { tuple ->
      parseInstruction(tuple)
    }
    def data = program_tokens.data.collect {
      parseDatum(it)
    }.flatten()
    link(
      makeLabels(insn),
      makeLabels(data, 1),
      )
  }

  AssembledProgram assemble(String program_text) {
    assemble(tokenize(program_text))
  }

  static void main(String... args) {
    def prog = '''\
			:1
				>    $4 0 $2
				if=  $2 0 :2
				%    $1 $4 $5
				+    $5 0 $3 
				+    $4 0 $1
				+    $3 0 $4
				if=  0 0 :1
			:2
				if=  0 0 -1
			.data
			1
			"a"
			:str1
			2
			"y="
			(:2)
			(:str1)
		'''
    def input = [1:15l, 4:6l]
    def asm = new TacAssembly()
    def aprog = asm.assemble(prog)
    println aprog.data
    def em = new TacEmulator()
    em.load(aprog.code, aprog.labels)
    em.load(input)
    em.go().dump()
  }

  /**
   * code holds split token tuples, and data keeps raw lines for parseDatum to read.
   */
  private static class Tokens {
    List<String[]> code
    List<String> data
  }

  public static class AssembledProgram {
    public List<TacInstruction> code
    public Map<Object, Integer> labels
    public List<Integer> data
  }
}
