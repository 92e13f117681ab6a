// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): transactions on the session of the current thread.
package br.com.lantatra.molecular;

import java.io.Serializable;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Holds no session of its own (it lives in the HTTP session): every call works on
 * HibernateUtil.currentSession(), the session ImplDAO and SearchAgent use too.
 */
public class TransactionManagerHibernate implements InterfaceTransactionManager, Serializable {
	private static final long serialVersionUID = 1L;

	public Session openSession() {
		return HibernateUtil.currentSession();
	}

	public Transaction beginTransaction() {
		return HibernateUtil.currentSession().beginTransaction();
	}

	/** Commits (and so flushes) the transaction begun on the current session. */
	public void commit() {
		HibernateUtil.currentSession().getTransaction().commit();
	}
}
