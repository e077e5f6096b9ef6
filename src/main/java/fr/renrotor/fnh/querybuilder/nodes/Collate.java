/*
 * Holds an expression together with collation settings. These come either as the ci and ai flags
 * plus an optional charset, or as one explicit collation name. No expression type is set here.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

public class Collate extends Expression {

    private Expression node;
    private boolean ci = false;
    private boolean ai = false;
    private String charset = "";
    private String collation = "";

    /**
     * Whatever a constructor does not assign keeps its default. The flag constructors leave
     * collation untouched, and the collation constructor leaves both flags false and charset at
     * its default.
     */
    public Collate(Expression node, boolean ci, boolean ai) {
        this.ci = ci;
        this.ai = ai;
        this.node = node;
    }

    public Collate(Expression node, boolean ci, boolean ai, String charset) {
        this.ci = ci;
        this.ai = ai;
        this.node = node;
        this.charset = charset;
    }

    public Collate(Expression node, String collation) {
        this.node = node;
        this.collation = collation;
    }

    public boolean getCi() {
        return ci;
    }

    public boolean getAi() {
        return ai;
    }

    public Expression getNode() {
        return node;
    }

    public String getCharset() {
        return charset;
    }

    public String getCollation() {
        return collation;
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

}
