package kd.bos.ksql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlDecimalExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;

/**
 * Platform stand-in (Kingdee Cosmic): the KSQL translator; here only {@link #parseStatement}, a small parser
 * of the statement shapes that the pre-installed-data script check reads:
 * <pre>
 * INSERT INTO t (c1, ...) VALUES (v1, ...)
 * UPDATE t SET c1 = v1, ... [WHERE cond]
 * DELETE FROM t [WHERE cond]
 * CREATE TABLE t (col TYPE[(len[,scale])] [DEFAULT v] [NULL | NOT NULL], ...)
 * CREATE [UNIQUE] INDEX name ON t (c1, ...)
 * IF [NOT] EXISTS (SELECT items FROM t [alias] [WHERE cond]) statement | BEGIN statements END
 * EXEC proc [v1, ...]
 * </pre>
 * Statements end at {@code ;} or where the next one starts (e.g. on a new line). Keywords ignore case;
 * {@code --} and {@code /* *}{@code /} comments are skipped. Values: {@code 'text'} ({@code ''} is a quote),
 * {@code N'text'}, integers, decimals, NULL, {@code {ts'...'}}, {@code {d'...'}}, column names, and conditions
 * with {@code = <> != < > <= >= AND OR} and parentheses. A syntax error throws an
 * {@link IllegalArgumentException} whose message names the line and column.
 */
public class TransInner {

    public TransInner() {
    }

    public static List<SqlStmt> parseStatement(String sql) {
        return new Parser(new Lexer(sql == null ? "" : sql).tokens()).script();
    }

    private enum Kind { WORD, STRING, NSTRING, NUMBER, DATETIME, SYMBOL, EOF }

    private static final class Token {
        final Kind kind;
        final String text;
        final String prefix;
        final int line;
        final int col;

        Token(Kind kind, String text, String prefix, int line, int col) {
            this.kind = kind;
            this.text = text;
            this.prefix = prefix;
            this.line = line;
            this.col = col;
        }
    }

    private static IllegalArgumentException syntaxError(int line, int col, String message) {
        return new IllegalArgumentException("KSQL syntax error at line " + line + ", column " + col + ": " + message);
    }

    private static final class Lexer {
        private final String s;
        private int i;
        private int line = 1;
        private int lineStart;

        Lexer(String s) {
            this.s = s;
        }

        private char at(int k) {
            return k < s.length() ? s.charAt(k) : '\0';
        }

        private void newline() {
            line++;
            lineStart = i + 1;
        }

        List<Token> tokens() {
            List<Token> out = new ArrayList<>();
            while (true) {
                skipBlanks();
                int tl = line;
                int tc = i - lineStart + 1;
                if (i >= s.length()) {
                    out.add(new Token(Kind.EOF, "", null, tl, tc));
                    return out;
                }
                char c = s.charAt(i);
                if ((c == 'N' || c == 'n') && at(i + 1) == '\'') {
                    i++;
                    out.add(new Token(Kind.NSTRING, quoted(tl, tc), null, tl, tc));
                } else if (c == '\'') {
                    out.add(new Token(Kind.STRING, quoted(tl, tc), null, tl, tc));
                } else if (c == '{') {
                    i++;
                    skipBlanks();
                    int start = i;
                    while (Character.isLetter(at(i))) {
                        i++;
                    }
                    String prefix = s.substring(start, i).toLowerCase(Locale.ROOT);
                    skipBlanks();
                    if (!("ts".equals(prefix) || "d".equals(prefix)) || at(i) != '\'') {
                        throw syntaxError(tl, tc, "expected {ts'...'} or {d'...'}");
                    }
                    String text = quoted(tl, tc);
                    skipBlanks();
                    if (at(i) != '}') {
                        throw syntaxError(tl, tc, "expected '}' to close {" + prefix + "'" + text + "'");
                    }
                    i++;
                    out.add(new Token(Kind.DATETIME, text, prefix, tl, tc));
                } else if (Character.isDigit(c)) {
                    int start = i;
                    while (Character.isDigit(at(i))) {
                        i++;
                    }
                    if (at(i) == '.' && Character.isDigit(at(i + 1))) {
                        i++;
                        while (Character.isDigit(at(i))) {
                            i++;
                        }
                    }
                    if ((at(i) == 'E' || at(i) == 'e') && (Character.isDigit(at(i + 1))
                            || (at(i + 1) == '+' || at(i + 1) == '-') && Character.isDigit(at(i + 2)))) {
                        i += 2;
                        while (Character.isDigit(at(i))) {
                            i++;
                        }
                    }
                    out.add(new Token(Kind.NUMBER, s.substring(start, i), null, tl, tc));
                } else if (identStart(c)) {
                    int start = i;
                    while (identPart(at(i)) || at(i) == '.' && identStart(at(i + 1))) {
                        i++;
                    }
                    out.add(new Token(Kind.WORD, s.substring(start, i), null, tl, tc));
                } else {
                    String two = s.substring(i, Math.min(i + 2, s.length()));
                    if ("<>".equals(two) || "!=".equals(two) || "<=".equals(two) || ">=".equals(two)) {
                        i += 2;
                        out.add(new Token(Kind.SYMBOL, two, null, tl, tc));
                    } else if ("(),;=<>*-".indexOf(c) >= 0) {
                        i++;
                        out.add(new Token(Kind.SYMBOL, String.valueOf(c), null, tl, tc));
                    } else {
                        throw syntaxError(tl, tc, "unexpected character '" + c + "'");
                    }
                }
            }
        }

        private void skipBlanks() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '\n') {
                    newline();
                    i++;
                } else if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '-' && at(i + 1) == '-') {
                    while (i < s.length() && s.charAt(i) != '\n') {
                        i++;
                    }
                } else if (c == '/' && at(i + 1) == '*') {
                    int tl = line;
                    int tc = i - lineStart + 1;
                    i += 2;
                    while (!(at(i) == '*' && at(i + 1) == '/')) {
                        if (i >= s.length()) {
                            throw syntaxError(tl, tc, "comment not closed with */");
                        }
                        if (s.charAt(i) == '\n') {
                            newline();
                        }
                        i++;
                    }
                    i += 2;
                } else {
                    return;
                }
            }
        }

        /** Reads a quoted text starting at the quote at {@code i}; {@code ''} stands for one quote. */
        private String quoted(int tl, int tc) {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) {
                    throw syntaxError(tl, tc, "text not closed with '");
                }
                char c = s.charAt(i);
                if (c == '\'') {
                    if (at(i + 1) != '\'') {
                        i++;
                        return sb.toString();
                    }
                    i++;
                } else if (c == '\n') {
                    newline();
                }
                sb.append(c);
                i++;
            }
        }

        private static boolean identStart(char c) {
            return Character.isLetter(c) || c == '_';
        }

        private static boolean identPart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
        }
    }

    private static final class Parser {
        private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
                "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "NULL", "INSERT", "INTO", "VALUES", "UPDATE", "SET",
                "DELETE", "CREATE", "TABLE", "INDEX", "UNIQUE", "ON", "IF", "EXISTS", "BEGIN", "END", "EXEC",
                "DEFAULT", "AS"));
        private static final Set<String> COMPARISONS = new HashSet<>(Arrays.asList(
                "=", "<>", "!=", "<", ">", "<=", ">="));
        private static final Set<String> CHAR_TYPES = new HashSet<>(Arrays.asList(
                "CHAR", "VARCHAR", "NCHAR", "NVARCHAR"));

        private final List<Token> tokens;
        private int p;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        List<SqlStmt> script() {
            List<SqlStmt> stmts = new ArrayList<>();
            while (true) {
                while (acceptSymbol(";")) {
                    // empty statements
                }
                if (peek().kind == Kind.EOF) {
                    return stmts;
                }
                stmts.add(statement());
            }
        }

        private SqlStmt statement() {
            if (acceptWord("INSERT")) {
                return insert();
            } else if (acceptWord("UPDATE")) {
                return update();
            } else if (acceptWord("DELETE")) {
                expectWord("FROM");
                String table = name("a table name");
                if (acceptWord("WHERE")) {
                    expr();
                }
                return new SqlDeleteStmt(new SqlDelete(table));
            } else if (acceptWord("CREATE")) {
                return create();
            } else if (acceptWord("IF")) {
                return ifStmt();
            } else if (acceptWord("EXEC")) {
                String proc = name("a procedure name").toUpperCase(Locale.ROOT);
                List<SqlExpr> params = new ArrayList<>();
                if (startsExpr()) {
                    do {
                        params.add(expr());
                    } while (acceptSymbol(","));
                }
                return new SqlExecStmt(proc, params);
            }
            throw error("a statement (INSERT, UPDATE, DELETE, CREATE, IF or EXEC)");
        }

        private SqlStmt insert() {
            expectWord("INTO");
            Token at = peek();
            String table = name("a table name");
            List<Object> columns = new ArrayList<>();
            expectSymbol("(");
            do {
                columns.add(name("a column name"));
            } while (acceptSymbol(","));
            expectSymbol(")");
            expectWord("VALUES");
            List<Object> values = new ArrayList<>();
            expectSymbol("(");
            do {
                values.add(expr());
            } while (acceptSymbol(","));
            expectSymbol(")");
            if (columns.size() != values.size()) {
                throw syntaxError(at.line, at.col, "INSERT INTO " + table + " names " + columns.size()
                        + " columns but gives " + values.size() + " values");
            }
            return new SqlInsertStmt(new SqlInsert(table, columns, values));
        }

        private SqlStmt update() {
            String table = name("a table name");
            expectWord("SET");
            List<SqlUpdateItem> items = new ArrayList<>();
            do {
                String column = name("a column name");
                expectSymbol("=");
                items.add(new SqlUpdateItem(column, expr()));
            } while (acceptSymbol(","));
            if (acceptWord("WHERE")) {
                expr();
            }
            return new SqlUpdateStmt(new SqlUpdate(new SqlTableSource(table), items));
        }

        private SqlStmt create() {
            if (acceptWord("TABLE")) {
                String table = name("a table name");
                List<SqlColumnDef> columns = new ArrayList<>();
                expectSymbol("(");
                do {
                    columns.add(columnDef());
                } while (acceptSymbol(","));
                expectSymbol(")");
                return new SqlCreateTableStmt(table, columns);
            }
            boolean unique = acceptWord("UNIQUE");
            if (!acceptWord("INDEX")) {
                throw error(unique ? "INDEX" : "TABLE or INDEX");
            }
            String index = name("an index name");
            expectWord("ON");
            String table = name("a table name");
            expectSymbol("(");
            do {
                name("a column name");
            } while (acceptSymbol(","));
            expectSymbol(")");
            return new SqlCreateIndexStmt(index, table);
        }

        private SqlColumnDef columnDef() {
            String column = name("a column name");
            String dataType = name("a data type").toUpperCase(Locale.ROOT);
            int length = CHAR_TYPES.contains(dataType) ? 1 : 0;
            if (acceptSymbol("(")) {
                length = size();
                if (acceptSymbol(",")) {
                    size();
                }
                expectSymbol(")");
            }
            SqlExpr defaultValue = null;
            Boolean allowNull = null;
            while (true) {
                if (acceptWord("DEFAULT")) {
                    defaultValue = primary();
                } else if (acceptWord("NULL")) {
                    allowNull = Boolean.TRUE;
                } else if (acceptWord("NOT")) {
                    expectWord("NULL");
                    allowNull = Boolean.FALSE;
                } else {
                    return new SqlColumnDef(column, dataType, length, defaultValue, allowNull);
                }
            }
        }

        private int size() {
            Token t = peek();
            if (t.kind != Kind.NUMBER || !t.text.matches("\\d{1,9}")) {
                throw error("a length");
            }
            p++;
            return Integer.parseInt(t.text);
        }

        private SqlStmt ifStmt() {
            boolean not = acceptWord("NOT");
            expectWord("EXISTS");
            expectSymbol("(");
            SqlSelect select = select();
            expectSymbol(")");
            List<SqlStmt> body = new ArrayList<>();
            if (acceptWord("BEGIN")) {
                while (true) {
                    while (acceptSymbol(";")) {
                        // empty statements
                    }
                    if (acceptWord("END")) {
                        break;
                    }
                    if (peek().kind == Kind.EOF) {
                        throw error("END");
                    }
                    body.add(statement());
                }
            } else {
                body.add(statement());
            }
            return new SqlIfStmt(new SqlExistsExpr(select, not), body);
        }

        private SqlSelect select() {
            expectWord("SELECT");
            do {
                if (!acceptSymbol("*")) {
                    expr();
                    if (acceptWord("AS")) {
                        name("an alias");
                    } else {
                        acceptAlias();
                    }
                }
            } while (acceptSymbol(","));
            expectWord("FROM");
            name("a table name");
            acceptAlias();
            return new SqlSelect(acceptWord("WHERE") ? expr() : null);
        }

        private void acceptAlias() {
            Token t = peek();
            if (t.kind == Kind.WORD && !RESERVED.contains(t.text.toUpperCase(Locale.ROOT))) {
                p++;
            }
        }

        private SqlExpr expr() {
            SqlExpr left = and();
            while (acceptWord("OR")) {
                left = new SqlBinaryOpExpr(left, "OR", and());
            }
            return left;
        }

        private SqlExpr and() {
            SqlExpr left = comparison();
            while (acceptWord("AND")) {
                left = new SqlBinaryOpExpr(left, "AND", comparison());
            }
            return left;
        }

        private SqlExpr comparison() {
            SqlExpr left = primary();
            Token t = peek();
            if (t.kind == Kind.SYMBOL && COMPARISONS.contains(t.text)) {
                p++;
                return new SqlBinaryOpExpr(left, t.text, primary());
            }
            return left;
        }

        private boolean startsExpr() {
            Token t = peek();
            switch (t.kind) {
                case STRING:
                case NSTRING:
                case NUMBER:
                case DATETIME:
                    return true;
                case SYMBOL:
                    return "(".equals(t.text) || "-".equals(t.text);
                case WORD:
                    String word = t.text.toUpperCase(Locale.ROOT);
                    return "NULL".equals(word) || !RESERVED.contains(word);
                default:
                    return false;
            }
        }

        private SqlExpr primary() {
            Token t = peek();
            switch (t.kind) {
                case STRING:
                    p++;
                    return new SqlCharExpr(t.text);
                case NSTRING:
                    p++;
                    return new SqlNCharExpr(t.text);
                case DATETIME:
                    p++;
                    return new SqlDateTimeExpr(t.prefix, t.text);
                case NUMBER:
                    p++;
                    return number(t.text);
                case SYMBOL:
                    if ("-".equals(t.text) && tokens.get(p + 1).kind == Kind.NUMBER) {
                        p += 2;
                        return number("-" + tokens.get(p - 1).text);
                    }
                    if (acceptSymbol("(")) {
                        SqlExpr inner = expr();
                        expectSymbol(")");
                        return inner;
                    }
                    break;
                case WORD:
                    if (acceptWord("NULL")) {
                        return new SqlNullExpr();
                    }
                    if (!RESERVED.contains(t.text.toUpperCase(Locale.ROOT))) {
                        p++;
                        return new SqlIdentifierExpr(t.text);
                    }
                    break;
                default:
                    break;
            }
            throw error("a value");
        }

        private static SqlExpr number(String text) {
            if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
                return new SqlDecimalExpr(new BigDecimal(text));
            }
            BigInteger value = new BigInteger(text);
            if (value.bitLength() < 32) {
                return new SqlIntExpr(value.intValue());
            }
            if (value.bitLength() < 64) {
                return new SqlLongExpr(value.longValue());
            }
            return new SqlDecimalExpr(new BigDecimal(value));
        }

        private Token peek() {
            return tokens.get(p);
        }

        private boolean acceptWord(String keyword) {
            Token t = peek();
            if (t.kind == Kind.WORD && t.text.equalsIgnoreCase(keyword)) {
                p++;
                return true;
            }
            return false;
        }

        private boolean acceptSymbol(String symbol) {
            Token t = peek();
            if (t.kind == Kind.SYMBOL && t.text.equals(symbol)) {
                p++;
                return true;
            }
            return false;
        }

        private void expectWord(String keyword) {
            if (!acceptWord(keyword)) {
                throw error(keyword);
            }
        }

        private void expectSymbol(String symbol) {
            if (!acceptSymbol(symbol)) {
                throw error("'" + symbol + "'");
            }
        }

        /** A name (table, column, index, type, procedure): a word that is not a keyword. */
        private String name(String what) {
            Token t = peek();
            if (t.kind != Kind.WORD || RESERVED.contains(t.text.toUpperCase(Locale.ROOT))) {
                throw error(what);
            }
            p++;
            return t.text;
        }

        private IllegalArgumentException error(String expected) {
            Token t = peek();
            String found;
            if (t.kind == Kind.EOF) {
                found = "the end of the script";
            } else if (t.kind == Kind.STRING || t.kind == Kind.NSTRING) {
                found = "'" + t.text.replace("'", "''") + "'";
            } else if (t.kind == Kind.DATETIME) {
                found = "{" + t.prefix + "'" + t.text + "'}";
            } else {
                found = "'" + t.text + "'";
            }
            return syntaxError(t.line, t.col, "expected " + expected + " but found " + found);
        }
    }
}
