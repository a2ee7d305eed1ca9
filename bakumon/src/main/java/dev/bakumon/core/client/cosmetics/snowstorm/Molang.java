/*
 * Compiles Molang-style particle expressions from JSON into nested lambdas that are then evaluated
 * against a map of named doubles. `of` turns a JSON element into an `Expr`, sending strings to
 * `compile`. `compile` keeps only the text after the last "return ", blanks the semicolons and
 * runs the recursive-descent `Parser`. The parser's precedence runs from ternary through or, and,
 * compare, add, mul and unary down to primary. Parsing happens once, so `eval` only walks closures
 * and reads the map. An expression that fails to parse becomes the constant fallback, logged once
 * per distinct source through the shared `WARNED` set.
 */
package dev.bakumon.core.client.cosmetics.snowstorm;

import com.google.gson.JsonElement;

import dev.bakumon.core.BakumonCore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A small Molang-ish calculator for Bedrock particle curves.
 *
 * {@link #compile} folds an expression into a {@link Expr} closure once; {@link Expr#eval} then only
 * looks up the variables it needs in the supplied map.
 *
 * Grammar: numbers, {@code + - * / %}, unary minus and {@code !}, comparisons ({@code == != < > <= >=}), ternary
 * {@code cond ? a : b} and {@code ??}, {@code && ||}, {@code math.*} and the common scalar Molang
 * functions.
 */
public final class Molang {
    /** A compiled expression. */
    public interface Expr {
        /**
         * Keys in vars are the names produced by varName. A key missing from the map reads as 0 in
         * a plain variable reference, and it selects the right-hand side of `??`.
         */
        double eval(Map<String, Double> vars);
    }

    /** Constant zero, used for absent fields. */
    public static final Expr ZERO = vars -> 0.0;

    // Warn once per distinct source, not once per frame.
    private static final Set<String> WARNED = new HashSet<>();

    private Molang() {
    }

    /** A number becomes a constant, an expression string is compiled, anything else is {@code fallback}. */
    public static Expr of(JsonElement element, double fallback) {
        // A missing field or a JSON null both give the constant fallback.
        if (element == null || element.isJsonNull()) {
            return vars -> fallback;
        }

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            final double value = element.getAsDouble();
            return vars -> value;
        }

        // Booleans become 1.0 or 0.0, matching how every operator here treats any nonzero value as
        // true.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            final double value = element.getAsBoolean() ? 1.0 : 0.0;
            return vars -> value;
        }

        // Any remaining primitive is compiled as expression text, e.g. the string "v.age * 2".
        // Arrays and objects fall through to the fallback.
        if (element.isJsonPrimitive()) {
            return compile(element.getAsString(), fallback);
        }

        return vars -> fallback;
    }

    /** Compile a Molang-ish expression once. Bad input yields the constant {@code fallback} (warned once). */
    public static Expr compile(String source, double fallback) {
        final String text = source == null ? "" : source.trim();

        if (text.isEmpty()) {
            return vars -> fallback;
        }

        try {
            // Keep what follows the last "return " and blank out semicolons.
            String e = text;
            // The search runs on a lowercased copy so that "Return " also matches. For "t.a = 1;
            // return t.a * 2;" the text kept is "t.a * 2;", so the earlier assignment is dropped
            // and t.a is read from the map.
            int ret = lower(e).lastIndexOf("return ");
            if (ret >= 0) {
                e = e.substring(ret + 7);
            }
            // Blanking the semicolons keeps a trailing ";" from tripping the end-of-input check
            // below.
            e = e.replace(";", " ").trim();

            Parser parser = new Parser(e);
            Expr root = parser.ternary();
            parser.skip();

            // Leftover text means parsing stopped early. For "1 2" the parse stops at '2', this
            // throws, and the fallback is used.
            if (parser.pos < parser.src.length()) {
                throw new IllegalArgumentException("unexpected '" + parser.src.charAt(parser.pos) + "'");
            }

            // Non-finite results become 0, so math.ln(0), which gives negative infinity, evaluates
            // to 0.
            return vars -> {
                double v = root.eval(vars);
                return Double.isFinite(v) ? v : 0.0;
            };
        } catch (RuntimeException bad) {
            // Set.add returns true only on the first insertion, which limits logging to one
            // warning per source.
            if (WARNED.add(text)) {
                BakumonCore.LOGGER.warn("Cosmetics: particle expression \"{}\" can't be read ({}); using {}", text, bad.getMessage(), fallback);
            }

            return vars -> fallback;
        }
    }

    private static String lower(String s) {
        return s.toLowerCase(java.util.Locale.ROOT);
    }

    /** Canonical variable name: {@code v.particle_age} -> {@code particle_age}. */
    static String varName(String raw) {
        String n = lower(raw);

        for (String p : new String[]{"variable.", "v.", "query.", "q.", "temp.", "t.", "context.", "c."}) {
            if (n.startsWith(p)) {
                return n.substring(p.length());
            }
        }

        return n;
    }

    /** Recursive-descent parser; produces closures directly (no AST node allocation at run time). */
    private static final class Parser {
        final String src;
        int pos;

        Parser(String src) {
            this.src = src;
        }

        void skip() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Matches a literal prefix after skipping whitespace. Longer tokens must be tried before
         * their prefixes, which is why "<=" is tried before "<" and "??" before "?".
         */
        boolean eat(String token) {
            skip();

            if (src.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }

            return false;
        }

        /**
         * Both branches recurse into ternary, so "a ? b : c ? d : e" nests to the right. The start
         * and end positions record the source text of the left operand for `??`.
         */
        Expr ternary() {
            int start = pos;
            Expr condition = or();
            int end = pos;

            if (eat("??")) {
                // the right-hand side is used when the left side is a variable absent from the map
                Expr otherwise = ternary();
                String left = src.substring(start, end).trim();

                // If the left side is not a plain identifier, the right side is still parsed but
                // then discarded. For example, "(a) ?? 1" simply returns a.
                if (!left.matches("[\\p{L}_][\\p{L}\\p{Nd}_.]*")) {
                    return condition;
                }

                final String key = varName(left);
                // Presence in the map decides the branch, so a variable that is present with the
                // value 0 still uses the left side.
                return vars -> vars.get(key) != null ? condition.eval(vars) : otherwise.eval(vars);
            }

            if (eat("?")) {
                Expr yes = ternary();

                if (!eat(":")) {
                    // bare ternary without else: "cond ? a" -> treat missing else as 0
                    return vars -> condition.eval(vars) != 0.0 ? yes.eval(vars) : 0.0;
                }

                Expr no = ternary();
                return vars -> condition.eval(vars) != 0.0 ? yes.eval(vars) : no.eval(vars);
            }

            return condition;
        }

        Expr or() {
            Expr left = and();

            // Java's || short-circuits, so r is evaluated only when l is zero. The result is
            // always normalized to 1.0 or 0.0.
            while (eat("||")) {
                Expr l = left, r = and();
                left = vars -> (l.eval(vars) != 0.0 || r.eval(vars) != 0.0) ? 1.0 : 0.0;
            }

            return left;
        }

        Expr and() {
            Expr left = compare();

            while (eat("&&")) {
                Expr l = left, r = compare();
                left = vars -> (l.eval(vars) != 0.0 && r.eval(vars) != 0.0) ? 1.0 : 0.0;
            }

            return left;
        }

        /**
         * Comparisons chain from left to right. "1 < 2 < 3" becomes (1 < 2) = 1, then 1 < 3 = 1.
         */
        Expr compare() {
            Expr left = add();

            while (true) {
                Expr l = left;

                if (eat("<=")) {
                    Expr r = add();
                    left = vars -> l.eval(vars) <= r.eval(vars) ? 1.0 : 0.0;
                } else if (eat(">=")) {
                    Expr r = add();
                    left = vars -> l.eval(vars) >= r.eval(vars) ? 1.0 : 0.0;
                } else if (eat("==")) {
                    Expr r = add();
                    // This is exact double equality, so 0.1 + 0.2 == 0.3 gives 0.
                    left = vars -> l.eval(vars) == r.eval(vars) ? 1.0 : 0.0;
                } else if (eat("!=")) {
                    Expr r = add();
                    left = vars -> l.eval(vars) != r.eval(vars) ? 1.0 : 0.0;
                } else if (eat("<")) {
                    Expr r = add();
                    left = vars -> l.eval(vars) < r.eval(vars) ? 1.0 : 0.0;
                } else if (eat(">")) {
                    Expr r = add();
                    left = vars -> l.eval(vars) > r.eval(vars) ? 1.0 : 0.0;
                } else {
                    return left;
                }
            }
        }

        Expr add() {
            Expr left = mul();

            while (true) {
                Expr l = left;

                if (eat("+")) {
                    Expr r = mul();
                    left = vars -> l.eval(vars) + r.eval(vars);
                } else if (peekMinus()) {
                    pos++;
                    Expr r = mul();
                    left = vars -> l.eval(vars) - r.eval(vars);
                } else {
                    return left;
                }
            }
        }

        boolean peekMinus() {
            skip();
            // A '-' that begins "->" is not treated as subtraction. Parsing stops there, and the
            // leftover text makes compile fall back.
            return pos < src.length() && src.charAt(pos) == '-' && !src.startsWith("->", pos);
        }

        Expr mul() {
            Expr left = unary();

            while (true) {
                Expr l = left;

                if (eat("*")) {
                    Expr r = unary();
                    left = vars -> l.eval(vars) * r.eval(vars);
                } else if (eat("/")) {
                    Expr r = unary();
                    // Division by zero yields 0 instead of an infinity, so "1/0" gives 0. The %
                    // operator below does the same.
                    left = vars -> {
                        double d = r.eval(vars);
                        return d == 0.0 ? 0.0 : l.eval(vars) / d;
                    };
                } else if (eat("%")) {
                    Expr r = unary();
                    left = vars -> {
                        double d = r.eval(vars);
                        return d == 0.0 ? 0.0 : l.eval(vars) % d;
                    };
                } else {
                    return left;
                }
            }
        }

        /**
         * Unary operators bind tighter than * and recurse into themselves. "-a*b" is (-a)*b, and
         * "--x" is x.
         */
        Expr unary() {
            if (eat("-")) {
                Expr inner = unary();
                return vars -> -inner.eval(vars);
            }

            if (eat("+")) {
                return unary();
            }

            if (eat("!")) {
                Expr inner = unary();
                return vars -> inner.eval(vars) == 0.0 ? 1.0 : 0.0;
            }

            return primary();
        }

        Expr primary() {
            skip();

            // Inside parentheses parsing restarts at the loosest level, so "(a ? b : c) * 2"
            // works.
            if (eat("(")) {
                Expr inner = ternary();

                if (!eat(")")) {
                    throw new IllegalArgumentException("missing )");
                }

                return inner;
            }

            if (pos >= src.length()) {
                throw new IllegalArgumentException("unexpected end");
            }

            char ch = src.charAt(pos);

            // A run of digits and dots is read as one number, so ".5" is accepted. "1.2.3" makes
            // parseDouble throw NumberFormatException, which compile turns into the fallback.
            if (Character.isDigit(ch) || ch == '.') {
                int start = pos;

                while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                    pos++;
                }

                double value = Double.parseDouble(src.substring(start, pos));

                // optional float suffix
                if (pos < src.length() && (src.charAt(pos) == 'f' || src.charAt(pos) == 'F')) {
                    pos++;
                }

                return vars -> value;
            }

            if (Character.isLetter(ch) || ch == '_') {
                int start = pos;

                // Dots are included in the name, so "math.sin" and "v.x" are each read as a single
                // identifier.
                while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_' || src.charAt(pos) == '.')) {
                    pos++;
                }

                String name = src.substring(start, pos);

                if (eat("(")) {
                    List<Expr> args = new ArrayList<>();

                    if (!eat(")")) {
                        do {
                            args.add(ternary());
                        } while (eat(","));

                        if (!eat(")")) {
                            throw new IllegalArgumentException("missing ) after " + name);
                        }
                    }

                    return function(lower(name), args);
                }

                // a bare identifier is a variable (v.particle_age, t.foo, c.is_riding)
                String lowerName = lower(name);

                // math.pi is the only constant name handled here. Any other bare name, including
                // an unrecognized one, is read as a variable.
                if (lowerName.equals("math.pi")) {
                    return vars -> Math.PI;
                }

                if (lowerName.equals("true")) {
                    return vars -> 1.0;
                }

                if (lowerName.equals("false")) {
                    return vars -> 0.0;
                }

                final String var = varName(name);
                // an unknown variable is 0, so the curve that uses it holds rather than throws
                return vars -> {
                    Double v = vars.get(var);
                    return v == null ? 0.0 : v;
                };
            }

            throw new IllegalArgumentException("unexpected '" + ch + "'");
        }

        /**
         * The "math." prefix is optional. Missing arguments default to ZERO and extra arguments
         * are ignored. An unknown name throws while parsing, so the whole expression falls back.
         */
        Expr function(String name, List<Expr> a) {
            String n = name.startsWith("math.") ? name.substring(5) : name;
            Expr x = a.size() > 0 ? a.get(0) : ZERO;
            Expr y = a.size() > 1 ? a.get(1) : ZERO;
            Expr z = a.size() > 2 ? a.get(2) : ZERO;

            return switch (n) {
                case "random" -> vars -> {
                    double lo = x.eval(vars), hi = y.eval(vars);
                    // The result is uniform in [lo, hi). If lo > hi, the same formula just runs
                    // the range downward.
                    return lo + ThreadLocalRandom.current().nextDouble() * (hi - lo);
                };
                case "random_integer" -> vars -> {
                    long lo = Math.round(x.eval(vars)), hi = Math.round(y.eval(vars));
                    // Both bounds are rounded and hi is inclusive, so random_integer(1, 3) yields
                    // 1, 2 or 3. If hi <= lo, the result is lo.
                    return hi <= lo ? lo : ThreadLocalRandom.current().nextLong(lo, hi + 1);
                };
                case "die_roll" -> vars -> {
                    double sum = 0;

                    // The count and the bounds are re-evaluated on every pass. die_roll(2, 1, 6)
                    // sums two uniform draws, each in [1, 6).
                    for (int i = 0; i < (int) x.eval(vars); i++) {
                        sum += y.eval(vars) + ThreadLocalRandom.current().nextDouble() * (z.eval(vars) - y.eval(vars));
                    }

                    return sum;
                };
                case "floor" -> vars -> Math.floor(x.eval(vars));
                case "ceil" -> vars -> Math.ceil(x.eval(vars));
                case "round" -> vars -> Math.round(x.eval(vars));
                case "trunc" -> vars -> (long) x.eval(vars);
                case "abs" -> vars -> Math.abs(x.eval(vars));
                // Negative inputs are clamped to 0 before the root is taken, so sqrt(-4) gives 0
                // rather than NaN.
                case "sqrt" -> vars -> Math.sqrt(Math.max(0, x.eval(vars)));
                case "exp" -> vars -> Math.exp(x.eval(vars));
                case "ln" -> vars -> Math.log(x.eval(vars));
                case "pow" -> vars -> Math.pow(x.eval(vars), y.eval(vars));
                // The trigonometric functions take and return degrees, so sin(90) gives 1.
                case "sin" -> vars -> Math.sin(Math.toRadians(x.eval(vars)));
                case "cos" -> vars -> Math.cos(Math.toRadians(x.eval(vars)));
                case "asin" -> vars -> Math.toDegrees(Math.asin(x.eval(vars)));
                case "acos" -> vars -> Math.toDegrees(Math.acos(x.eval(vars)));
                case "atan" -> vars -> Math.toDegrees(Math.atan(x.eval(vars)));
                case "atan2" -> vars -> Math.toDegrees(Math.atan2(x.eval(vars), y.eval(vars)));
                case "min" -> vars -> Math.min(x.eval(vars), y.eval(vars));
                case "max" -> vars -> Math.max(x.eval(vars), y.eval(vars));
                // The argument order is clamp(value, min, max), so clamp(5, 0, 3) gives 3.
                case "clamp" -> vars -> Math.max(y.eval(vars), Math.min(z.eval(vars), x.eval(vars)));
                case "lerp" -> vars -> x.eval(vars) + (y.eval(vars) - x.eval(vars)) * z.eval(vars);
                case "lerprotate" -> vars -> {
                    double from = x.eval(vars);
                    // This computes the shortest signed angle from "from" to the target. Going
                    // from 350 to 10: (10-350)%360 = -340, +540 = 200, %360 = 200, -180 = 20. The
                    // result is then 350 + 20*t.
                    double diff = ((y.eval(vars) - from) % 360.0 + 540.0) % 360.0 - 180.0;
                    return from + diff * z.eval(vars);
                };
                case "mod" -> vars -> {
                    double d = y.eval(vars);
                    return d == 0.0 ? 0.0 : x.eval(vars) % d;
                };
                case "sign" -> vars -> Math.signum(x.eval(vars));
                case "hermite_blend" -> vars -> {
                    double t = x.eval(vars);
                    // This is the smoothstep curve 3t²-2t³. At t = 0.5 it gives 0.75 - 0.25 = 0.5,
                    // and at t = 0 and t = 1 it returns t unchanged.
                    return 3 * t * t - 2 * t * t * t;
                };
                default -> throw new IllegalArgumentException("unknown function " + name);
            };
        }
    }
}
