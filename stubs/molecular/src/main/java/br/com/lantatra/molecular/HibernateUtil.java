// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): one Hibernate session per thread.
package br.com.lantatra.molecular;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.metadata.CollectionMetadata;

/**
 * Holds the session factory, built from /hibernate.cfg.xml on the classpath, and the session of the
 * current thread. The session opens on first use and stays open until closeSession().
 */
public class HibernateUtil {

	private static SessionFactory sessionFactory;
	private static final ThreadLocal<Session> session = new ThreadLocal<Session>();
	private static int numberRequests;

	static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null)
			sessionFactory = new Configuration().configure().buildSessionFactory();
		return sessionFactory;
	}

	public static Session currentSession() {
		Session current = session.get();
		if (current == null || !current.isOpen()) {
			current = getSessionFactory().openSession();
			session.set(current);
		}
		return current;
	}

	/**
	 * Closes the session of this thread, rolling back a transaction left open. No-op without a session.
	 */
	public static void closeSession() {
		Session current = session.get();
		if (current == null)
			return;
		session.remove();
		try {
			if (current.isOpen()) {
				Transaction tx = current.getTransaction();
				if (tx.isActive())
					tx.rollback();
			}
		} finally {
			if (current.isOpen())
				current.close();
		}
	}

	/** Counts the requests being served; brackets the actions and servlets. */
	public static synchronized void incrementNumberRequests() {
		numberRequests++;
	}

	public static synchronized void decrementNumberRequests() {
		numberRequests--;
	}

	/** role = owner class name + "." + collection property. */
	public static CollectionMetadata getCollectionMetadata(String role) {
		return getSessionFactory().getCollectionMetadata(role);
	}
}
