/*
 * Builds a CASE expression fluently. when adds a branch and returns it, then fills that branch and
 * returns the Case, and otherwise sets the fallback. Branches share state with their Case through
 * the caseNode back reference, which lets then assign the Case's type.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.List;

public class Case extends Expression {

    private Expression value;
    /**
     * Branches keep insertion order, so conditions are stored in the order when was called.
     */
    private List<When> whens = new ArrayList<When>();
    private Expression otherwise;

    public Case() {
    }

    public Case(Expression value) {
        this.value = value;
    }

    @Override
    public When when(Object condition) {
        When w = new When(this, Expression.of(condition));
        whens.add(w);
        return w;
    }

    public Case otherwise(Object value) {
        // Calling otherwise again replaces the earlier fallback.
        this.otherwise = Expression.of(value);
        return this;
    }

    public Expression getValue() {
        return value;
    }

    public List<When> getWhens() {
        return whens;
    }

    public Expression getOtherwise() {
        return otherwise;
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

    public class When {

        private final Case caseNode;
        private final Expression condition;
        private Expression value;

        /**
         * The constructor is private, so branches are created only by Case.when, which also
         * registers them in whens.
         */
        private When(Case caseNode, Expression condition) {
            this.caseNode = caseNode;
            this.condition = condition;
        }

        public Case then(Object value) {
            this.value = Expression.of(value);
            //If type has not been determined for the case statement, take the type
            //of the first then
            if (caseNode.getType() == null) {
                // For when(a).then(1).when(b).then("x"), the Case takes the type of 1, and the
                // second then leaves it alone. If the first value's type is null, a later then can
                // still set it.
                caseNode.typed(this.value.getType());
            }
            return caseNode;
        }

        public Expression getCondition() {
            return condition;
        }

        public Expression getValue() {
            return value;
        }

    }
}
