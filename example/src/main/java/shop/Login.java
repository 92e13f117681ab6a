package shop;

import java.util.List;

import br.com.lantatra.molecular.HibernateUtil;

/**
 * Login class of the authenticator: login checks the user and password and returns the user's
 * role names, or null when they do not match. The session properties are read through getUser and
 * getUserName.
 */
public class Login {

	private User user;

	public String[] login(String login, String password) {
		List users = HibernateUtil.currentSession()
				.createQuery("from User u where u.login = :login and u.password = :password")
				.setParameter("login", login).setParameter("password", password).list();
		if (users.isEmpty()) {
			return null;
		}
		this.user = (User) users.get(0);
		return this.user.getRoles().split(",");
	}

	/**
	 * Pre-condition of the login's fingerprint check: only a user with an enrolled fingerprint is
	 * asked for it.
	 */
	public Boolean hasFingerprint(User user) {
		return Boolean.valueOf(user != null && user.getFingerprint() != null);
	}

	public User getUser() {
		return user;
	}

	public String getUserName() {
		return user == null ? null : user.getName();
	}
}
