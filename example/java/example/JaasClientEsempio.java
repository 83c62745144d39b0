package example;

import it.csi.csi.porte.InfoPortaDelegata;
import it.csi.csi.porte.ejb.jaas.JAASClient;

import java.security.Principal;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * Plug-in JAAS di esempio della porta delegata EJB (csi.auth.jaas.client.class): il Subject
 * autenticato ha come principal l'utente indicato dalla property csi.auth.jaas.user.
 */
public class JaasClientEsempio extends JAASClient {

  public Subject login(InfoPortaDelegata info) throws LoginException {
    final String utente = info.getProperties().getProperty("csi.auth.jaas.user");
    // Without the property, login fails instead of yielding a Subject with no principal.
    if (utente == null)
      throw new LoginException("utente non indicato (csi.auth.jaas.user)");
    Principal principal = () -> utente;
    // A read-only Subject with no credentials; the lambda implements Principal.getName with the
    // configured user.
    return new Subject(true, Collections.singleton(principal), Collections.emptySet(), Collections.emptySet());
  }
}
