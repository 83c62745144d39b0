/*
 * Loads the class named by the first command-line argument and prints an XML skeleton describing
 * it as a service to standard output. The output has one operation element per public method, each
 * listing its parameter types and return type. Bracketed placeholders such as [edit-this] are left
 * to fill in by hand. All the work happens in the constructor, which calls writeMethodSignature
 * once per method between the opening and closing service tags.
 */
package it.csi.csi.tools;

import java.lang.reflect.Method;

public class ServiceConfigTool {

  public ServiceConfigTool(String[] args) {
    if(args.length>0) {
      String interfClassName = args[0];
      Class interfClass = null;
      try {
        interfClass = Class.forName(interfClassName);
      } catch (Exception ex) {
        System.err.println("Errore nel caricamento della classe "+ interfClassName +". Verificare che sia nel classpath");
        // Exiting here keeps the later getMethods call from running on a null class.
        System.exit(0);
      }
      System.out.println("    <service name=\"[edit-this]\" public-interface-class=\"" + interfClassName + "\" >");
      System.out.println("      <operations>");
      try {
        // getMethods returns public methods, inherited ones included, so Object's public methods
        // such as toString also appear; their order is unspecified.
        Method[] allMethods = interfClass.getMethods();

        for (int i=0; i<allMethods.length; i++) {
          Method currMet = allMethods[i];
          writeMethodSignature(currMet);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      System.out.println("      </operations>");
      System.out.println("    </service>");

    } else {
      System.out.println("Uso: java it.csi.csi.tools.ServiceConfigTool <interfaccia>");
    }

  }

  protected void writeMethodSignature(Method met) throws Exception {
        System.out.println("        <operation name=\"" + met.getName() + "\" type=\"[edit-type]\">");
        System.out.println("          <param-list>");
        if (met.getParameterTypes() != null) {
          for (int i=0; i<met.getParameterTypes().length; i++){
            Class currParamType = met.getParameterTypes()[i];
            String typeDescr = null;
            // Arrays are written as the component name plus "[]", so String[] prints
            // java.lang.String[] instead of [Ljava.lang.String;; only one level is unwrapped, so
            // int[][] prints [I[].
            if(currParamType.isArray()) {
              typeDescr = currParamType.getComponentType().getName() + "[]";
            } else {
              typeDescr = currParamType.getName();
            }
            System.out.println("            <param name=\"[edit-name]\" type=\"" + typeDescr + "\" />");
        }
      }
        System.out.println("          </param-list>");

        // A void method yields the name "void" here.
        Class retType = met.getReturnType();
        String retTypeDescr = null;
        if(retType.isArray()) {
          retTypeDescr = retType.getComponentType().getName() + "[]" ;
        } else {
          retTypeDescr = retType.getName();
        }
        System.out.println("          <ret-val type=\"" + retTypeDescr + "\"/>");
        System.out.println("        </operation>");
  }

  public static void main(String[] args) {
    new ServiceConfigTool(args);
  }
}
