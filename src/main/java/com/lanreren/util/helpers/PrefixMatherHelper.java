/*
 * Compiles a subset of regular expressions into a nondeterministic automaton of states joined by
 * empty, character and anchor transitions, then tests character arrays against it. The constructor
 * runs a recursive-descent Parser over the expression to build a tree of Node objects. Each node
 * compiles into a Fragment with one entry and one exit state, and enclosing nodes wire these
 * together with empty transitions. Matching walks the target one character at a time and keeps the
 * set of states reachable so far: close follows transitions that need no character, and consume
 * advances over character transitions. The automaton is built once in the constructor, and
 * matching only reads it.
 */
package com.lanreren.util.helpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PrefixMatherHelper {
    /**
     * Highest char value. Every CharacterSet covers codes 0 through this value, so any Java char
     * can be looked up, and a supplementary character is seen as two separate char units.
     */
    private static final int MAX_CHAR = 0xFFFF;
    private static final int DIGIT_START = '0';
    private static final int DIGIT_END = '9';
    private static final int LOWER_CASE_START = 'a';
    private static final int LOWER_CASE_END = 'z';
    private static final int UPPER_CASE_START = 'A';
    private static final int UPPER_CASE_END = 'Z';

    /**
     * Entry state of the compiled automaton and the only state the matcher holds; all other states
     * are reached through its transitions.
     */
    private final State startState;

    /**
     * Parses the whole expression before compiling anything, so any syntax the Parser rejects
     * surfaces here as an IllegalArgumentException naming the index where parsing stopped.
     */
    public PrefixMatherHelper(String pRegularExpression) {
        if (pRegularExpression == null)
            throw new IllegalArgumentException("Regular expression cannot be null");

        Parser parser = new Parser(pRegularExpression);
        Node root = parser.parse();
        Compiler compiler = new Compiler();
        // The compiled fragment's exit state is not kept, and matching never asks whether it was
        // reached.
        startState = root.compile(compiler).start;
    }

    /**
     * Returns true when at least one path through the automaton consumes all of the first pLength
     * characters, so a target that stops partway through a match still counts. Only that prefix of
     * the array is read, and pLength 0 always gives true because the closure contains the start
     * state. For the expression ab, target a gives true, ax gives false, and abc gives false
     * because no transition leaves the exit state.
     */
    public boolean matchesPrefix(char[] pTarget, int pLength) {
        if (pTarget == null || pLength < 0 || pLength > pTarget.length)
            throw new IllegalArgumentException("Invalid target range");

        // Positions count the characters consumed so far. The start anchor can pass only in this
        // first closure, and the end anchor only in the closure taken after the last character;
        // with pLength 0 both can pass here.
        Set<State> currentStates = close(Set.of(startState), 0, pLength);
        for (int i = 0; i < pLength; i++) {
            // Once the set is empty, every later step stays empty and the method returns false.
            Set<State> moved = consume(currentStates, pTarget[i]);
            currentStates = close(moved, i + 1, pLength);
        }
        return false == currentStates.isEmpty();
    }

    /**
     * Advances each state over those character transitions whose set holds pCharacter. Empty and
     * anchor transitions are ignored here and followed by close instead. The result is a new set,
     * and pStates is left unchanged.
     */
    private Set<State> consume(Set<State> pStates, char pCharacter) {
        Set<State> result = new HashSet<>();
        for (State state : pStates) {
            for (Transition transition : state.transitions) {
                if (transition.type == TransitionType.CHARACTER && transition.characters.matches(pCharacter)) {
                    result.add(transition.target);
                }
            }
        }
        return result;
    }

    /**
     * Breadth-first search from the initial states over every transition that isAvailableAt allows
     * at pPosition. A state is queued only when it is first added to closure, so each state is
     * expanded once, which ends the loops that zeroOrMore builds from empty transitions. The
     * initial states are always part of the result.
     */
    private Set<State> close(Set<State> pInitialStates, int pPosition, int pLength) {
        Set<State> closure = new HashSet<>(pInitialStates);
        Deque<State> queue = new ArrayDeque<>(pInitialStates);

        while (false == queue.isEmpty()) {
            State state = queue.removeFirst();
            for (Transition transition : state.transitions) {
                if (transition.isAvailableAt(pPosition, pLength)) {
                    if (closure.add(transition.target)) {
                        queue.addLast(transition.target);
                    }
                }
            }
        }
        return closure;
    }

    /**
     * Kind of a transition. Only CHARACTER consumes input; the other three are taken inside close.
     */
    private enum TransitionType {
        EPSILON,
        CHARACTER,
        START_ANCHOR,
        END_ANCHOR
    }

    /**
     * Node of the automaton with no equals or hashCode, so the HashSets used in matching key it by
     * identity, and two states with equal transitions stay distinct.
     */
    private static final class State {
        private final List<Transition> transitions = new ArrayList<>();
    }

    private static final class Transition {
        private final State target;
        private final TransitionType type;
        private final CharacterSet characters;

        private Transition(State pTarget, TransitionType pType, CharacterSet pCharacters) {
            target = pTarget;
            type = pType;
            characters = pCharacters;
        }

        /**
         * Tells close whether the transition can be taken without consuming input at the given
         * position. A character transition never can, and the anchors compare the position with 0
         * or with the checked length.
         */
        private boolean isAvailableAt(int pPosition, int pLength) {
            return switch (type) {
                case EPSILON -> true;
                case START_ANCHOR -> pPosition == 0;
                case END_ANCHOR -> pPosition == pLength;
                case CHARACTER -> false;
            };
        }
    }

    /**
     * Part of the automaton under construction, entered at start and left at end. Each compile
     * builds fresh states, and the returned end state has no outgoing transitions until an
     * enclosing node links it onward.
     */
    private static final class Fragment {
        private final State start;
        private final State end;

        private Fragment(State pStart, State pEnd) {
            start = pStart;
            end = pEnd;
        }
    }

    /**
     * Holds no state of its own. Each method appends one transition to the source state's list, so
     * the graph is built by changing states in place.
     */
    private static final class Compiler {
        private void epsilon(State pSource, State pTarget) {
            pSource.transitions.add(new Transition(pTarget, TransitionType.EPSILON, null));
        }

        private void characters(State pSource, State pTarget, CharacterSet pCharacters) {
            pSource.transitions.add(new Transition(pTarget, TransitionType.CHARACTER, pCharacters));
        }

        private void anchor(State pSource, State pTarget, TransitionType pType) {
            pSource.transitions.add(new Transition(pTarget, pType, null));
        }
    }

    private interface Node {
        Fragment compile(Compiler pCompiler);
    }

    /**
     * Matches the empty string, as used for an empty alternative such as the right side of a| or
     * the inside of ().
     */
    private static final class EmptyNode implements Node {
        @Override
        public Fragment compile(Compiler pCompiler) {
            State start = new State();
            State end = new State();
            pCompiler.epsilon(start, end);
            return new Fragment(start, end);
        }
    }

    private static final class CharacterNode implements Node {
        private final CharacterSet characters;

        private CharacterNode(CharacterSet pCharacters) {
            characters = pCharacters;
        }

        @Override
        public Fragment compile(Compiler pCompiler) {
            State start = new State();
            State end = new State();
            pCompiler.characters(start, end, characters);
            return new Fragment(start, end);
        }
    }

    /**
     * Compiles to a single anchor transition, so ^ and $ consume nothing and are checked against
     * the position in close.
     */
    private static final class AnchorNode implements Node {
        private final TransitionType type;

        private AnchorNode(TransitionType pType) {
            type = pType;
        }

        @Override
        public Fragment compile(Compiler pCompiler) {
            State start = new State();
            State end = new State();
            pCompiler.anchor(start, end, type);
            return new Fragment(start, end);
        }
    }

    /**
     * The parser builds this only with two or more nodes.
     */
    private static final class SequenceNode implements Node {
        private final List<Node> nodes;

        private SequenceNode(List<Node> pNodes) {
            nodes = pNodes;
        }

        /**
         * Compiles the nodes left to right and links each exit to the next entry with an empty
         * transition; for abc this yields three character transitions joined by two empty ones.
         */
        @Override
        public Fragment compile(Compiler pCompiler) {
            Fragment result = nodes.getFirst().compile(pCompiler);
            for (int i = 1; i < nodes.size(); i++) {
                Fragment next = nodes.get(i).compile(pCompiler);
                pCompiler.epsilon(result.end, next.start);
                result = new Fragment(result.start, next.end);
            }
            return result;
        }
    }

    private static final class AlternativeNode implements Node {
        private final List<Node> nodes;

        private AlternativeNode(List<Node> pNodes) {
            nodes = pNodes;
        }

        /**
         * Gives every branch an empty transition from one shared entry and another to one shared
         * exit. Matching therefore keeps all branches in its state set at once, and any of them
         * can lead on.
         */
        @Override
        public Fragment compile(Compiler pCompiler) {
            State start = new State();
            State end = new State();
            for (Node node : nodes) {
                Fragment fragment = node.compile(pCompiler);
                pCompiler.epsilon(start, fragment.start);
                pCompiler.epsilon(fragment.end, end);
            }
            return new Fragment(start, end);
        }
    }

    /**
     * Repeats node between minimum and maximum times. A maximum of -1 means no upper bound, as
     * produced for *, + and {n,}.
     */
    private static final class RepeatNode implements Node {
        private final Node node;
        private final int minimum;
        private final int maximum;

        private RepeatNode(Node pNode, int pMinimum, int pMaximum) {
            node = pNode;
            minimum = pMinimum;
            maximum = pMaximum;
        }

        /**
         * Unrolls the repetition by compiling the child again for each copy: minimum mandatory
         * copies, then either one looping copy or maximum - minimum optional ones. For a{2,4} this
         * chains an empty start, a, a, optional a and optional a; for a+ it chains one a and then
         * a zero-or-more loop. The number of states grows with maximum, and {0} compiles to the
         * empty fragment alone.
         */
        @Override
        public Fragment compile(Compiler pCompiler) {
            Fragment result = new EmptyNode().compile(pCompiler);
            for (int i = 0; i < minimum; i++) {
                result = concatenate(pCompiler, result, node.compile(pCompiler));
            }
            if (maximum == -1) {
                return concatenate(pCompiler, result, zeroOrMore(pCompiler, node));
            }
            for (int i = minimum; i < maximum; i++) {
                result = concatenate(pCompiler, result, optional(pCompiler, node));
            }
            return result;
        }

        /**
         * Joins two fragments with an empty transition from pLeft's exit to pRight's entry and
         * returns a fragment spanning both.
         */
        private Fragment concatenate(Compiler pCompiler, Fragment pLeft, Fragment pRight) {
            pCompiler.epsilon(pLeft.end, pRight.start);
            return new Fragment(pLeft.start, pRight.end);
        }

        /**
         * Builds a loop. The entry may skip straight to the exit for zero copies, and the child's
         * exit leads either back to its own entry for another copy or on to the exit. The back
         * edge forms an empty-transition cycle, which close handles by visiting each state once.
         */
        private Fragment zeroOrMore(Compiler pCompiler, Node pNode) {
            State start = new State();
            State end = new State();
            Fragment fragment = pNode.compile(pCompiler);
            pCompiler.epsilon(start, end);
            pCompiler.epsilon(start, fragment.start);
            pCompiler.epsilon(fragment.end, fragment.start);
            pCompiler.epsilon(fragment.end, end);
            return new Fragment(start, end);
        }

        /**
         * Same shape as zeroOrMore but without the back edge, so the child is taken at most once.
         */
        private Fragment optional(Compiler pCompiler, Node pNode) {
            State start = new State();
            State end = new State();
            Fragment fragment = pNode.compile(pCompiler);
            pCompiler.epsilon(start, end);
            pCompiler.epsilon(start, fragment.start);
            pCompiler.epsilon(fragment.end, end);
            return new Fragment(start, end);
        }
    }

    /**
     * Set of char values kept as one bit per code, from 0 to MAX_CHAR.
     */
    private static final class CharacterSet {
        private final BitSet characters;

        private CharacterSet() {
            characters = new BitSet(MAX_CHAR + 1);
        }

        /**
         * Copies the bits so that inverting the new set leaves pCharacters untouched.
         */
        private CharacterSet(BitSet pCharacters) {
            characters = (BitSet) pCharacters.clone();
        }

        /**
         * Takes an int so that escape parsing can pass hexadecimal values directly; those have at
         * most four hex digits and so stay within MAX_CHAR.
         */
        private static CharacterSet literal(int pCharacter) {
            CharacterSet result = new CharacterSet();
            result.characters.set(pCharacter);
            return result;
        }

        private static CharacterSet all() {
            CharacterSet result = new CharacterSet();
            result.characters.set(0, MAX_CHAR + 1);
            return result;
        }

        /**
         * Adds the inclusive range pStart..pEnd. BitSet.set takes an exclusive end, hence pEnd +
         * 1. A reversed range such as z-a throws, and its message carries no index.
         */
        private void addRange(int pStart, int pEnd) {
            if (pStart > pEnd)
                throw new IllegalArgumentException("Invalid character range");
            characters.set(pStart, pEnd + 1);
        }

        private void addAll(CharacterSet pOther) {
            characters.or(pOther.characters);
        }

        /**
         * Flips only codes 0..MAX_CHAR, so negated classes and \D, \S and \W contain every char
         * not in the original set.
         */
        private void invert() {
            characters.flip(0, MAX_CHAR + 1);
        }

        private boolean matches(char pCharacter) {
            return characters.get(pCharacter);
        }
    }

    /**
     * One parsed class member. It holds its character set, plus literal, which is the single char
     * code when the set has exactly one member and -1 otherwise; that value decides whether the
     * member may be a range endpoint.
     */
    private static final class ClassItem {
        private final CharacterSet characters;
        private final int literal;

        private ClassItem(CharacterSet pCharacters, int pLiteral) {
            characters = pCharacters;
            literal = pLiteral;
        }
    }

    /**
     * Recursive-descent parser over expression, with index as the shared read cursor. Each parse
     * method consumes what it recognises and leaves index on the first character it does not
     * handle. Errors carry the index at which they were raised.
     */
    private static final class Parser {
        private final String expression;
        private int index;

        private Parser(String pExpression) {
            expression = pExpression;
        }

        /**
         * Top-level parsing stops at a ) that no group closes, so an unmatched ) ends up here as
         * an unexpected character.
         */
        private Node parse() {
            Node result = parseAlternative();
            if (index != expression.length())
                throw error("Unexpected character");
            return result;
        }

        /**
         * Alternation binds loosest, so a|bc means a or bc. A single branch is returned without
         * wrapping.
         */
        private Node parseAlternative() {
            List<Node> alternatives = new ArrayList<>();
            alternatives.add(parseSequence());
            while (consume('|')) {
                alternatives.add(parseSequence());
            }
            if (alternatives.size() == 1)
                return alternatives.getFirst();
            return new AlternativeNode(alternatives);
        }

        /**
         * Stops before | or ) so that the caller can handle them. An empty sequence, as in a| or
         * (), becomes an EmptyNode.
         */
        private Node parseSequence() {
            List<Node> nodes = new ArrayList<>();
            while (index < expression.length() && false == at('|') && false == at(')')) {
                nodes.add(parseQuantifiedAtom());
            }
            if (nodes.isEmpty())
                return new EmptyNode();
            if (nodes.size() == 1)
                return nodes.getFirst();
            return new SequenceNode(nodes);
        }

        /**
         * Allows at most one quantifier per atom. A second one, such as the second * in a**, is
         * read as an atom and rejected there.
         */
        private Node parseQuantifiedAtom() {
            Node node = parseAtom();
            if (index == expression.length())
                return node;
            if (consume('*'))
                return parseQuantifierSuffix(new RepeatNode(node, 0, -1));
            if (consume('+'))
                return parseQuantifierSuffix(new RepeatNode(node, 1, -1));
            if (consume('?'))
                return parseQuantifierSuffix(new RepeatNode(node, 0, 1));
            if (consume('{'))
                return parseQuantifierSuffix(parseBoundedQuantifier(node));
            return node;
        }

        /**
         * Rejects lazy and possessive forms such as a*? and a++ by peeking at the character after
         * the quantifier.
         */
        private Node parseQuantifierSuffix(Node pNode) {
            if (at('?') || at('+'))
                throw error("Lazy and possessive quantifiers are unsupported");
            return pNode;
        }

        /**
         * Accepts {n}, {n,} and {n,m}, with the opening brace already consumed. A missing lower
         * bound, as in {,3}, fails in parseNumber, and {3,2} is rejected.
         */
        private Node parseBoundedQuantifier(Node pNode) {
            int minimum = parseNumber();
            if (consume('}'))
                return new RepeatNode(pNode, minimum, minimum);
            if (false == consume(','))
                throw error("Invalid bounded quantifier");
            if (consume('}'))
                return new RepeatNode(pNode, minimum, -1);
            int maximum = parseNumber();
            if (false == consume('}'))
                throw error("Unclosed bounded quantifier");
            if (maximum < minimum)
                throw error("Quantifier maximum is smaller than minimum");
            return new RepeatNode(pNode, minimum, maximum);
        }

        /**
         * Accumulates in a long and checks the bound after each digit, so 2147483648 fails before
         * the value can exceed int range.
         */
        private int parseNumber() {
            if (index == expression.length() || false == Character.isDigit(expression.charAt(index)))
                throw error("Expected a number");
            long result = 0;
            while (index < expression.length() && Character.isDigit(expression.charAt(index))) {
                result = result * 10 + (expression.charAt(index++) - '0');
                if (result > Integer.MAX_VALUE)
                    throw error("Quantifier is too large");
            }
            return (int) result;
        }

        /**
         * Requires index to be before the end, which parseSequence checks. The character is
         * consumed before the switch, so nested parsers start just after it. Characters with no
         * special meaning here, including ] and -, become literals.
         */
        private Node parseAtom() {
            char current = expression.charAt(index++);
            return switch (current) {
                case '(' -> parseGroup();
                case '.' -> new CharacterNode(anyCharacterExceptLineTerminator());
                case '^' -> new AnchorNode(TransitionType.START_ANCHOR);
                case '$' -> new AnchorNode(TransitionType.END_ANCHOR);
                case '[' -> new CharacterNode(parseClass());
                case '\\' -> new CharacterNode(parseEscape(false));
                case '*', '+', '?', '{', '}' -> throw error("Unexpected quantifier");
                default -> new CharacterNode(CharacterSet.literal(current));
            };
        }

        /**
         * Among the (? forms, only non-capturing (?:...) is accepted. Plain groups capture nothing
         * and just nest an alternative.
         */
        private Node parseGroup() {
            if (consume('?') && false == consume(':'))
                throw error("Lookarounds and inline flags are unsupported");
            Node result = parseAlternative();
            if (false == consume(')'))
                throw error("Unclosed group");
            return result;
        }

        /**
         * Items are added one by one, and a leading ^ negates the set only after all of them are
         * in. A - forms a range only between two single-character items and not just before the
         * closing bracket, so [a-] holds a and -, and [\d-x] holds the digits, - and x.
         */
        private CharacterSet parseClass() {
            boolean negated = consume('^');
            CharacterSet result = new CharacterSet();
            boolean hasItem = false;

            while (index < expression.length() && false == at(']')) {
                ClassItem first = parseClassItem();
                hasItem = true;
                if (first.literal >= 0 && at('-') && index + 1 < expression.length() && expression.charAt(index + 1) != ']') {
                    index++;
                    ClassItem last = parseClassItem();
                    if (last.literal < 0)
                        throw error("Character range endpoint must be literal");
                    result.addRange(first.literal, last.literal);
                } else {
                    result.addAll(first.characters);
                }
            }

            // hasItem being false covers [] and [^], since a ] right after the opening bracket
            // cannot be a member; reaching the end of the expression covers a missing ].
            if (false == hasItem || false == consume(']'))
                throw error("Unclosed character class");
            if (negated)
                result.invert();
            return result;
        }

        /**
         * An escape keeps its full set and counts as a literal only when that set has one member.
         * A single & is literal; only && is rejected.
         */
        private ClassItem parseClassItem() {
            char current = expression.charAt(index++);
            if (current == '\\') {
                CharacterSet escaped = parseEscape(true);
                return new ClassItem(escaped, literalValue(escaped));
            }
            if (current == '&' && at('&'))
                throw error("Character class intersection is unsupported");
            return new ClassItem(CharacterSet.literal(current), current);
        }

        /**
         * Returns the sole member's code, or -1 if the set holds more than one member; \n gives a
         * literal, while \w gives -1.
         */
        private int literalValue(CharacterSet pCharacters) {
            int first = pCharacters.characters.nextSetBit(0);
            if (pCharacters.characters.nextSetBit(first + 1) >= 0)
                return -1;
            return first;
        }

        /**
         * Maps one escape to a character set. Class escapes return fixed sets, while anchor
         * escapes, backreferences, \p and \P are rejected, and \b means backspace only inside a
         * class. Any other character, such as . or \\, is taken literally.
         */
        private CharacterSet parseEscape(boolean pInClass) {
            if (index == expression.length())
                throw error("Trailing escape");
            char escaped = expression.charAt(index++);
            return switch (escaped) {
                case 'd' -> digits();
                case 'D' -> inverted(digits());
                case 's' -> whitespace();
                case 'S' -> inverted(whitespace());
                case 'w' -> wordCharacters();
                case 'W' -> inverted(wordCharacters());
                case 'b' -> {
                    if (false == pInClass)
                        throw error("Word boundary is unsupported");
                    yield CharacterSet.literal('\b');
                }
                case 'A' -> throw error("Start anchor escape is unsupported; use ^");
                case 'Z', 'z' -> throw error("End anchor escape is unsupported; use $");
                case 'B', 'E', 'Q', 'P', 'p' ->
                        throw error("Unsupported escape sequence");
                case 'n' -> CharacterSet.literal('\n');
                case 'r' -> CharacterSet.literal('\r');
                case 't' -> CharacterSet.literal('\t');
                case 'f' -> CharacterSet.literal('\f');
                case 'x' -> CharacterSet.literal(parseHexadecimal(2));
                case 'u' -> CharacterSet.literal(parseUnicode());
                case '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' ->
                        throw error("Backreferences are unsupported");
                default -> CharacterSet.literal(escaped);
            };
        }

        private int parseUnicode() {
            while (consume('u')) {
                // Additional u prefixes are skipped.
            }
            return parseHexadecimal(4);
        }

        /**
         * Checks up front that pDigits characters remain, then folds them in base 16.
         * Character.digit returns -1 for a non-hex character, as in \x4G.
         */
        private int parseHexadecimal(int pDigits) {
            if (index + pDigits > expression.length())
                throw error("Incomplete hexadecimal escape");
            int result = 0;
            for (int i = 0; i < pDigits; i++) {
                int value = Character.digit(expression.charAt(index++), 16);
                if (value < 0)
                    throw error("Invalid hexadecimal escape");
                result = result * 16 + value;
            }
            return result;
        }

        /**
         * Peeks without moving index, and returns false at the end of the expression.
         */
        private boolean at(char pExpected) {
            return index < expression.length() && expression.charAt(index) == pExpected;
        }

        private boolean consume(char pExpected) {
            if (false == at(pExpected))
                return false;
            index++;
            return true;
        }

        /**
         * Returns the exception for the caller to throw, which lets switch arms write throw
         * error(...). The message ends with the current index.
         */
        private IllegalArgumentException error(String pMessage) {
            return new IllegalArgumentException(pMessage + " at index " + index);
        }
    }

    /**
     * Each static helper builds a fresh set on every call.
     */
    private static CharacterSet digits() {
        CharacterSet result = new CharacterSet();
        result.addRange(DIGIT_START, DIGIT_END);
        return result;
    }

    private static CharacterSet whitespace() {
        CharacterSet result = new CharacterSet();
        result.characters.set(' ');
        result.characters.set('\t');
        result.characters.set('\n');
        result.characters.set(0x0B);
        result.characters.set('\f');
        result.characters.set('\r');
        return result;
    }

    /**
     * ASCII letters, digits and underscore only.
     */
    private static CharacterSet wordCharacters() {
        CharacterSet result = new CharacterSet();
        result.addRange(LOWER_CASE_START, LOWER_CASE_END);
        result.addRange(UPPER_CASE_START, UPPER_CASE_END);
        result.addRange(DIGIT_START, DIGIT_END);
        result.characters.set('_');
        return result;
    }

    /**
     * Starts from every char and removes the listed codes; this is the set that . matches.
     */
    private static CharacterSet anyCharacterExceptLineTerminator() {
        CharacterSet result = CharacterSet.all();
        result.characters.clear('\n');
        result.characters.clear('\r');
        result.characters.clear(0x85);
        result.characters.clear(0x2028);
        result.characters.clear(0x2029);
        return result;
    }

    /**
     * Works on a copy, so the argument set stays as it was.
     */
    private static CharacterSet inverted(CharacterSet pCharacters) {
        CharacterSet result = new CharacterSet(pCharacters.characters);
        result.invert();
        return result;
    }

}
