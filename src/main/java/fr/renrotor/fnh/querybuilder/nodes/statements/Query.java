package fr.renrotor.fnh.querybuilder.nodes.statements;

import fr.renrotor.fnh.querybuilder.visitors.Visitor;

import java.sql.Connection;

/**
 * interface indicate that the class can be converted to SQL
 */
public interface Query {

  /**
   * generate a Query PreparedStatement for given Connection
   * @param c connection
   * @return SQL query
   */
  String toSql(Connection c);

  /**
   * generate a Query to SQL interface of given visitor
   * @param visitor visitor
   * @return SQL query
   */
  String toSql(Visitor visitor);
}
