/*
 * Checks the three XML configuration readers against sample files under example/ and against small
 * inline documents. For valid input each reader returns a populated config object; for a missing
 * file, an unloadable class, a missing required attribute, a non-numeric value or a wrong root
 * element the tests expect null, not an exception.
 */
package it.csi.csi.util.xml;

import static org.junit.Assert.*;

import it.csi.csi.asynch.pubsubmgr.PSMgrConfig;
import it.csi.csi.asynch.queuemgr.QMgrConfig;
import it.csi.csi.asynch.queuemgr.rmi.RMIQMgrConfig;
import it.csi.csi.porte.InfoPortaApplicativa;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

public class ConfigReadersTest {

  static InputStream xml(String s) {
    // Uses the platform default charset; the inline documents are plain ASCII, so the result does
    // not depend on it.
    return new ByteArrayInputStream(s.getBytes());
  }

  @Test
  public void paConfigSampleAndBrokenFiles() throws Exception {
    InfoPortaApplicativa info = PAConfigReader.read("example/pa-somma.xml");
    assertEquals("somma", info.getNome());
    assertEquals("example.SommaAdapter", info.getAdapterConfig().getAdapterClass().getName());
    assertEquals("rmi://localhost:1099/qmgr", info.getUrlQueueManager());
    assertNull(info.getPreFH());
    // A path that does not exist gives null.
    assertNull(PAConfigReader.read("example/missing.xml"));
    // The adapter class cannot be loaded, so the whole read fails with null.
    assertNull(PAConfigReader.read(xml("<porta-applicativa nome='x'><adapter class='no.Such'/></porta-applicativa>")));
    // The adapter loads but the nome attribute is absent, which also gives null.
    assertNull(PAConfigReader.read(xml("<porta-applicativa><adapter class='example.SommaAdapter'/></porta-applicativa>")));
  }

  @Test
  public void qmgrConfigSampleAndBrokenFiles() throws Exception {
    QMgrConfig cfg = QMgrConfigReader.read("example/qmgr.xml");
    // The sample declares an RMI URL, so the reader returns the RMIQMgrConfig subtype.
    assertEquals("rmi://localhost:1099/qmgr", ((RMIQMgrConfig) cfg).getRmiString());
    assertEquals("jms/SommaQueue", cfg.getQueue("somma"));
    // A queue name not declared in the file gives null.
    assertNull(cfg.getQueue("altra"));
    assertEquals(3, cfg.getMaxRetry());
    // The JNDI properties map "queue." plus the JNDI name to the physical queue name.
    assertEquals("somma.calls", cfg.getJndiProps().getProperty("queue.jms/SommaQueue"));
    QMgrConfig plain = QMgrConfigReader.read(xml("<queue-manager name='q' connection-factory='f'/>"));
    // Without RMI settings the reader returns the plain type, which carries no JNDI properties.
    assertFalse(plain instanceof RMIQMgrConfig);
    assertNull(plain.getJndiProps());
    // connection-factory is required; without it the read fails.
    assertNull(QMgrConfigReader.read(xml("<queue-manager name='q'/>")));
    // max-retry must be an integer, so "tre" makes the read fail.
    assertNull(QMgrConfigReader.read(xml("<queue-manager name='q' connection-factory='f' max-retry='tre'/>")));
  }

  @Test
  public void psmgrConfigSampleAndBrokenFiles() throws Exception {
    PSMgrConfig cfg = PSMgrConfigReader.read(new FileInputStream("example/psmgr.xml"));
    assertEquals("jms/EventiTopic", cfg.getTopicJndiName());
    assertEquals("TopicConnectionFactory", cfg.getTopicConnectionFactoryName());
    // A null stream gives null.
    assertNull(PSMgrConfigReader.read(null));
    // A queue-manager root element is rejected by the pub/sub reader.
    assertNull(PSMgrConfigReader.read(xml("<queue-manager name='q' connection-factory='f' topic='t'/>")));
  }
}
