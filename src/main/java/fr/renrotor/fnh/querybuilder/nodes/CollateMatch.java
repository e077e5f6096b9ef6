/*
 * Binary comparison of two operands under collation settings. Both sides are converted with
 * Expression.of before reaching BinaryOperator, and the ci and ai flags and optional charset are
 * kept for the visitor.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.nodes.binaryoperators.BinaryOperator;
import fr.renrotor.fnh.querybuilder.visitors.Visitor;

public class CollateMatch extends BinaryOperator {

    private boolean ci = false;
    private boolean ai = false;
    /**
     * Keeps its default when the four-argument constructor is used.
     */
    private String charset = "";

    public CollateMatch(Object left, Object right, boolean ci, boolean ai) {
        super(Expression.of(left), Expression.of(right));
        this.ci = ci;
        this.ai = ai;
    }

    public CollateMatch(Object left, Object right, boolean ci, boolean ai, String charset) {
        super(Expression.of(left), Expression.of(right));
        this.ci = ci;
        this.ai = ai;
        this.charset = charset;
    }

    public boolean getCi() {
        return ci;
    }

    public boolean getAi() {
        return ai;
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

}
