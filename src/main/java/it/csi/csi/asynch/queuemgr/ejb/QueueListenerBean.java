/*
 * Acts as the JMS listener that runs the method calls queued by the queue manager, reusing the
 * generic asynchronous listener from its superclass. When the container hands over the
 * message-driven context, the superclass is set up first. Then the queue-manager configuration is
 * read from a classpath resource whose path comes from a JNDI environment entry, and it is stored
 * in the inherited asynchMgrCfg field. The two protected hooks supply QueueMgrHome as the home
 * type and create the manager bean from the inherited home reference.
 */
package it.csi.csi.asynch.queuemgr.ejb;

import it.csi.csi.asynch.ejb.AsynchMgrEJB;
import it.csi.csi.asynch.ejb.AsynchMsgListenerBean;
import it.csi.csi.asynch.queuemgr.QMgrConfig;
import it.csi.csi.util.log.Categories;
import it.csi.csi.util.xml.QMgrConfigReader;

import java.io.InputStream;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.MessageDrivenContext;
import javax.jms.MessageListener;
import javax.naming.InitialContext;

/**
 * Listener JMS che si occupa dell'esecuzione del metodo richiesto attraverso
 * i messaggi accodati dal queue manager
 *
 */
public class QueueListenerBean extends AsynchMsgListenerBean
                               implements MessageListener
{

    public void ejbCreate() {}

    public void ejbRemove() {}

    public void setMessageDrivenContext(MessageDrivenContext ctx) {
        super.setMessageDrivenContext(ctx);
        // Stores null here when the configuration cannot be read, since getQMgrConfig logs
        // failures and returns null instead of throwing.
        asynchMgrCfg = getQMgrConfig();
    }

    protected Class getActualHomeInterface() {
        return QueueMgrHome.class;
    }

    protected AsynchMgrEJB createAsynchMgr() throws CreateException, RemoteException {
        // Casts the inherited home reference, so asynchMgrHome must hold a QueueMgrHome, the type
        // named by getActualHomeInterface.
        return ((QueueMgrHome)asynchMgrHome).create();
    }

    /**
     * Returns null after an empty or missing entry, a resource not found, a reader returning null,
     * or any exception, which is only printed.
     */
    public QMgrConfig getQMgrConfig()
    {
        InitialContext ctx = null;
        String qmCfgRes = null;

        try {

            ctx = new InitialContext();
            // il path della risorsa viene definito in una environment entry

            qmCfgRes = (String)ctx.lookup(ASYNCHM_DEF_ENV_ENTRY);

            if ((null == qmCfgRes) || qmCfgRes.equals("")) {
                Categories.getLogger(null, "QMGR")
                          .fatal("Parametro di configurazione mancante: " +
                                 "java:comp/env/defqm. Controllare le environment Entry");
                return null;
            }

            // A path without a leading slash resolves relative to this class's package, and a
            // resource that is not found gives null instead of an exception.
            InputStream is =
                this
                    .getClass()
                    .getResourceAsStream(qmCfgRes);

            if (is != null) {

                QMgrConfig qmCfg = QMgrConfigReader.read(is);

                if (qmCfg != null)
                {
                    return qmCfg;
                }
                else {
                    Categories.getLogger(null, "QMGR")
                              .fatal("Errore nella ricostruzione della " +
                                     "configurazione QM: non è stato " +
                                     "possibile ricostruire la configurazione.");
                }
            }
            else {
                Categories.getLogger(null, "QMGR")
                          .fatal("Errore: file di configurazione della "+
                                 "QM non trovato (" + qmCfgRes + ")");
                return null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            // The naming context is closed on every path, including the early returns, and a
            // failing close is ignored.
            try { if (ctx != null) {ctx.close();} } catch (Exception ex) {}
        }

        return null;
    }

}
