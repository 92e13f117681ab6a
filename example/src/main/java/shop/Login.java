package shop;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import br.com.lantatra.molecular.HibernateUtil;

/**
 * Login class of the authenticator: login checks the user and password and returns the user's
 * role names, or null when they do not match. The session properties are read through getUser and
 * getUserName.
 */
public class Login {

	private User user;

	public String[] login(String login, String password) throws GeneralSecurityException {
		List users = HibernateUtil.currentSession()
				.createQuery("from User u where u.login = :login")
				.setParameter("login", login).list();
		if (users.isEmpty() || !matches(password, ((User) users.get(0)).getPassword())) {
			return null;
		}
		this.user = (User) users.get(0);
		return this.user.getRoles().split(",");
	}

	/**
	 * Whether a password matches a stored password, "salt:hash" in hex: the hash is PBKDF2 with
	 * HMAC-SHA256 of the password and the salt, 65536 rounds, 256 bits.
	 */
	static boolean matches(String password, String stored) throws GeneralSecurityException {
		String[] saltAndHash = stored.split(":");
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
				new PBEKeySpec(password.toCharArray(), HexFormat.of().parseHex(saltAndHash[0]), 65536, 256)).getEncoded();
		return MessageDigest.isEqual(hash, HexFormat.of().parseHex(saltAndHash[1]));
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
