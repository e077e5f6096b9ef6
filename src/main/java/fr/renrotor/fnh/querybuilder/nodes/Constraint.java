/*
 * Describes a column constraint as a kind plus an optional list of parameters. Kind supplies the
 * display text that toString returns.
 */
package fr.renrotor.fnh.querybuilder.nodes;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Constraint extends Expression {

    public enum Kind {
        PRIMARY_KEY("PRIMARY KEY"),
        FOREIGN_KEY("FOREIGN KEY"),
        UNIQUE("UNIQUE"),
        INDEX("INDEX"),
        NOT_NULL("NOT NULL"),
        CHECK("CHECK"),
        SERIAL("SERIAL"),
        AUTO_INCREMENT("AUTO_INCREMENT");

        /**
         * toString returns this text, so PRIMARY_KEY prints as PRIMARY KEY.
         */
        private String displayName;

        private Kind(String name) {
            this.displayName = name;
        }

        @Override
        public String toString() {
            return this.displayName;
        }
    }

    private Kind kind;

    private List<Object> parameters = new ArrayList<>();

    public Constraint(Kind kind) {
        this.kind = kind;
    }

    public Constraint(Kind kind, Object... parameters) {
        this.kind = kind;
        // Arrays.asList gives a fixed-size list, so adding to parameters after this constructor
        // throws UnsupportedOperationException. The single-argument constructor keeps a growable
        // ArrayList.
        this.parameters = Arrays.asList(parameters);
    }

    public Kind getKind() {
        return kind;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    @Override
    public StringBuffer accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return "" + getKind();
    }

}
