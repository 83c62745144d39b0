package it.csi.csi.porte.soap.apache;

import it.csi.csi.util.log.Categories;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.soap.SOAPException;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.ServiceManager;
import org.apache.soap.server.http.ServerHTTPUtils;

/** Servlet di utilità per l'auto-installazione dei servizi soap specificati
* nelle init-params all'interno del web deployment descriptor.<br>
* Tali servizi vengono infatti registrati all'interno del service registry di
* apache-soap per l'intero server.<br>
* Questo servlet va registrato all'interno del web deploy descriptor con una
* enry del tipo:<br>
* <pre>
  <servlet>
    .........
    <servlet-name>servlet-autoInstaller</servlet-name>
    <servlet-class>
        it.csi.csi.porte.soap.apache.AutoInstallerServlet
    </servlet-class>
    <init-param>
         <param-name>servicedef-Calcolatrice</param-name>
         <param-value>/WEB-INF/calc.xml</param-value>
    </init-param>
    <load-on-startup>0</load-on-startup>
  </servlet>
</pre>
* Dove i servizi che si desidera installare per il server vanno definiti
* come init-params del tipo <i>servicedef-{nome servizio}</i><br>
* I nomi possono essere arbitrari ma devono iniziare con il prefisso <i>servicedef-</i>
* il valore del parametro va specificato come URL relativo di risorsa all'interno
* della web application in cui si trova la servlet.<br>
* Il contenuto di tali risorse deve essere una definizione in XML del deployment
* descriptor del servizio apache-soap.<br>
* La servlet va registrata in modo da essere caricata al tempo del caricamento del
* server stesso di applicazioni web, con il tag
* <load-on-startup>.<br>
*/
public class AutoInstallerServlet extends HttpServlet {


   /**
    * Content type of the service listing produced by doGet.
    */
   protected static final String CONTENT_TYPE = "text/html";

   /**
    * Only init-params with this prefix are treated as service descriptors; the rest of the name is
    * used only in the log.
    */
   protected static final String SERVICEDEF_PREFIX = "servicedef-";
   /**
    * Replacement text for '<' and '>'. These strings must not contain either character, because
    * they are written back through the escaping write methods of the filter.
    */
   protected static final String LT_BYTES = "&lt;";
   protected static final String GT_BYTES = "&gt;";


   /**Implentazione del metodo di inizializzaizone della servlet.<br>
   * Istanzia il service manager del server di servizi in esecuzione
   * e aggiunge ad esso tutti i servizi specificati con i parametri di
   * init vedi {@link it.csi.csi.porte.soap.apache.AutoInstallerServlet}.
   * */
   public void init()
   throws ServletException {

      // The ServletException thrown for a failed deploy is caught by the outer clause, so init
      // never fails. Installation stops at the first failing descriptor, and the services deployed
      // before it stay registered.
      try{
          System.out.println("inizio#######");
          Categories.getLogger(null,"CSI-Config").debug("Auto installazione dei servizi soap di bridge..");

          //recupero il service manager dall'application scope
          ServiceManager srvMgr = ServerHTTPUtils.getServiceManagerFromContext(getServletContext());


          Enumeration params = getServletConfig().getInitParameterNames();
          while(params.hasMoreElements()){

             //filtro solo i params che descrivono servizi soap
             String curr = (String)params.nextElement();
             if(curr.startsWith(SERVICEDEF_PREFIX)){

                //recupero il nome del file descrittivo
                String currVal = getServletConfig().getInitParameter(curr);
                Categories.getLogger(null,"CSI-Config")
                   .debug("Installazione servizio "+curr.substring(SERVICEDEF_PREFIX.length())+":"+currVal);

                InputStream is = null;
                try{
                   //recupero le info sul deploy del servizio soap
                   //leggo il file rivelatore locando la risorsa come strema
                   is = getServletContext().getResourceAsStream(currVal);
                   // The descriptor is decoded with the platform default charset.
                   InputStreamReader isr = new InputStreamReader(is);
                   DeploymentDescriptor currDD = DeploymentDescriptor.fromXML (isr);

                   //procedo al deploy
                   srvMgr.deploy (currDD);
                   Categories.getLogger(null,"CSI-Config").debug("..ok.");
                }catch(SOAPException se){
                   //errore nel registro
                   Categories.getLogger(null,"CSI-Config")
                      .fatal("Errore durante il deploy del servizio:"+se.getMessage(),se);
                   throw new ServletException(se);
                }finally{
                   if(is!=null) is.close();
                }
             }
         }
         Categories.getLogger(null,"CSI-Config").debug("Autoinstallazione terminata");
      }catch(Exception e){
          System.out.println("Errore:"+e);
          e.printStackTrace();
      }
   }

   /**Implementazione del metodo di gestione delle GET HTTP.<br>
   * Elenca tutti i servizi SOAP installati per il server.*/
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

      //recupero il solito eventuale parametro
      String paramValue = request.getParameter("param0");
      if(paramValue==null) paramValue="";

      //imposta la tipologia della risposta
      response.setContentType(CONTENT_TYPE);

      //recupero lo writer per la risposta
      PrintWriter out = response.getWriter();

      //compongo il messaggio
      out.println("<html>");

      out.println("<head><title>Lista dei servizi ApacheSOAP installati</title></head>");
      out.println("<body>");
      out.println("<H1>Elenco servizi APACHE SOAP (bridge di PA infrastruttura CSI) installati su questo server</H1>");

      //recupero il service manager dall'application scope
      ServiceManager srvMgr = ServerHTTPUtils.getServiceManagerFromContext(getServletContext());

      try{
         // list() may return null when nothing is deployed, which is why the loop is guarded.
         String[] srvNames = srvMgr.list();
         if(srvNames!=null)
            for(int i=0;i<srvNames.length;i++){
               out.println("<h2>"+srvNames[i]+"</h2>");

               DeploymentDescriptor dd = srvMgr.query( srvNames[i] );

               out.println("<pre>");
               // Only '<' and '>' are escaped, which is enough for the XML to show as text inside
               // the pre block. '&' and quotes pass through unchanged.
               XMLFilterOutputStream xmlfos = new XMLFilterOutputStream(out);
               dd.toXML(xmlfos);

               out.println("</pre>");
               out.println("<P>");
            }
      }catch(Exception e){
            // Errors are written into the page itself, after whatever part of the listing was
            // already sent.
            out.println("Errore interno:"+e+","+e.getMessage());
            e.printStackTrace(out);
      }
      //termino il documento HTML
      out.println("</body></html>");
   }

   /**Metodo di ciclo servlet vuoto.<br>
   * Il deinstallazione dei servizi non e' presa in considerazione. */
   public void destroy() { }


   /**Classe di utilià per la scrittura di dati xml su writer.<br>
   * Esegue l'escape dei caratteri '<' '>'.<br>
   * Di fatto opera un escape dei comandi HTML ( non esegue l'escape
   * dei codici XML
   * */
   class XMLFilterOutputStream extends FilterWriter{

      public XMLFilterOutputStream(PrintWriter _pw){
         super(_pw);
      }

      /**
       * This overload is what the buffer and String variants below call for each character.
       * super.write(String) goes back through write(String,int,int), so the replacement text is
       * itself filtered.
       */
      public void write(char c)
      throws IOException{
         if(c=='<')
            super.write(LT_BYTES);
         else if(c=='>')
            super.write(GT_BYTES);
         else
            super.write(c);
      }

      /**
       * off and len must lie within cbuf. A null buffer writes nothing.
       */
      public void write(char[] cbuf, int off, int len)
      throws IOException{
         if(cbuf!=null){
            for(int i=0;i<len;i++)
               write(cbuf[off+i]);
         }
      }

      public void write(String str,int off,int len)
      throws IOException{
         if(str!=null){
            for(int i=0;i<len;i++)
               write(str.charAt(off+i));
         }
      }


      /**
       * A null cbuf fails here on cbuf.length before the null check in the three-argument form.
       */
      public void write(char[] cbuf)
      throws IOException{
         write(cbuf,0,cbuf.length);
      }
   }
}
