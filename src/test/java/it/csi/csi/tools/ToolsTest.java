/*
 * Tests two command-line tools by capturing what they print to standard output and by checking the
 * files they write. out swaps System.out for a UTF-8 buffer around a callback, restores it even
 * when the callback throws, and returns the captured text for assertions. The bean generator test
 * writes a mapping file into a temp directory, runs the generator, checks field and setter text in
 * the generated sources, and then compiles them with the system Java compiler.
 */
package it.csi.csi.tools;

import static org.junit.Assert.*;

import it.csi.csi.tools.jaxb.ContentIntf2JavaBean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.Test;

public class ToolsTest {

  /**
   * Like Runnable but allowed to throw checked exceptions, so a tool's main can be passed as a
   * lambda.
   */
  interface Run { void run() throws Exception; }

  /** output su System.out del comando */
  static String out(Run r) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush makes every println reach buf before it is read, and the charset matches the
    // decoding in the return statement.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      r.run();
    } finally {
      // Restoring in finally keeps later tests printing to the real console even if the tool
      // throws.
      System.setOut(old);
    }
    return buf.toString("UTF-8");
  }

  @Test
  public void serviceConfigToolPrintsSkeletonOrUsage() throws Exception {
    String xml = out(() -> ServiceConfigTool.main(new String[] { "example.SommaAdapter" }));
    assertTrue(xml.startsWith("    <service name=\"[edit-this]\" public-interface-class=\"example.SommaAdapter\" >"));
    // The skeleton is matched with literal \n line ends and fixed indentation, so any whitespace
    // change in the generator breaks these checks; each method argument becomes one param, with
    // arrays written using [].
    assertTrue(xml.contains("<operation name=\"invokeSynch\" type=\"[edit-type]\">\n          <param-list>\n"
        + "            <param name=\"[edit-name]\" type=\"java.lang.String\" />\n"
        + "            <param name=\"[edit-name]\" type=\"it.csi.csi.util.Param[]\" />"));
    assertTrue(xml.endsWith("      </operations>\n    </service>\n"));
    // With no arguments the tool prints a usage text starting with "Uso:" instead of a skeleton.
    assertTrue(out(() -> ServiceConfigTool.main(new String[0])).startsWith("Uso:"));
  }

  @Test
  public void contentIntf2JavaBeanWritesCompilableBeans() throws Exception {
    Path dir = Files.createTempDirectory("gen");
    Files.createDirectories(dir.resolve("gen/bean"));
    Path mapping = dir.resolve("mapping.properties");
    // Each mapping line is source class=bean name,package,output root; the bean is read back from
    // root/gen/bean/Name.java below.
    Files.write(mapping, ("example.jaxb.Persona=PersonaBean,gen.bean," + dir + "\n"
        + "example.jaxb.Indirizzo=IndirizzoBean,gen.bean," + dir + "\n").getBytes());
    ContentIntf2JavaBean.main(new String[] { mapping.toString(), "-a" });
    String persona = new String(Files.readAllBytes(dir.resolve("gen/bean/PersonaBean.java")));
    // A nested source type listed in the mapping is replaced by its generated bean, fully
    // qualified, and arrays keep their [].
    assertTrue(persona.contains("protected gen.bean.IndirizzoBean _casa = null;"));
    assertTrue(persona.contains("protected gen.bean.IndirizzoBean[] _indirizzi = null;"));
    assertTrue(persona.contains("public void setTelefoni(java.lang.String[] propVal){"));
    // Zero means compilation succeeded; both files are compiled together because PersonaBean
    // refers to IndirizzoBean.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
        dir.resolve("gen/bean/PersonaBean.java").toString(), dir.resolve("gen/bean/IndirizzoBean.java").toString()));

    // Four-argument form converts a single class without a mapping file: class, bean name,
    // package, output root.
    ContentIntf2JavaBean.main(new String[] { "example.jaxb.Indirizzo", "Semplice", "gen.bean", dir.toString() });
    assertTrue(new String(Files.readAllBytes(dir.resolve("gen/bean/Semplice.java"))).contains("public java.lang.String getVia() {"));

    Files.write(mapping, ("no.Such=X,gen.bean," + dir + "\n").getBytes());
    // out would propagate an exception, so passing here means main reports the unknown class on
    // standard output and returns normally.
    assertTrue(out(() -> ContentIntf2JavaBean.main(new String[] { mapping.toString() }))
        .contains("Errore java.lang.ClassNotFoundException: no.Such"));
  }
}
