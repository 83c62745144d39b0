/*
 * Writes Java source for a serializable bean class that copies every readable-and-writable
 * property of a class loaded by name, found through java.beans introspection. It runs in two
 * modes: four arguments for a single class with no type mapping, or a properties file whose keys
 * name source classes and whose values give target class name, package and root directory. In
 * batch mode the same file also serves as the mapping table. genBean writes the class header and
 * calls genProps, which relies on formatType and getClassMapIgnorePKG to render each property
 * type, optionally replacing an "Array"-prefixed type with the type of its first array property.
 */
package it.csi.csi.tools.jaxb;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Convierte un a content Interface Jaxb in una Bean generato con i tipi paralleli.
 * 
 * L'associazione proprietà-tipo jaxb ed equivalente non-jaxb può essere fornita mediante un file di properties
 * con sintassi del tipo <nome classe jaxb>=<nome classe della copia POJO>,<nome del package di quest'ultima>,<destination directory (root)>
 */
public class ContentIntf2JavaBean{
  /**
   * Single-class mode passes an empty Properties, so formatType keeps every non-primitive type
   * under its own name, and array collapsing is off.
   */
  public ContentIntf2JavaBean(String nomeInt,String nomeCl,String pkgCl,String destPath){
     System.out.println("WARNING: l'utilizzo in questa modalità non risolve il mapping delle proprietà che siano classi di business da convertire!");
     Class intCl=null;
     try {
      intCl= Class.forName(nomeInt);
    }catch (ClassNotFoundException ex){
      System.out.println("Errore: la classe della content interface non è stata trovata nel classpath");
      // Ending the JVM here means genBean is never reached with a null class.
      System.exit(0);
    } 
    genBean(intCl,nomeCl,pkgCl,destPath,new Properties(),false);
  }
  
  public ContentIntf2JavaBean(String configFile, boolean coll_arr){
     FileInputStream fis=null;
     try {
     
       Properties config= new Properties();
       fis= new FileInputStream(configFile);
       config.load(fis);
       config.list(System.out);
       
       Enumeration keys= config.keys();
       while (keys.hasMoreElements()){
         // Each key is a fully qualified source class name; Properties enumeration order is
         // unspecified, so the order in which classes are generated can vary.
         String currIntfName= (String)keys.nextElement();
 
         String currPVal= config.getProperty(currIntfName);        
         // The value must hold at least three comma-separated tokens; with fewer, nextToken throws
         // NoSuchElementException, and extra tokens are ignored.
         StringTokenizer strtok= new StringTokenizer(currPVal,",");
         String currNomeCl= strtok.nextToken();
         String currPkgCl= strtok.nextToken();
         String currDest= strtok.nextToken();
         Class intfCl= Class.forName(currIntfName);
         // Passing the whole config lets a property whose type is another configured class be
         // written with that class's target type.
         genBean(intfCl,currNomeCl,currPkgCl,currDest,config,coll_arr);
       }//while
     }//try
     catch (Exception e){
        System.out.println("Errore "+e);
        e.printStackTrace();
     }
     finally{
      if (fis!=null){
        try {
          fis.close();
        } catch (IOException ioe) {
        }
      }
     }
  }//costr2  
  
  public void genBean(Class intCl,
                      String nomeCl,
                      String pkgCl,
                      String destPath,
                      Properties config,
                      boolean coll_arr){
    String pkgPath= pkgCl;
    
    // replace each "." of the package name with the file separator
    int indexOfDot=pkgPath.indexOf('.');
    // Example: package "a.b.c" becomes "a/b/c" on a system whose separator is "/", giving
    // destPath/a/b/c/Name.java.
    while (indexOfDot>=0){
      pkgPath= pkgPath.substring(0,indexOfDot)+System.getProperty("file.separator")+pkgPath.substring(indexOfDot+1);
      indexOfDot= pkgPath.indexOf('.');
    }
         
    String completePath= destPath+System.getProperty("file.separator")+pkgPath;
    System.out.println("DEBUG: path completo di destinazione:"+completePath);
    System.out.println("WARNING: l'implementaizone corrente non crea le sottodirectory! crearle manualmente!!!!"); 
    FileOutputStream fos=null;
    try {
     File classFile= new File(completePath+System.getProperty("file.separator")+nomeCl+".java");
      
     // An older file with the same target name is replaced by the new output.
     if (classFile.exists()){
        System.out.println("Rimozione file vecchio con lo stesso nome");
        classFile.delete();
     }
     // The package directory must already exist, or this constructor throws FileNotFoundException,
     // which the catch below handles by ending the process.
     fos= new FileOutputStream(classFile);
     PrintWriter pw= new PrintWriter(fos);
     
     // The java.io.* import supplies the Serializable interface named on the next line.
     pw.println("package "+pkgCl+";\n");
     pw.println("import java.io.*;\n");
     pw.println("public class "+nomeCl+" implements Serializable{");
     pw.println("  // costrutture vuoto (necessario per i java bean)");
     pw.println("  public "+nomeCl+"(){");
     pw.println("  }\n");
    
    
     pw.println("  // proprietà javabean");
     // The property members are placed between the empty constructor and the closing brace, so the
     // order of these writes fixes the layout of the generated class.
     genProps(intCl,nomeCl,pw,config,coll_arr);
     
     pw.println("}");
     // Flushing the PrintWriter moves its buffered text into fos before the finally block closes
     // the stream.
     pw.flush();
    
    }//try
    catch (IOException ioe){
      System.out.println("Errore nella scrittura del file della classe:"+ioe);
      ioe.printStackTrace();
      System.exit(0);
    }
    finally{
      if (fos != null) {
        try {
          fos.flush();
          fos.close();
        } catch (Exception e) {
        }
      }
    }

  }//genbean

  /**
   * Genera le proprietà javabean corrispondenti a quelle della classe 
   * corrente.
   */
  public void genProps(Class intCl,
                       String nomeCl,PrintWriter pw,Properties config,boolean coll_arr){
    try {
    
      BeanInfo bi=Introspector.getBeanInfo(intCl);
      PropertyDescriptor[] props=bi.getPropertyDescriptors();
      
      if (props!=null){
        for (int i=0;i<props.length;i++){
          PropertyDescriptor currProp= props[i];
          //se la proprietà ha i metodi get/set
          if ((currProp.getReadMethod()!=null) && (currProp.getWriteMethod()!=null)){
            Method readMethod= currProp.getReadMethod();
            String currPropName= currProp.getName();
            // Example: property "orderId" gives field _orderId and accessors getOrderId and
            // setOrderId.
            String firstUpperPropName= currPropName.substring(0,1).toUpperCase()+currPropName.substring(1);
            Class propType= readMethod.getReturnType();
            String propTypeString= null;
            // i tipi jaxb il cui nome semplice inizia per "Array" contengono una property array
            // (collassati nell'array solo con l'opzione -a)
            if (coll_arr && propType.getName().substring(propType.getName().lastIndexOf('.')+1).startsWith("Array")){
                Class jaxbCompType= getArrayOfCompType(propType);
                propTypeString= formatType(jaxbCompType,config);
              }else{              
               propTypeString= formatType(propType,config);
              }
            
            pw.println("  // proprietà "+currPropName+" --------------------\n");
            pw.print("  protected "+propTypeString+" _"+currPropName);
            
            // Primitive fields get no initializer and keep Java's default value; the check uses
            // the uncollapsed type.
            if (!propType.isPrimitive()){
              pw.println(" = null;\n");
            }else{
              pw.println(";\n");
            }
            // The getter is always emitted with a "get" prefix, even for a source property read
            // through an "is" method.
            pw.println("  public "+propTypeString+" get"+firstUpperPropName+"() {");
            pw.println("    return  _"+currPropName+";");
            pw.println("  }\n");
            pw.println("  public void set"+firstUpperPropName+"("+propTypeString+" propVal){");
            pw.println("    _"+currPropName+" = propVal;");
            pw.println("  }\n");
          }
        }//for
      }//if props!=null
    }//try
    catch (Exception e){
      // An exception here skips the remaining properties, yet genBean still writes the closing
      // brace of the class.
      System.out.println("Errore nella accesso allle proprietà!!!"+e);
      e.printStackTrace();
    }
  }

  /**
   * Arrays recurse on the component type, so int[][] yields "int" + "[]" + "[]" = "int[][]".
   */
  public String formatType(Class cl,Properties config){
    if (cl.isArray()){
      String componentTypeString=formatType(cl.getComponentType(),config);
      return componentTypeString+"[]";
    }else{
      if (cl.isPrimitive()){
        return cl.getName(); 
      }else{
        // se la classe è mappata la rinomina
        String clMap= getClassMapIgnorePKG(cl.getName(),config);
        if (clMap==null){ 
          return cl.getName();
        }else{
          // Only the first two tokens of the mapping are used, and the destination directory is
          // ignored, so for example a mapping "ItemBean,p.q,out" becomes "p.q.ItemBean".
          StringTokenizer strtok= new StringTokenizer(clMap,",");
          String currNomeCl= strtok.nextToken();
          String currPkgCl= strtok.nextToken();
          return currPkgCl+"."+currNomeCl;
        }
      }
    }
  }//formatType

  /**
   * Restituisce il tipo pojo da sostituire alla classe indicata in
   * tipo passato se tale classe è mappata in base ai dati dei properties
   */
  public String getClassMapIgnorePKG(String jaxbClass,
                                     Properties config){
    // Matching uses simple names only, so "x.Item" and "y.Item" both match a key "z.Item"; if
    // several keys share a simple name, the first one the enumeration returns wins.
    String jaxbClassName= jaxbClass.substring(jaxbClass.lastIndexOf('.')+1);
    Enumeration keys=config.keys();
    
    while (keys.hasMoreElements()){
      String currKey= (String)keys.nextElement();
      String jaxbConfiguredClassName= currKey.substring(currKey.lastIndexOf('.')+1);
      if (jaxbConfiguredClassName.equals(jaxbClassName)){
        // The raw value string is returned, and formatType splits it into its tokens.
        return (String)config.get(currKey);
      }
    }
    return null;
  }//getClassMap

  /**
   * Restituisce mediante introspection il tipo della prima property array
   * della classe che si passa come argomento
   */
  public Class getArrayOfCompType(Class arrayOfType) throws Exception{
    // The first array-typed property in introspector order is chosen, and any others are ignored.
    BeanInfo bi= Introspector.getBeanInfo(arrayOfType);
    PropertyDescriptor[] pds= bi.getPropertyDescriptors();
    for (int i=0;i<pds.length;i++){
        PropertyDescriptor pd= pds[i];
        Class compTypeCandidate= pd.getPropertyType();
        if (compTypeCandidate.isArray())
          return compTypeCandidate;
    }
    // This exception reaches the catch in genProps and stops property generation for the class
    // being written.
    throw new Exception("Il tipo jaxb "+arrayOfType.getName()+" non contiene una property di tipo array");
  }



  public static void main (String args[]){
    // Collapsing is enabled only when the optional second argument is exactly "-a"; any other
    // second argument is ignored.
    if ((args.length==1) || (args.length==2)){
      System.out.println("Generazione batch dal file di configurazione "+args[0]);
      System.out.println("Il file di configurazione è nel formato della properties:");
      System.out.println("<nome content interface>=<nome classe target>,<package target>,<destination directory (root)>");
      boolean fl_collassa_Array=false;
      if ((args.length==2) && (args[1].equals("-a"))){
        fl_collassa_Array=true;
      }
      new ContentIntf2JavaBean(args[0],fl_collassa_Array);
    }else{
      // With no arguments, three arguments or more than four, only the usage text is printed
      // before exit.
      if (args.length!=4){
       System.out.println("parametri:");
       System.out.println("1) nome della content interface ");
       System.out.println("2) nome della classe target");
       System.out.println("3) package della classe target");
       System.out.println("4) destination directory (root)");
       System.exit(0);
      }else{
        new ContentIntf2JavaBean(args[0],args[1],args[2],args[3]);
      }
    }
  }//main
}//ContentIntf2JavaBean
