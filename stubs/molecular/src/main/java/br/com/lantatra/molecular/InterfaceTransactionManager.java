// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): the transaction manager kept in the HTTP session.
package br.com.lantatra.molecular;

import org.hibernate.Session;
import org.hibernate.Transaction;

public interface InterfaceTransactionManager {

	Session openSession();

	Transaction beginTransaction();

	void commit();
}
